/*
 * Shows a .rar archive as a browsable page. gotoDir splits the url into the archive file and an
 * inner folder, then gets a RarIndex of all entries and lists the RarEntry children of that
 * folder. Indexes are cached by path in sIndexes and rebuilt when the file's time or length
 * changes. Passwords typed in live in sPasswords for the process and feed both indexing and
 * extract. Opening or streaming a file runs the static extract into a temporary folder. Cached
 * RarEntry objects are shared and rebound to whichever page lists them last.
 */
package obbetra.fpuemclgs.dataprovider.rar;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.github.junrar.Archive;
import com.github.junrar.exception.CrcErrorException;
import com.github.junrar.exception.InitDeciphererFailedException;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.UnsupportedRarEncryptedException;
import com.github.junrar.rarfile.FileHeader;
import com.valvolio.java.task.FeAsyncTask;
import com.valvolio.unrar.DecompressDlgActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.ReadOnlyLogicFile;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.notificationbar.ProgressUpdater;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.toolbar.AbstractLegacyToolbarClient;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The page of a .rar archive (mode 23): its folders and files as rows, read with junrar. The url
 * is the archive's path, followed by "/folder/sub" inside it. A folder row opens it, a file row
 * extracts it to the temporary folder and opens it; the selection can be extracted (through
 * DecompressDlgActivity) or copied and pasted into a folder.
 */
public class RarDataProvider extends LocalNormalFileDataProvider {

	/** Result codes of extract, the same as NewZip.decompress's. */
	public static final int RESULT_OK = 0;
	/**
	 * Each failure is negative; callers here compare only against RESULT_OK.
	 */
	public static final int RESULT_ERR_OPEN = -1;
	public static final int RESULT_ERR_CORRUPT = -2;
	public static final int RESULT_ERR_PASSWORD = -3;
	public static final int RESULT_ERR_WRITE = -4;

	/** The passwords given for archives in this run, by path. */
	private static final Map<String, String> sPasswords = new HashMap<String, String>();

	/** The last indexes read, by path; one is read again when its archive changed. */
	private static final Map<String, RarIndex> sIndexes = new HashMap<String, RarIndex>();

	/**
	 * Null until gotoDir succeeds, which getArchive and getWritableLogicFileFromFullPath check
	 * before use.
	 */
	private RarIndex mIndex;

