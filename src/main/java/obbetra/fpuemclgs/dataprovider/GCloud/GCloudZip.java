package obbetra.fpuemclgs.dataprovider.GCloud;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder's content (entry names relative to the folder) and unzips such an archive into a
 * folder, for the app data archives of RootBackUpRestore.
 */
public class GCloudZip {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Writes every file and folder below srcDir into the zip file zipPath.
	 */
	public static void compress(String srcDir, String zipPath) throws IOException {
		File src = new File(srcDir);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipPath)));
		try {
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children)
					add(out, child, child.getName());
			}
		} finally {
			out.close();
		}
	}

	private static void add(ZipOutputStream out, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(entryName + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					add(out, child, entryName + "/" + child.getName());
			}
			return;
		}
		ZipEntry entry = new ZipEntry(entryName);
		entry.setTime(file.lastModified());
		out.putNextEntry(entry);
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	/**
	 * Extracts the zip file zipPath into destDir (made when missing). An entry that would land
	 * outside destDir is refused.
	 */
	public static void unZipFiles(String zipPath, String destDir) throws IOException {
		File dest = new File(destDir).getCanonicalFile();
		dest.mkdirs();
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dest, entry.getName()).getCanonicalFile();
				if (!target.getPath().startsWith(dest.getPath() + File.separator))
					throw new IOException("Invalid entry: " + entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}
}
