/*
 * Loads the native library "newzip" when the class initializes and exposes its static native entry
 * points.
 */
package com.valvolio.newzip;

public class NewZip {
	static {
        System.loadLibrary("newzip");
    }
	public native static  int decompress(String zip_file,String dest,int mode,String password,int encoding);
	public native static int  getMaxItem();
	public native static int  getCurrentItem();
	public native static String getCurrentFileName();
}
