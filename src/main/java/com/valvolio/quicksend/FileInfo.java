/*
 * Plain mutable record of one file's id, size, names, MIME type, destination, index and status,
 * together with its FeLogicFile.
 */
package com.valvolio.quicksend;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;

public class FileInfo {
	public String fid      = null;
	public long   size     = 0;
	public String name     = null;
	public String objectName     = null;
	public int    dest     = 0;
	public int    index    = 0;
	public int    status   = 0;
	public FeLogicFile file     = null;
	public String mime     = null;
}
