/*
 * Holds two fixed tables that map page text keys to Android string resource ids: values1 uses
 * tokens wrapped in ##, values2 uses plain names. The static block fills both once, when the class
 * loads. The getters return new HashMap copies, so callers may change what they get without
 * altering the shared tables or what later callers receive.
 */
package obbetra.fpuemclgs.servlet.mutilan;

import java.util.HashMap;
import java.util.Map;

import obbetra.fpuemclgs.R;

public class Strings {
	/**
	 * Token keys such as ##copy##, each mapped to the resource id of its label, here
	 * R.string.copy.
	 */
	private static final Map<String, Integer> values1 = new HashMap<String, Integer>(
			30);
	/**
	 * Plain keys such as addFiles, each mapped to the resource id of its message text.
	 */
	private static final Map<String, Integer> values2 = new HashMap<String, Integer>(
			30);
	static {
		init1();
		init2();
	}

	/**
	 * No instances; the class is used only through its static members.
	 */
	private Strings() {
	}

	private static void init2() {
		values2.put("deleteWarnning", R.string.delete_warn);
		values2.put("newFolderTip", R.string.input_new_folder_name);
		values2.put("addFiles", R.string.addfiles);
		values2.put("startUpload", R.string.startupload);
		values2.put("newName", R.string.new_name);
		values2.put("requiredTip", R.string.required_tip);
		values2.put("oldName", R.string.old_name);
		values2.put("uploadTo", R.string.upload_to);
		values2.put("pasteTo", R.string.paste_to);
		values2.put("fileExpert", R.string.app_name);
		values2.put("ajaxerror", R.string.ajaxerror);
		values2.put("installingapk", R.string.installing);
		values2.put("installok", R.string.web_install_ok);
		values2.put("installingtip", R.string.web_installingtip);
		values2.put("fileExpert", R.string.app_name);
		values2.put("gallery", R.string.gallery);
		values2.put("showDesktop", R.string.show_Desktop);
	}

	private static void init1() {
		values1.put("##upload##", R.string.web_send);
		values1.put("##cut##", R.string.cut);
		values1.put("##copy##", R.string.copy);
		values1.put("##paste##", R.string.paste);
		values1.put("##delete##", R.string.delete);
		values1.put("##rename##", R.string.rename);
		values1.put("##download##", R.string.download);
		values1.put("##refresh##", R.string.refresh);
		values1.put("##newFolder##", R.string.new_folder);
		values1.put("##cancel##", R.string.cancel);
		values1.put("##create##", R.string.create_somthing);
		values1.put("##tip##", R.string.tip);
		values1.put("##help##", R.string.help_tip);
		values1.put("##downloadzip##", R.string.download_as_zip);
		values1.put("##installapk##", R.string.web_install_apk);
	}

	/**
	 * A fresh copy on every call, so edits by one caller are not seen by others.
	 */
	public static Map<String, Integer> getMutilan1() {
		return new HashMap<String, Integer>(values1);
	}

	public static Map<String, Integer> getMutilan2() {
		return new HashMap<String, Integer>(values2);
	}

}
