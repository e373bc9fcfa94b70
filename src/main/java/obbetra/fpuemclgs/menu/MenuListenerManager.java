/*
 * Groups integer identifiers for menu contexts in the nested MenuId interface; the outer class has
 * no members of its own.
 */
package obbetra.fpuemclgs.menu;

public class MenuListenerManager {

	/**
	 * Interface fields are implicitly static final, and the fourteen values are all distinct, so
	 * any of them can serve as a switch case.
	 */
	public interface MenuId {
		public final static int CLASS_MODE = 12;
		public final static int DEFAULT_MENU = 123;
		public final static int NETSERVER_MENU = 3;
		public final static int CLOUD_MENU = 29;
		public final static int CLOUDBACKUP = 789;
		public final static int TAKE_PHOTOES = 39;
		public final static int TAKE_MUSIC = 15;
		public final static int TAKE_VIDEOS = 14;
		public final static int SEARCH_RESULT_MENU = 11;
		public final static int FILE_DIR = 456;
		public final static int SAFE_BOX_MENU = 38;
		public final static int QUICKSEND_FILES_MENU = 55;
		public final static int QUICKSEND_EMAIL_LIST = 56;
		public final static int DOWNLOADFILE = 77;
	}

}
