package obbetra.fileexplorer.task;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.valvolio.java.task.FeProgressTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.pagertab.PageFragment;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * Zips files and folders into the folder they were selected in: all of them into one archive, or
 * each into an archive of its own name. Entry names are relative to that folder ("Photos/a.jpg").
 */
public class ZipProgressTask extends FeProgressTask<Void, Void, Boolean> {

	private static final int BUFFER = 64 * 1024;

	private final PageFragment mFragment;
	private final LegacyDataProviderBase mProvider;
	private final List<FeLogicFile> mItems;
	private final File mDir;
	/** The one archive's name, or null for an archive per item. */
	private final String mZipName;

	public ZipProgressTask(FileLister lister, PageFragment fragment,
			LegacyDataProviderBase provider, List<FeLogicFile> items, File dir, String zipName) {
		super(lister);
		mFragment = fragment;
		mProvider = provider;
		mItems = items;
		mDir = dir;
		mZipName = zipName;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		setTitle(R.string.zipping);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		int files = 0;
		for (FeLogicFile item : mItems)
			files += countFiles(item);
		setMax(Math.max(files, 1));
		if (mZipName != null)
			return zip(mItems, new File(mDir, mZipName));
		for (FeLogicFile item : mItems) {
			List<FeLogicFile> one = new ArrayList<FeLogicFile>();
			one.add(item);
			if (!zip(one, freeFile(mDir, item.getName(), ".zip")))
				return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		FeUtil.showToast(mLister, result ? R.string.operate_ok : R.string.operate_failed);
	}

	@Override
	protected void onFinished() {
		super.onFinished();
		mProvider.deselectAll();
		if (mFragment != null)
			mFragment.refresh();
		else
			mLister.refresh();
	}

	private static int countFiles(FeLogicFile file) {
		if (file.getType() != 1)
			return 1;
		int n = 0;
		FeLogicFile[] children = file.listFiles();
		if (children != null) {
			for (FeLogicFile child : children)
				n += countFiles(child);
		}
		return n;
	}

	/**
	 * Writes items into the archive out; a failed or stopped archive is removed.
	 */
	private boolean zip(List<FeLogicFile> items, File out) {
		boolean ok = false;
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(out));
			ok = true;
			for (FeLogicFile item : items) {
				if (!add(zos, item, item.getName())) {
					ok = false;
					break;
				}
			}
		} catch (IOException e) {
			ok = false;
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					ok = false;
				}
			}
		}
		if (!ok)
			out.delete();
		return ok;
	}

	private boolean add(ZipOutputStream zos, FeLogicFile file, String entryName)
			throws IOException {
		if (isCancelled())
			return false;
		if (file.getType() == 1) {
			FeLogicFile[] children = file.listFiles();
			if (children == null || children.length == 0) {
				zos.putNextEntry(new ZipEntry(entryName + "/"));
				zos.closeEntry();
				return true;
			}
			for (FeLogicFile child : children) {
				if (!add(zos, child, entryName + "/" + child.getName()))
					return false;
			}
			return true;
		}
		setMessage(entryName);
		InputStream in = file.getInputStream();
		if (in == null)
			return false;
		try {
			ZipEntry entry = new ZipEntry(entryName);
			entry.setTime(file.lastModified());
			zos.putNextEntry(entry);
			byte[] buffer = new byte[BUFFER];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (isCancelled())
					return false;
				zos.write(buffer, 0, n);
			}
			zos.closeEntry();
		} finally {
			in.close();
		}
		incrementProgressBy(1);
		return true;
	}

	/**
	 * dir/base+ext, or dir/base (n)+ext with the first n that is free.
	 */
	private static File freeFile(File dir, String base, String ext) {
		File f = new File(dir, base + ext);
		for (int i = 1; f.exists(); i++)
			f = new File(dir, base + " (" + i + ")" + ext);
		return f;
	}

	/**
	 * The selection's folder: the page's current folder, or the first item's parent.
	 */
	private static File getDir(LegacyDataProviderBase provider, List<FeLogicFile> items) {
		if (provider instanceof FeLogicFileDataProvider) {
			FeLogicFile dir = ((FeLogicFileDataProvider<?>) provider).getCurrentPathLogicFile();
			if (dir != null)
				return new File(dir.getPath());
		}
		FeLogicFile parent = items.get(0).getParentLogicFile();
		return parent == null ? null : new File(parent.getPath());
	}

	/**
	 * Entry points of the toolbar.
	 */
	public static class WorkMan {

		/**
		 * Asks for an archive name, then zips the whole selection into it.
		 */
		public static void batchZip(final FileLister lister, final PageFragment fragment,
				final LegacyDataProviderBase provider) {
			final List<FeLogicFile> items = FileOperator.getSelecteFiles(provider);
			if (items.isEmpty())
				return;
			final File dir = getDir(provider, items);
			if (dir == null) {
				FeUtil.showToast(lister, R.string.not_support);
				return;
			}
			LayoutInflater inflater = (LayoutInflater) lister
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.new_folder_dlg, null);
			((TextView) view.findViewById(R.id.new_dir_tv)).setText(R.string.input_zip_name);
			final EditText et = (EditText) view.findViewById(R.id.new_dir_et);
			String base = dir.getName().length() > 0 ? dir.getName() : "archive";
			et.setText(base + ".zip");
			et.setSelection(0, base.length());
			new AlertDialog.Builder(lister).setTitle(R.string.zip).setView(view)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = et.getText().toString().trim();
							if (!name.toLowerCase().endsWith(".zip"))
								name += ".zip";
							int error = 0;
							if (name.length() == 4 || name.matches(".*[?*:\"<>/\\\\|].*"))
								error = R.string.wrong_file_name;
							else if (new File(dir, name).exists())
								error = R.string.create_file_exist;
							if (error != 0) {
								new AlertDialog.Builder(lister).setTitle(R.string.error)
										.setMessage(error).setPositiveButton(R.string.Okay, null)
										.show();
								return;
							}
							new ZipProgressTask(lister, fragment, provider, items, dir, name)
									.execute();
						}
					}).show();
		}

		/**
		 * Zips each selected item into an archive of its own, named after it.
		 */
		public static void bacthEachZip(FileLister lister, PageFragment fragment,
				LegacyDataProviderBase provider) {
			List<FeLogicFile> items = FileOperator.getSelecteFiles(provider);
			if (items.isEmpty())
				return;
			File dir = getDir(provider, items);
			if (dir == null) {
				FeUtil.showToast(lister, R.string.not_support);
				return;
			}
			new ZipProgressTask(lister, fragment, provider, items, dir, null).execute();
		}
	}
}
