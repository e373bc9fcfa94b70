package obbetra.fpuemclgs.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file or a folder into a stream.
 */
public class ZipUtil {

	private static final int BUFFER = 8192;

	private ZipUtil() {
	}

	/**
	 * Writes a zip of srcPath to out: a folder's entries are under the folder's name ("Photos/a.jpg",
	 * empty folders as "Photos/empty/"), a file is one entry of its name. The zip is finished but
	 * out is left open.
	 */
	public static void zip(String srcPath, OutputStream out) throws IOException {
		File src = new File(srcPath);
		if (!src.exists()) {
			throw new FileNotFoundException(srcPath);
		}
		ZipOutputStream zos = new ZipOutputStream(out);
		addEntry(zos, src, src.getName());
		zos.finish();
		zos.flush();
	}

	private static void addEntry(ZipOutputStream zos, File file, String name) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null || children.length == 0) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				return;
			}
			for (File child : children) {
				addEntry(zos, child, name + "/" + child.getName());
			}
			return;
		}
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(file.lastModified());
		zos.putNextEntry(entry);
		InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
		try {
			byte[] buffer = new byte[BUFFER];
			int n;
			while ((n = in.read(buffer)) != -1) {
				zos.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		zos.closeEntry();
	}
}
