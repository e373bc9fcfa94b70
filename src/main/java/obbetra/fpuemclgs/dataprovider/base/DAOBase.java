package obbetra.fpuemclgs.dataprovider.base;

import android.content.Context;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeSQLiteOpenHelper;

/**
 * Base of the data access objects of the app database (FeSQLiteOpenHelper: bookmark, tag,
 * tag_file, ...). All of them share one helper per application, so they use one connection.
 */
public class DAOBase {

	private static FeSQLiteOpenHelper sHelper;
	private static Context sContext;

	protected FeSQLiteOpenHelper myHelper;

	public DAOBase(Context con) {
		myHelper = getHelper(con);
	}

	/**
	 * The shared helper of the application of con (the running application when con is null).
	 */
	public static synchronized FeSQLiteOpenHelper getHelper(Context con) {
		Context app = con != null ? con.getApplicationContext() : null;
		if (app == null)
			app = con != null ? con : FeApp.getInstance();
		if (sHelper == null || sContext != app) {
			sHelper = new FeSQLiteOpenHelper(app);
			sContext = app;
		}
		return sHelper;
	}
}
