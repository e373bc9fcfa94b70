package obbetra.fpuemclgs.jar;

import android.content.Context;

/**
 * What a library loaded by name (jar.lib.LibraryProvider) offers the app.
 */
public interface LibraryInterface {

	/**
	 * Shows text as a short toast.
	 */
	void showAwesomeToast(Context context, String toast);

	/**
	 * Hands the library the context it works in.
	 */
	void getInstance(Context base);

	/**
	 * The library's version string.
	 */
	String getJarVersion();
}
