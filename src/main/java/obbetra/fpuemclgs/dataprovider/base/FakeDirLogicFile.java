/*
 * A read-only folder whose children are a given list of files rather than anything on storage.
 * Listing returns that list, a child is looked up by name among them, and its size, dates and
 * input stream are all empty. It reports type 1, says it exists, is not supported, and takes its
 * data provider from its first file.
 */
package obbetra.fpuemclgs.dataprovider.base;

import java.io.InputStream;
import java.util.List;

import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;

/**
 * A folder that exists only as a list of files, such as all the music of the device. Nothing can
 * be created in it.
 */
public class FakeDirLogicFile extends ReadOnlyLogicFile {

	private final List<FeLogicFile> mFiles;
	private final String mName;

	public FakeDirLogicFile(List<FeLogicFile> files, String name) {
		mFiles = files;
		mName = name;
	}

	@Override
	public InputStream getInputStream() {
		return null;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public FeLogicFile[] listFiles() {
		// A null list is listed as an empty array, so callers can loop over the result without a
		// null check.
		return mFiles == null ? new FeLogicFile[0] : mFiles.toArray(new FeLogicFile[mFiles.size()]);
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getHumanReadablePath() {
		return mName;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public FeLogicFile getFile(FeLogicFile parent, String name) {
		if (mFiles != null) {
			for (FeLogicFile f : mFiles) {
				// The match is exact and case-sensitive; when two files share a name, the first in
				// list order is returned.
				if (f.getName().equals(name))
					return f;
			}
		}
		// An unknown name gets an empty folder of that name whose exists() is false, so the caller
		// gets an object to test rather than null.
		return new FakeDirLogicFile(null, name) {
			@Override
			public boolean exists() {
				return false;
			}
		};
	}

	@Override
	public FeDataProvider getAttachedDataProvider() {
		// Only the first file is asked; a null or empty list has no provider.
		return mFiles == null || mFiles.isEmpty() ? null : mFiles.get(0).getAttachedDataProvider();
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public long lastModified() {
		return 0;
	}

	@Override
	public long length() {
		return 0;
	}

	@Override
	public String getPath() {
		return mName;
	}

	@Override
	public boolean isSupported() {
		return false;
	}
}