	public RarDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider);
		// Archive pages get no search, and the file toolbar is swapped for the archive one.
		setSearchClient(null);
		setToolbarClient(new RarToolbarClient(this));
	}

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode) {
		if (url == null)
			return -1;
		// the archive is the longest leading part of the url that is a file
		File archive = new File(url);
		// Climbs from the full url to its first ancestor that is a file, e.g.
		// "/sdcard/a.rar/docs/x" stops at "/sdcard/a.rar". If no ancestor is a file, the climb
		// ends at null and the call fails.
		while (archive != null && !archive.isFile())
			archive = archive.getParentFile();
		if (archive == null)
			return -1;
		// Slashes at both ends are trimmed, so "/sdcard/a.rar/docs/" gives "docs" and the bare
		// archive path gives "".
		String inner = url.length() > archive.getPath().length() ? url.substring(
				archive.getPath().length()).replaceAll("^/+|/+$", "") : "";
		try {
			mIndex = getIndex(archive);
		} catch (PasswordNeededException e) {
			// The page is not entered; the dialog's OK stores the password and enters again.
			askPassword(archive);
			return -1;
		} catch (Exception e) {
			// a password that fails is asked for again at the next tap
			sPasswords.remove(archive.getPath());
			FeUtil.showToastSafeWay(R.string.rar_open_failed);
			return -1;
		}
		// An inner path naming no entry, or naming a file, falls back to the top folder. That
		// folder always exists because RarIndex adds "" first.
		RarEntry dir = mIndex.get(inner);
		if (dir == null || dir.getType() != 1)
			dir = mIndex.get("");
		// Entries come from the shared index, so binding here makes this page their provider,
		// replacing any earlier page.
		mCurrentDir = dir.bind(this);
		mFiles = new ArrayList<FeLogicFile>();
		for (RarEntry e : mIndex.children(dir.mPath))
			mFiles.add(e.bind(this));
		return mFiles.size();
	}

	private static RarIndex getIndex(File archive) throws Exception {
		// The lock on the cache map makes two pages opening the same archive build at most one
		// index at a time; the build runs while the lock is held.
		synchronized (sIndexes) {
			RarIndex index = sIndexes.get(archive.getPath());
			// A cached index is reused only when the path, lastModified and length all match. A
			// build that throws never reaches put, so failures leave no entry.
			if (index == null || index.mModified != archive.lastModified()
					|| index.mLength != archive.length()) {
				index = new RarIndex(archive, sPasswords.get(archive.getPath()));
				sIndexes.put(archive.getPath(), index);
			}
			return index;
		}
	}

	/**
	 * An archive whose names are encrypted can be listed only with its password: asks for it and
	 * enters the archive again.
	 */
	private void askPassword(final File archive) {
		final EditText et = new EditText(getLister());
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(getLister()).setTitle(R.string.rar_password_needed).setView(et)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored before entering again so that getIndex reads it. An empty field
						// is stored as "" too.
						sPasswords.put(archive.getPath(), et.getText().toString());
						// The page may be gone by the time OK is tapped.
						if (mPageData != null)
							mPageData.gotoDirGeneric(archive.getPath(), getHandleMode());
					}
				}).show();
	}

	@Override
	public int getHandleMode() {
		return Mode.RAR_MODE;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Every row in mFiles is a RarEntry because gotoDir fills it only with those.
		final RarEntry entry = (RarEntry) mFiles.get(pos);
		// Type 1 marks a folder, as RarEntry.getType returns.
		if (entry.getType() == 1) {
			mPageData.gotoDirGeneric(entry.getPath(), getHandleMode());
			return;
		}
		// a file is extracted to the temporary folder and opened from there
		new FeAsyncTask<Void, Void, File>(getLister()) {
			@Override
			protected File doInBackground(Void... params) {
				FeUtil.createTempFolderIfNotExisted();
				File dir = new File(FeUtil.getTempDirName());
				List<String> one = new ArrayList<String>();
				one.add(entry.mPath);
				// Using the entry's parent as the base writes the file straight into the temp
				// folder under its own name, e.g. "docs/a.txt" with base "docs" lands as "a.txt",
				// the name checked next.
				int res = extract(mIndex.mArchive, entry.getParentPath(), one, dir.getPath(),
						mIndex.mPassword, null);
				File out = new File(dir, entry.getName());
				// Both a success code and an existing file are needed; any failure, including a
				// missing password, ends as null.
				return res == RESULT_OK && out.isFile() ? out : null;
			}

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result == null)
					FeUtil.showToast(getLister(), R.string.operate_failed);
				else
					FileOperator.perform_file_operation(
							LocalNormalFileDataProvider.getLocalFeLogicFileInstance(result.getPath()),
							getLister());
			}
		}.setShowProgress(true, this).execute();
	}

	/**
	 * The archive file of this page.
	 */
	public File getArchive() {
		return mIndex == null ? null : mIndex.mArchive;
	}

	/**
	 * The folder shown, as a path inside the archive ("" at its top).
	 */
	public String getInnerPath() {
		// gotoDir only ever sets mCurrentDir to a RarEntry, so the cast holds once a folder is
		// shown.
		return mCurrentDir == null ? "" : ((RarEntry) mCurrentDir).mPath;
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		if (mIndex == null)
			return null;
		String archive = mIndex.mArchive.getPath();
		// The path must begin with the archive's path; the rest, trimmed of slashes, is the inner
		// path, so "/sdcard/a.rar/docs/x" gives "docs/x" and an unknown one gives null.
		if (!path.startsWith(archive))
			return null;
		return mIndex.get(path.substring(archive.length()).replaceAll("^/+|/+$", ""));
	}

	/**
	 * Extracts from archive the entries (paths inside it; a folder brings what it holds), or all
	 * of them when entries is null, into dest. Names are written relative to the folder base
	 * ("" for the archive's top). Returns RESULT_OK or one of the RESULT_ERR_ codes.
	 */
	public static int extract(File archive, String base, Collection<String> entries, String dest,
			String password, ProgressUpdater pu) {
		Archive rar;
		try {
			// An empty password is passed as none.
			rar = new Archive(archive, password == null || password.length() == 0 ? null
					: password);
			// junrar reads no names of an archive whose names are encrypted without its password
			if (rar.getPassword() == null && rar.isEncrypted()) {
				rar.close();
				return RESULT_ERR_PASSWORD;
			}
		} catch (UnsupportedRarEncryptedException e) {
			return RESULT_ERR_PASSWORD;
		} catch (InitDeciphererFailedException e) {
			return RESULT_ERR_PASSWORD;
		} catch (Exception e) {
			return RESULT_ERR_OPEN;
		}
		try {
			// The base gets a trailing slash, so base "docs" keeps "docs/a" but not "docsx/a" and
			// not the folder "docs" itself.
			String prefix = base == null || base.length() == 0 ? "" : base + "/";
			List<FileHeader> chosen = new ArrayList<FileHeader>();
			for (FileHeader h : rar.getFileHeaders()) {
				String name = normalize(h.getFileName());
				// Entries hold full inner paths: with base "docs", entries ["docs/a"] select
				// "docs/a" and everything under "docs/a/".
				if (name.startsWith(prefix) && isChosen(name, entries))
					chosen.add(h);
			}
			File destDir = new File(dest);
			// The destination is created when missing; failing to create it ends with
			// RESULT_ERR_WRITE before anything is written.
			if (!destDir.isDirectory() && !destDir.mkdirs())
				return RESULT_ERR_WRITE;
			if (pu != null)
				pu.setMax(chosen.size());
			int done = 0;
			for (FileHeader h : chosen) {
				// The base prefix is cut off, so "docs/a/b.txt" with base "docs" is written as
				// "a/b.txt" under dest.
				String name = normalize(h.getFileName()).substring(prefix.length());
				File out = new File(destDir, name);
				if (pu != null)
					pu.setInfo(name);
				if (h.isDirectory()) {
					if (!out.isDirectory() && !out.mkdirs())
						return RESULT_ERR_WRITE;
				} else {
					File parent = out.getParentFile();
					// Parent folders are made for each file because the archive may have no header
					// for them.
					if (!parent.isDirectory() && !parent.mkdirs())
						return RESULT_ERR_WRITE;
					OutputStream os;
					try {
						os = new FileOutputStream(out);
					} catch (IOException e) {
						return RESULT_ERR_WRITE;
					}
					try {
						// The first failing file stops the whole run; files written before it stay
						// on disk, and the partial file is deleted.
						rar.extractFile(h, os);
					} catch (CrcErrorException e) {
						out.delete();
						// On an encrypted header, a CRC or RAR error is reported as a wrong
						// password rather than as corruption.
						return h.isEncrypted() ? RESULT_ERR_PASSWORD : RESULT_ERR_CORRUPT;
					} catch (RarException e) {
						out.delete();
						return h.isEncrypted() ? RESULT_ERR_PASSWORD : RESULT_ERR_CORRUPT;
					} finally {
						try {
							os.close();
						} catch (IOException e) {
						}
					}
					// The entry's own time is copied onto the file when the header has one.
					if (h.getMTime() != null)
						out.setLastModified(h.getMTime().getTime());
				}
				if (pu != null)
					pu.setValue(chosen.size(), ++done);
			}
			return RESULT_OK;
		} finally {
			try {
				rar.close();
			} catch (IOException e) {
			}
		}
	}

	private static boolean isChosen(String name, Collection<String> entries) {
		// Null means every entry. Otherwise a name matches exactly or as a folder prefix, so "doc"
		// does not select "docs/x".
		if (entries == null)
			return true;
		for (String e : entries) {
			if (name.equals(e) || name.startsWith(e + "/"))
				return true;
		}
		return false;
	}

	/**
	 * An entry name with "/" between folders and none at either end.
	 */
	private static String normalize(String name) {
		// Backslashes become slashes and outer slashes go, e.g. "\docs\a\" gives "docs/a".
		return name.replace('\\', '/').replaceAll("^/+|/+$", "");
	}

	/**
	 * Thrown when an archive's names can't be read without its password.
	 */
	private static class PasswordNeededException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The folders and files of one archive, read once.
	 */
	static class RarIndex {
		/**
		 * mModified and mLength record the file's state at build time; getIndex compares them to
		 * decide reuse.
		 */
		final File mArchive;
		final String mPassword;
		final long mModified;
		final long mLength;
		/**
		 * Every entry by inner path, with "" for the top folder.
		 */
		private final Map<String, RarEntry> mByPath = new HashMap<String, RarEntry>();
		/**
		 * Entries by parent path, kept in the order the archive lists them.
		 */
		private final Map<String, List<RarEntry>> mChildren = new HashMap<String, List<RarEntry>>();

		RarIndex(File archive, String password) throws Exception {
			mArchive = archive;
			mPassword = password;
			mModified = archive.lastModified();
			mLength = archive.length();
			Archive rar;
			try {
				// Unlike extract, the password is passed exactly as given, so an empty string is
				// not turned into none.
				rar = new Archive(archive, password);
			} catch (UnsupportedRarEncryptedException e) {
				throw new PasswordNeededException();
			} catch (InitDeciphererFailedException e) {
				throw new PasswordNeededException();
			}
			try {
				// junrar reads no names of an archive whose names are encrypted without its password
				if (password == null && rar.isEncrypted())
					throw new PasswordNeededException();
				// The top entry is added first, so get("") never returns null, which gotoDir
				// relies on.
				add(new RarEntry(this, "", true, 0, archive.lastModified()));
				for (FileHeader h : rar.getFileHeaders()) {
					String name = normalize(h.getFileName());
					// Names that are empty after normalizing are skipped, so they cannot replace
					// the top entry.
					if (name.length() == 0)
						continue;
					// Folders missing from the archive are made up, e.g. "a/b/c.txt" with no
					// folder headers adds "a" and then "a/b".
					addParents(name);
					// A later header with the same path replaces the earlier entry, including a
					// folder that addParents made up. Children stay listed because they are keyed
					// by path, not by entry.
					RarEntry old = mByPath.get(name);
					if (old != null)
						remove(old);
					add(new RarEntry(this, name, h.isDirectory(), h.getFullUnpackSize(),
							h.getMTime() != null ? h.getMTime().getTime() : 0));
				}
			} finally {
				// Closed even when PasswordNeededException is thrown just above.
				rar.close();
			}
		}

		private void addParents(String name) {
			// The recursion stops at the first known ancestor or at a top-level name.
			int slash = name.lastIndexOf('/');
			if (slash < 0)
				return;
			String parent = name.substring(0, slash);
			if (mByPath.containsKey(parent))
				return;
			addParents(parent);
			// Made-up folders get size 0 and time 0, and are added after their own parents.
			add(new RarEntry(this, parent, true, 0, 0));
		}

		private void add(RarEntry e) {
			mByPath.put(e.mPath, e);
			// The top entry is the child of nothing, so it gets no child list slot.
			if (e.mPath.length() == 0)
				return;
			String parent = e.getParentPath();
			List<RarEntry> list = mChildren.get(parent);
			if (list == null) {
				list = new ArrayList<RarEntry>();
				mChildren.put(parent, list);
			}
			list.add(e);
		}

		private void remove(RarEntry e) {
			mByPath.remove(e.mPath);
			List<RarEntry> list = mChildren.get(e.getParentPath());
			if (list != null)
				list.remove(e);
		}

		RarEntry get(String path) {
			return mByPath.get(path);
		}

		List<RarEntry> children(String path) {
			List<RarEntry> list = mChildren.get(path);
			// An unknown path or a file gives a fresh empty list; otherwise the index's own list
			// is returned, so callers must not change it.
			return list == null ? new ArrayList<RarEntry>() : list;
		}
	}

	/**
	 * A folder or file inside an archive; it can be read (extracted) but not changed.
	 */
	static class RarEntry extends ReadOnlyLogicFile {
		private final RarIndex mIndex;
		final String mPath;
		private final boolean mDir;
		private final long mSize;
		private final long mModified;
		/**
		 * Set by bind; an entry never listed by a page leaves it null.
		 */
		private RarDataProvider mProvider;

		RarEntry(RarIndex index, String path, boolean dir, long size, long modified) {
			mIndex = index;
			mPath = path;
			mDir = dir;
			mSize = size;
			mModified = modified;
		}

		private RarEntry bind(RarDataProvider provider) {
			mProvider = provider;
			return this;
		}

		String getParentPath() {
			int slash = mPath.lastIndexOf('/');
			// "a/b/c" gives "a/b"; a top-level "c" gives "".
			return slash < 0 ? "" : mPath.substring(0, slash);
		}

		/**
		 * The file extracted to a temporary file that goes when the stream is closed.
		 */
		@Override
		public InputStream getInputStream() {
			if (mDir)
				return null;
			try {
				File dir = new File(FeApp.getInstance().getCacheDir(), "rar");
				// Each call gets its own folder under cache/rar named by nanoTime, so two reads do
				// not share output.
				File tmp = new File(dir, Long.toString(System.nanoTime()));
				List<String> one = new ArrayList<String>();
				one.add(mPath);
				// Using the parent as the base puts the file directly at tmp/name, which the
				// stream below opens.
				if (extract(mIndex.mArchive, getParentPath(), one, tmp.getPath(),
						mIndex.mPassword, null) != RESULT_OK) {
					// Whatever a failed extract left behind is removed.
					deleteTree(tmp);
					return null;
				}
				final File out = new File(tmp, getName());
				// Cleanup is tied to close; a stream that is never closed leaves its folder
				// behind.
				return new FileInputStream(out) {
					@Override
					public void close() throws IOException {
						super.close();
						deleteTree(tmp);
					}
				};
			} catch (IOException e) {
				// Covers the open failing after a successful extract, such as the file being
				// absent.
				return null;
			}
		}

		private static void deleteTree(File f) {
			// listFiles is null for a plain file, so the recursion reaches files and deletes them
			// directly.
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children)
					deleteTree(c);
			}
			f.delete();
		}

		@Override
		public int getType() {
			// 1 for a folder and 0 for a file; gotoDir and onItemClick test for 1.
			return mDir ? 1 : 0;
		}

		@Override
		public FeLogicFile[] listFiles() {
			if (!mDir)
				return null;
			List<RarEntry> list = mIndex.children(mPath);
			FeLogicFile[] files = new FeLogicFile[list.size()];
			for (int i = 0; i < files.length; i++)
				files[i] = list.get(i);
			return files;
		}

		@Override
		public String getName() {
			// The top entry is named after the archive file; any other entry takes its last path
			// segment.
			return mPath.length() == 0 ? mIndex.mArchive.getName() : mPath.substring(mPath
					.lastIndexOf('/') + 1);
		}

		@Override
		public String getHumanReadablePath() {
			return getPath();
		}

		@Override
		public boolean exists() {
			// Only the instance held by the index counts. An entry from a replaced index, or one
			// made by getFile for a missing name, reports false.
			return mIndex.get(mPath) == this;
		}

		@Override
		public FeLogicFile getFile(FeLogicFile parent, String name) {
			// The parent must be a RarEntry; the top folder "" gives just the name.
			String path = ((RarEntry) parent).mPath;
			path = path.length() == 0 ? name : path + "/" + name;
			RarEntry e = mIndex.get(path);
			// A missing name gets a new unindexed entry of size 0, bound to this entry's provider,
			// which exists reports as absent.
			return e != null ? e : new RarEntry(mIndex, path, false, 0, 0).bind(mProvider);
		}

		@Override
		public FeDataProvider getAttachedDataProvider() {
			return mProvider;
		}

		@Override
		public long getSize() {
			return mSize;
		}

		@Override
		public long lastModified() {
			return mModified;
		}

		@Override
		public long length() {
			return mSize;
		}

		@Override
		public String getPath() {
			// Archive path, then "/", then the inner path: the form that gotoDir and
			// getWritableLogicFileFromFullPath parse back.
			return mPath.length() == 0 ? mIndex.mArchive.getPath() : mIndex.mArchive.getPath()
					+ "/" + mPath;
		}

		@Override
		public boolean isSupported() {
			return true;
		}

		@Override
		public FeLogicFile getParentLogicFile() {
			// The top entry has no parent here; a top-level entry's parent is the top entry.
			return mPath.length() == 0 ? null : mIndex.get(getParentPath());
		}
	}

	/**
	 * The selection toolbar of the archive page: extract, copy, select all, cancel.
	 */
	static class RarToolbarClient extends AbstractLegacyToolbarClient {

		RarToolbarClient(RarDataProvider provider) {
			super(provider, R.menu.toolbar_rar);
		}

		@Override
		public void onItemClick(int id) {
			RarDataProvider provider = (RarDataProvider) mProvider;
			switch (id) {
			case R.id.toolbar_rar_extract: {
				ArrayList<String> entries = new ArrayList<String>();
				// The selection holds RarEntry rows. Their full inner paths go out with the shown
				// folder as EXTRA_BASE, so extraction writes them relative to that folder.
				for (Object o : provider.getSelectedDataSnapshot())
					entries.add(((RarEntry) o).mPath);
				Intent intent = new Intent(provider.getLister(), DecompressDlgActivity.class);
				intent.setData(Uri.fromFile(provider.getArchive()));
				intent.putExtra(DecompressDlgActivity.EXTRA_BASE, provider.getInnerPath());
				intent.putStringArrayListExtra(DecompressDlgActivity.EXTRA_ENTRIES, entries);
				provider.getLister().startActivity(intent);
				break;
			}
			case R.id.toolbar_file_copy:
				FileOperator.CopyCutProcess(provider, false);
				break;
			case R.id.toolbar_file_selectall:
				// Acts as a toggle: when every row is already selected, it clears the selection
				// instead.
				if (provider.getMulResult().size() == provider.getDataCount()) {
					provider.deselectAll();
				} else {
					provider.selectAll();
				}
				provider.getLister().refresh();
				// Returns early so the deselect below does not undo select all.
				return;
			default:
				break;
			}
			// After extract, copy or any other id, the selection is cleared and the list redrawn.
			provider.deselectAll();
			provider.getLister().refresh();
		}
	}
}
