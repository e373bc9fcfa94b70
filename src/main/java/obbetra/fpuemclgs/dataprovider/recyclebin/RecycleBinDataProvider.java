package obbetra.fpuemclgs.dataprovider.recyclebin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;

import com.valvolio.java.task.FeAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.DAOBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.base.PasteboardDataProvider;
import obbetra.fpuemclgs.dataprovider.base.ReadOnlyLogicFile;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The recycle bin (mode 80). With the recycle bin setting on (2), deleted local files are moved
 * into the bin folder under a new unique name, and a row of the recycle_bin table keeps where
 * each came from. From here they go back to where they were, or away for good.
 */
public class RecycleBinDataProvider extends LegacyDataProviderBase implements
		FeLogicFileDataProvider<Object>, PasteboardDataProvider {

	/** The value of the recycle bin setting that moves deleted files to the bin. */
	public static final int STATE_MOVE_TO_BIN = 2;

	private static final String TABLE = "recycle_bin";

	private static final String[] COLUMNS = { "_id", "uuid", "filePath", "fileName", "fileType",
			"deleteTime", "recycleBinPath" };

	private List<FeLogicFile> mItems = new ArrayList<FeLogicFile>();

	public RecycleBinDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
		setToolbarClient(new RecycleBinToolbarClient(this));
	}

	// ------------------------------------------------------------ the bin

	/**
	 * The folder the deleted files are kept in, beside the app's temporary folder.
	 */
	public static String getRecycleBinDirName() {
		return new File(FeUtil.getTempDirName()).getParent() + File.separator + ".recyclebin";
	}

	private static SQLiteDatabase getDatabase() {
		return DAOBase.getHelper(FeApp.getInstance()).getWritableDatabase();
	}

	/**
	 * Called for each file a delete takes: when the recycle bin setting is on and file is a local
	 * file outside the bin and the safebox, moves it into the bin and returns true; otherwise
	 * returns false and the caller deletes it.
	 */
	public static boolean recycle(FeDataProvider provider, FeLogicFile file) {
		if (FeApp.getSettings().getRecyclebinState() != STATE_MOVE_TO_BIN
				|| provider instanceof RecycleBinDataProvider
				|| provider instanceof SafeBoxDataProvider)
			return false;
		File f = new File(file.getPath());
		String bin = getRecycleBinDirName();
		// the bin itself, what is in it and a folder holding it are not put into the bin
		if (!f.exists() || f.getPath().startsWith(bin)
				|| bin.startsWith(f.getPath() + File.separator))
			return false;
		moveToRecycleBin(f);
		return true;
	}

	/**
	 * Moves src into the bin and records it. False when it could not be moved.
	 */
	public static boolean moveToRecycleBin(File src) {
		File bin = new File(getRecycleBinDirName());
		if (!bin.isDirectory() && !bin.mkdirs())
			return false;
		int type = src.isDirectory() ? 1 : 0;
		String uuid = UUID.randomUUID().toString();
		File dst = new File(bin, uuid);
		if (!moveFile(src, dst))
			return false;
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("filePath", src.getPath());
		values.put("fileName", src.getName());
		values.put("fileType", type);
		values.put("deleteTime", System.currentTimeMillis());
		values.put("recycleBinPath", dst.getPath());
		getDatabase().insert(TABLE, null, values);
		return true;
	}

	/**
	 * The files in the bin, latest first. Rows whose file is gone are dropped.
	 */
	public static List<FeLogicFile> listRecycledFiles(RecycleBinDataProvider provider) {
		List<FeLogicFile> items = new ArrayList<FeLogicFile>();
		SQLiteDatabase db = getDatabase();
		Cursor c = db.query(TABLE, COLUMNS, null, null, null, null, "deleteTime DESC");
		List<Long> gone = new ArrayList<Long>();
		try {
			while (c.moveToNext()) {
				RecycledFile item = new RecycledFile(provider, c.getLong(0), c.getString(2),
						c.getString(3), c.getInt(4), c.getLong(5), c.getString(6));
				if (item.mBinFile.exists())
					items.add(item);
				else
					gone.add(item.mId);
			}
		} finally {
			c.close();
		}
		for (Long id : gone)
			deleteRow(id);
		return items;
	}

	private static void deleteRow(long id) {
		getDatabase().delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Puts the file back where it was deleted from (under a free name when that one is taken
	 * again), making its folder if it is gone. False when it could not be moved back.
	 */
	public static boolean restore(FeLogicFile file) {
		RecycledFile item = (RecycledFile) file;
		File target = new File(item.mOriginalPath);
		File dir = target.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			return false;
		String name = target.getName();
		int dot = name.lastIndexOf('.');
		for (int i = 1; target.exists(); i++) {
			target = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + i + ")"
					+ name.substring(dot) : name + " (" + i + ")");
		}
		if (!moveFile(item.mBinFile, target))
			return false;
		deleteRow(item.mId);
		return true;
	}

	/**
	 * Deletes everything in the bin for good.
	 */
	public static void empty() {
		for (FeLogicFile item : listRecycledFiles(null))
			item.delete();
	}

	// ------------------------------------------------------------ files

	/**
	 * Renames src to dst, or copies it and deletes src when they are on different storages.
	 */
	private static boolean moveFile(File src, File dst) {
		if (src.renameTo(dst))
			return true;
		if (!copy(src, dst)) {
			deleteTree(dst);
			return false;
		}
		return deleteTree(src);
	}

	private static boolean copy(File src, File dst) {
		if (src.isDirectory()) {
			if (!dst.mkdirs())
				return false;
			File[] children = src.listFiles();
			if (children == null)
				return false;
			for (File child : children) {
				if (!copy(child, new File(dst, child.getName())))
					return false;
			}
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			FeUtil.moveInputToOutput(in, out, 64 * 1024);
			return dst.length() == src.length();
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	private static boolean deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children)
				deleteTree(child);
		}
		return f.delete() || !f.exists();
	}

	// ------------------------------------------------------------ the page

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		mItems = listRecycledFiles(this);
		return mItems.size();
	}

	@Override
	public void sortResultIfNeeded() {
		Collections.sort(mItems, getOrderMode() == 1 ? new ReverseComparator(
				getFeLogicFileComparator()) : getFeLogicFileComparator());
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.RECYCLEBIN;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (FeLogicFile f : mItems)
			names.add(f.getName());
		return names;
	}

	@Override
	public String getName(int pos) {
		return mItems.get(pos).getName();
	}

	/**
	 * Offers to put the file back where it came from.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		final FeLogicFile file = mItems.get(pos);
		new AlertDialog.Builder(getLister()).setTitle(file.getName())
				.setMessage(getLister().getString(R.string.recycle_bin_restore_ask,
						getOriginalFolder(pos)))
				.setPositiveButton(R.string.recycle_bin_restore,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Set<Object> items = new HashSet<Object>();
								items.add(file);
								restoreFiles(items);
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Restores items in the background, then tells how it went and lists the bin again.
	 */
	public void restoreFiles(final Collection<Object> items) {
		final FileLister lister = getLister();
		deselectAll();
		new FeAsyncTask<Void, Void, Boolean>(lister) {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean ok = true;
				for (Object item : items) {
					if (!restore((FeLogicFile) item))
						ok = false;
				}
				return ok;
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				super.onPostExecute(ok);
				FeUtil.showToast(lister, ok ? R.string.recycle_bin_restored
						: R.string.operate_failed);
				lister.refresh();
			}
		}.execute();
	}

	/**
	 * The folder the file at pos was deleted from.
	 */
	public String getOriginalFolder(int pos) {
		return new File(((RecycledFile) mItems.get(pos)).mOriginalPath).getParent();
	}

	@Override
	public String getPath(int pos) {
		return mItems.get(pos).getPath();
	}

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.recycle_bin);
	}

	@Override
	public Set<Object> getSelectedDataSnapshot() {
		Set<Object> items = new HashSet<Object>();
		for (Integer pos : getMulResult()) {
			if (pos < mItems.size())
				items.add(mItems.get(pos));
		}
		return items;
	}

	@Override
	public Object getSinglePasteDataCopy(int pos) {
		return getWritableLogicFile(pos);
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		for (FeLogicFile f : mItems) {
			if (f.getPath().equals(path))
				return f;
		}
		return null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(int pos) {
		return pos >= 0 && pos < mItems.size() ? mItems.get(pos) : null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(Object item) {
		if (item instanceof Integer)
			return getWritableLogicFile(((Integer) item).intValue());
		return (FeLogicFile) item;
	}

	/**
	 * The bin is no folder to paste into.
	 */
	@Override
	public FeLogicFile getCurrentPathLogicFile() {
		return null;
	}

	/**
	 * A file in the bin: it has its old name, and its path is the one in the bin. Deleting it
	 * deletes it for good, with all it holds, and forgets its row.
	 */
	public static class RecycledFile extends ReadOnlyLogicFile {
		private final RecycleBinDataProvider mProvider;
		private final long mId;
		private final String mOriginalPath;
		private final String mName;
		private final int mType;
		private final long mDeleteTime;
		private final File mBinFile;

		RecycledFile(RecycleBinDataProvider provider, long id, String originalPath, String name,
				int type, long deleteTime, String binPath) {
			mProvider = provider;
			mId = id;
			mOriginalPath = originalPath;
			mName = name;
			mType = type;
			mDeleteTime = deleteTime;
			mBinFile = new File(binPath);
		}

		/**
		 * Where the file was deleted from.
		 */
		public String getOriginalPath() {
			return mOriginalPath;
		}

		@Override
		public InputStream getInputStream() {
			try {
				return new FileInputStream(mBinFile);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public boolean delete() {
			boolean ok = deleteTree(mBinFile);
			if (ok)
				deleteRow(mId);
			return ok;
		}

		@Override
		public int getType() {
			return mType;
		}

		@Override
		public FeLogicFile[] listFiles() {
			return null;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getHumanReadablePath() {
			return mOriginalPath;
		}

		@Override
		public boolean exists() {
			return mBinFile.exists();
		}

		@Override
		public FeLogicFile getFile(FeLogicFile parent, String name) {
			return null;
		}

		@Override
		public FeDataProvider getAttachedDataProvider() {
			return mProvider;
		}

		@Override
		public long getSize() {
			return mBinFile.length();
		}

		/**
		 * When it was deleted.
		 */
		@Override
		public long lastModified() {
			return mDeleteTime;
		}

		@Override
		public long length() {
			return mBinFile.length();
		}

		@Override
		public String getPath() {
			return mBinFile.getPath();
		}

		@Override
		public boolean isSupported() {
			return true;
		}

		/**
		 * delete() takes a folder with all it holds.
		 */
		@Override
		public boolean isSupportFolderDelete() {
			return true;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof RecycledFile && ((RecycledFile) o).mId == mId;
		}

		@Override
		public int hashCode() {
			return (int) mId;
		}
	}
}
