/*
 * Lists one local folder through java.io.File and serves its entries to the page by position for
 * display, selection, paste and navigation. gotoDir fills mFiles and mCurrentDir,
 * sortResultIfNeeded orders mFiles in place, and the accessors read it by index. The nested
 * LocalFile wraps a File and keeps the provider that made it; a file made without a provider
 * reports a shared detached one instead. Subclasses reuse this flow by replacing the listing and
 * the kind of file they put into mFiles and mCurrentDir.
 */
package obbetra.fpuemclgs.dataprovider.local;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.base.PasteboardDataProvider;
import obbetra.fpuemclgs.pagertab.client.search.DefaultSearchClient;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.toolbar.FileOperateToolbarClient;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The folder page (mode 0): the files of one local folder, folders first. The base of the other
 * pages of a folder's files (root, safebox, archive, remote places), which list their own files.
 */
public class LocalNormalFileDataProvider extends LegacyDataProviderBase implements
		PasteboardDataProvider, FeLogicFileDataProvider<Object> {

	/**
	 * Provider for LocalFile objects made without a page. It is created lazily and replaced when
	 * the lister instance changes.
	 */
	private static LocalNormalFileDataProvider sDetached;

	/**
	 * Entries of the current folder in display order; every position-based method indexes into it.
	 */
	protected List<FeLogicFile> mFiles = new ArrayList<FeLogicFile>();
	/**
	 * The folder last listed. It stays null until a listing succeeds, and until then
	 * getReadablePath returns "".
	 */
	protected FeLogicFile mCurrentDir;

	public LocalNormalFileDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, (LegacyDataViewProviderBase) viewProvider);
		setSearchClient(new DefaultSearchClient(getLister(), this));
		setToolbarClient(new FileOperateToolbarClient(this));
	}

	/**
	 * A local file for path, not bound to a page.
	 */
	public static FeLogicFile getLocalFeLogicFileInstance(String path) {
		// No provider is attached, so getAttachedDataProvider falls back to the shared detached
		// one.
		return new LocalFile(new File(path), null);
	}

	private static LocalNormalFileDataProvider getDetached() {
		// Rebuilt when the cached provider's lister is not the current FileLister instance, so
		// detached files always reach the current lister. It is created with no page data.
		if (sDetached == null || sDetached.getLister() != FileLister.getInstance())
			sDetached = new LocalNormalFileDataProvider(null, new LocalFileDataViewProvider());
		return sDetached;
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// A null or empty path means the start folder from FeUtil.getStartDir.
		if (path == null || path.length() == 0)
			path = FeUtil.getStartDir();
		File dir = new File(path);
		File[] list = dir.listFiles();
		// listFiles returns null for a path that is not a readable folder; -1 is then returned and
		// the previous folder and files stay as they were.
		if (list == null)
			return -1;
		mCurrentDir = new LocalFile(dir, this);
		boolean showHidden = FeApp.getSettings().isShowHiddenDirs();
		List<FeLogicFile> files = new ArrayList<FeLogicFile>();
		for (File f : list) {
			// Names starting with a dot are kept only when the show-hidden setting is on; for
			// example, ".nomedia" drops out when it is off.
			if (showHidden || !f.getName().startsWith("."))
				files.add(new LocalFile(f, this));
		}
		// The new list replaces mFiles as a whole and arrives unsorted; sortResultIfNeeded puts it
		// in order.
		mFiles = files;
		return mFiles.size();
	}

	@Override
	public void sortResultIfNeeded() {
		Comparator<FeLogicFile> comparator = getFeLogicFileComparator();
		// Sorts mFiles in place; order mode 1 wraps the comparator in ReverseComparator to flip
		// it.
		Collections.sort(mFiles, getOrderMode() == 1 ? new ReverseComparator(comparator) : comparator);
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.LOCAL_DIR_MODE;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (FeLogicFile f : mFiles)
			names.add(f.getName());
		return names;
	}

	@Override
	public String getName(int pos) {
		// pos must lie within mFiles; unlike getWritableLogicFile, there is no bounds check here.
		return mFiles.get(pos).getName();
	}

	public List<FeLogicFile> getFiles() {
		return mFiles;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		FeLogicFile file = mFiles.get(pos);
		// Type 1 is a folder. It opens through getHandleMode, so a subclass keeps browsing in its
		// own mode.
		if (file.getType() == 1) {
			mPageData.gotoDirGeneric(file.getPath(), getHandleMode());
		} else if (getLister().isFilePickerMode()) {
			getLister().sendContentBack(new File(file.getPath()));
			getLister().finish();
		} else {
			// Any other file is handed to FileOperator, which decides how to open it.
			FileOperator.perform_file_operation(file, getLister());
		}
	}

	@Override
	public String getPath(int pos) {
		return mFiles.get(pos).getPath();
	}

	@Override
	public String getReadablePath() {
		return mCurrentDir == null ? "" : mCurrentDir.getPath();
	}

	@Override
	public Set<Object> getSelectedDataSnapshot() {
		Set<Object> items = new HashSet<Object>();
		// Maps the selected positions from getMulResult to their files; since LocalFile equality
		// follows the path, two positions of the same file count once.
		for (Integer pos : getMulResult())
			items.add(mFiles.get(pos));
		return items;
	}

	@Override
	public Object getSinglePasteDataCopy(int pos) {
		return mFiles.get(pos);
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		return new LocalFile(new File(path), this);
	}

	@Override
	public FeLogicFile getWritableLogicFile(int pos) {
		// Positions out of range, negative ones included, give null instead of throwing.
		return pos >= 0 && pos < mFiles.size() ? mFiles.get(pos) : null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(Object item) {
		// The item must be an FeLogicFile, as getSelectedDataSnapshot supplies; anything else
		// fails the cast.
		return (FeLogicFile) item;
	}

	@Override
	public FeLogicFile getCurrentPathLogicFile() {
		return mCurrentDir;
	}

	public void setCurrentPathLogicFile(String path) {
		// Points the current folder at path without listing it; mFiles is left as it is.
		mCurrentDir = new LocalFile(new File(path), this);
	}

	/**
	 * A file of the local file system.
	 */
	public static class LocalFile implements FeLogicFile {
		private final File mFile;
		/**
		 * null for files made through getLocalFeLogicFileInstance.
		 */
		private final LocalNormalFileDataProvider mProvider;

		public LocalFile(File file, LocalNormalFileDataProvider provider) {
			mFile = file;
			mProvider = provider;
		}

		/**
		 * The file of the same kind at f (the folder's child or parent).
		 */
		protected LocalFile wrap(File f) {
			// Children and parents made through wrap keep this file's provider; the method is
			// protected so a subclass can return its own file type.
			return new LocalFile(f, mProvider);
		}

		@Override
		public InputStream getInputStream() {
			try {
				// A missing or unreadable file gives null rather than an exception.
				return new FileInputStream(mFile);
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		@Override
		public OutputStream getOutputStream() {
			try {
				// FileOutputStream creates the file or truncates an existing one; null is returned
				// when it can't be opened.
				return new FileOutputStream(mFile);
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		@Override
		public boolean delete() {
			return mFile.delete();
		}

		@Override
		public boolean mkdir() {
			return mFile.mkdir();
		}

		@Override
		public boolean renameTo(String newPath) {
			return mFile.renameTo(new File(newPath));
		}

		/**
		 * Makes the child name of this folder: a folder for mode 1, an empty file for mode 0.
		 */
		@Override
		public boolean create(String name, int mode) {
			File f = new File(mFile, name);
			// Mode 1 makes a folder; any other mode makes an empty file.
			if (mode == 1)
				return f.mkdir();
			try {
				// createNewFile returns false when the name already exists, so an existing child
				// is never overwritten.
				return f.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public int getType() {
			// 1 for a folder and 0 for anything else, the value the providers test with getType()
			// == 1.
			return mFile.isDirectory() ? 1 : 0;
		}

		@Override
		public FeLogicFile[] listFiles() {
			File[] list = mFile.listFiles();
			// null when this is not a folder or cannot be read.
			if (list == null)
				return null;
			FeLogicFile[] files = new FeLogicFile[list.length];
			for (int i = 0; i < list.length; i++)
				files[i] = wrap(list[i]);
			return files;
		}

		@Override
		public String getName() {
			return mFile.getName();
		}

		@Override
		public String getHumanReadablePath() {
			return mFile.getPath();
		}

		@Override
		public boolean exists() {
			return mFile.exists();
		}

		@Override
		public FeLogicFile getFile(FeLogicFile parent, String name) {
			// Joins parent's path and name; this file supplies only the provider.
			return wrap(new File(parent.getPath(), name));
		}

		@Override
		public FeDataProvider getAttachedDataProvider() {
			// Detached files report the shared detached provider rather than null.
			return mProvider != null ? mProvider : getDetached();
		}

		@Override
		public long getSize() {
			return mFile.length();
		}

		@Override
		public long lastModified() {
			return mFile.lastModified();
		}

		@Override
		public long length() {
			return mFile.length();
		}

		@Override
		public String getPath() {
			return mFile.getPath();
		}

		@Override
		public boolean isSupported() {
			return true;
		}

		@Override
		public FeLogicFile getParentLogicFile() {
			File parent = mFile.getParentFile();
			// null at the file-system root, or for a relative path that has no parent part.
			return parent == null ? null : wrap(parent);
		}

		@Override
		public boolean isSupportFolderDelete() {
			return false;
		}

		@Override
		public boolean equals(Object o) {
			// Equal when the wrapped File paths are equal, whatever the provider; hashCode follows
			// the same rule, so LocalFile works as a HashSet member.
			return o instanceof LocalFile && ((LocalFile) o).mFile.equals(mFile);
		}

		@Override
		public int hashCode() {
			return mFile.hashCode();
		}
	}
}
