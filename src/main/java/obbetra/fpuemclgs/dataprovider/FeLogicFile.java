package obbetra.fpuemclgs.dataprovider;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file as a page sees it: local, root, inside an archive, on a server or in a category list.
 * getType() is 0 for a file and 1 for a folder; create(name, 1) makes a folder, create(name, 0) a file.
 */
public interface FeLogicFile {

	InputStream getInputStream();

	OutputStream getOutputStream();

	boolean delete();

	boolean mkdir();

	boolean renameTo(String newPath);

	boolean create(String name, int mode);

	int getType();

	FeLogicFile[] listFiles();

	String getName();

	String getHumanReadablePath();

	boolean exists();

	FeLogicFile getFile(FeLogicFile parent, String name);

	FeDataProvider getAttachedDataProvider();

	long getSize();

	long lastModified();

	long length();

	String getPath();

	boolean isSupported();

	FeLogicFile getParentLogicFile();

	boolean isSupportFolderDelete();
}
