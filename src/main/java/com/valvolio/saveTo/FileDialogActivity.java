/*
 * Shows a dialog for picking a destination folder, then copies a file named by the launching
 * Intent into it with FileOperator.save_to. onCreate builds the dialog and lists the start
 * directory, and only then resolves the source file, finishing if that fails. getDirImpl rebuilds
 * paths and mList in the same order, so a clicked row index maps to its path. lastPositions
 * records the clicked row per directory, so moving back up restores that row. The New button opens
 * a folder-name dialog whose dismissal shows the main dialog again.
 */
package com.valvolio.saveTo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.pagertab.pagedata.picture.PictureUtil;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

public class FileDialogActivity extends Activity {

	public static final String SELECTION_MODE = "SELECTION_MODE";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String START_PATH = "START_PATH";
	/**
	 * Settings theme value that keeps the default theme; any other value switches to
	 * Transparent_light.
	 */
	public static final int DARK_THEME = 1;

	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	private static final String ROOT = File.separator;

	private ListView listView;
	private SimpleAdapter fileList;
	private AlertDialog alertDialog;
	private AlertDialog.Builder builder;
	private EditText mFileName;

	private View view;
	private ArrayList<HashMap<String, Object>> mList;
	/**
	 * File to copy, resolved from the Intent after the dialog is shown; while null, OK does
	 * nothing.
	 */
	private File srcFile;
	/**
	 * Parent of currentPath, set only for non-root listings and used by the Back key.
	 */
	private String parentPath;
	private AlertDialog createNewFolderDialog;
	private List<String> paths = null;
	/**
	 * Directory now listed; getDirImpl sets it and falls back to ROOT when the requested one
	 * cannot be listed.
	 */
	private String currentPath = ROOT;
	/**
	 * Directory path mapped to the row clicked in it; getDir reads it when moving to a shorter
	 * path.
	 */
	private HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();
	/**
	 * Destination folder for save_to; it starts as the start directory and follows each opened
	 * directory.
	 */
	private File selectedFile;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Uses a locally built settings object when the app has none.
		FileExpertSettings mFileExpertSettings = FeApp.getSettings();
		if (null == mFileExpertSettings) {
			mFileExpertSettings = new FileExpertSettings(this);
		}
		FeUtil.record(this, mFileExpertSettings);

		if (mFileExpertSettings.getFeThemeMode() != DARK_THEME) {
			setTheme(R.style.Transparent_light);
		}
		if (FileLister.getInstance() != null) {
			FileLister.getInstance().SetLanguageType();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		view = LayoutInflater.from(this).inflate(R.layout.file_dialog_main_hd,
				null);

		builder = new AlertDialog.Builder(this);
		builder.setView(view);

		listView = (ListView) view.findViewById(R.id.fileListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only directory rows react; the row index is saved under the current path before
				// getDir replaces that path.
				File sel = new File(paths.get(position));
				if (sel != null && sel.isDirectory()) {
					lastPositions.put(currentPath, position);
					getDir(paths.get(position));
					selectedFile = sel;
					v.setSelected(true);
				}

			}});
		builder.setPositiveButton(getResources().getString(R.string.Okay),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Without a source file the click does nothing more; with one, the
						// activity finishes whether or not the save succeeded.
						if (selectedFile != null && srcFile != null) {
							boolean res = FileOperator.save_to(
									FileDialogActivity.this, new File(
											srcFile.getPath()),
									new File(selectedFile.getPath()));
							if (res) {
								FeUtil.showToast(FileDialogActivity.this,
										R.string.operate_ok);
							} else {
								FeUtil.showToast(FileDialogActivity.this,
										R.string.operate_failed);
							}
							FileDialogActivity.this.finish();
						}
					}
				});

		builder.setNeutralButton(getResources().getString(R.string.nnew),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						createNewFloderDialog();

					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						FileDialogActivity.this.finish();
					}

				});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back closes the whole activity, not just the dialog; returning false leaves the
				// key unconsumed.
				if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
					if (alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					FileDialogActivity.this.finish();
				}
				return false;
			}
		});
		// FeUtil.getStartDir may return null, in which case the filesystem root is used.
		String startPath = FeUtil.getStartDir();
		if (startPath == null) {
			startPath = ROOT;
		}
		// Preselects the start directory so OK works without any row click.
		selectedFile = new File(startPath);
		// Runs before builder.create, so the title set on the builder is the one the dialog is
		// created with.
		getDir(startPath);
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		try {
			// A null result or any exception shows a toast and closes both the dialog and the
			// activity.
			srcFile = getSrcFile(getIntent());
			if (srcFile == null) {
				Toast.makeText(FileDialogActivity.this,
						R.string.cant_open_file, Toast.LENGTH_SHORT).show();
				alertDialog.dismiss();
				FileDialogActivity.this.finish();
			}
		} catch (Exception e) {
			Toast.makeText(FileDialogActivity.this, R.string.cant_open_file,
					Toast.LENGTH_SHORT).show();
			alertDialog.dismiss();
			FileDialogActivity.this.finish();
		}

	}

	/**
	 * A file URI is used by its path; any other scheme uses EXTRA_STREAM (or the data URI itself)
	 * resolved to a real path. A share intent carries the URI in EXTRA_STREAM alone. A null scheme
	 * throws, which onCreate catches. Files inside this app's data directory give null.
	 */
	private File getSrcFile(Intent fileIntent) {
		Uri mUri = fileIntent.getData();
		if (mUri == null)
			mUri = (Uri) fileIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (mUri != null) {
			if (mUri.getScheme().equals("file")) {
				File file = new File(mUri.getPath());
				return isInsideAppData(file) ? null : file;
			} else {
				// For non-file schemes, EXTRA_STREAM wins when present, even though the scheme
				// checked was that of the data URI.
				Uri sendFileUri = fileIntent.hasExtra(Intent.EXTRA_STREAM) ? (Uri) fileIntent
						.getParcelableExtra(Intent.EXTRA_STREAM) : mUri;
				if (sendFileUri != null) {
					// The resolved path gets the same app-data check as a file URI.
					File file = new File(PictureUtil.getRealPathFromURI(
							sendFileUri, FileDialogActivity.this));
					return isInsideAppData(file) ? null : file;
				}
			}
		}

		return null;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. With base "/d/app",
	 * "/d/app/f" matches, but "/d/apps/f" does not, because the prefix tested is "/d/app/".
	 */
	private boolean isInsideAppData(File file) {
		try {
			String base = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base)
					|| path.startsWith(base + File.separator);
		} catch (IOException e) {
			// A path that cannot be canonicalized counts as inside, so the file is rejected.
			return true;
		}
	}

	private void getDir(String dirPath) {
		// currentPath is captured here because getDirImpl overwrites it.
		String oldPath = currentPath;
		String newPath = dirPath;
		// Going up is judged by length alone: from "/sdcard/Music" (13) to "/sdcard" (7) counts as
		// backward.
		boolean isBackward = (newPath.length()) < (oldPath.length());

		// The row saved when a directory was opened from dirPath.
		Integer lastPosition = lastPositions.get(dirPath);
		getDirImpl(dirPath);
		if (lastPosition != null && isBackward) {
			listView.setSelection(lastPosition);
		}
	}

	private void getDirImpl(final String dirPath) {
		currentPath = dirPath;

		List<String> item = new ArrayList<String>();
		paths = new ArrayList<String>();
		mList = new ArrayList<HashMap<String, Object>>();

		File f = new File(currentPath);
		File[] files = f.listFiles();
		// listFiles returns null for a directory that cannot be listed; the root is listed instead
		// and currentPath reflects that.
		if (files == null) {
			currentPath = ROOT;
			f = new File(currentPath);
			files = f.listFiles();
		}

		builder.setTitle(getText(R.string.location) + ": " + currentPath);
		// The builder title only affects a dialog not yet created; after creation the live dialog
		// title is updated.
		if (alertDialog != null)
			alertDialog.setTitle(getText(R.string.location) + ": " + currentPath);

		// Every directory but the root starts with a root row and an up row, each with a matching
		// entry in paths.
		if (!currentPath.equals(ROOT)) {

			item.add(ROOT);
			addItem(ROOT, R.drawable.too_dir);
			paths.add(ROOT);

			item.add(getString(R.string.back_up_dir));
			addItem(getString(R.string.back_up_dir), R.drawable.up_dir);

			// The up row targets the parent, so "/sdcard/DCIM" leads to "/sdcard".
			paths.add(f.getParent());
			parentPath = f.getParent();

		}

		// Two TreeMaps keyed by name keep names and paths in the same sorted order, so rows and
		// paths line up. Sorting is case-sensitive, so "B" comes before "a". Dot-prefixed
		// directories are skipped.
		TreeMap<String, String> dirsMap = new TreeMap<String, String>();
		TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();

		for (File file : files) {
			if (file.isDirectory() && !file.getName().startsWith(".")) {

				String dirName = file.getName();

				dirsMap.put(dirName, dirName);
				dirsPathMap.put(dirName, file.getPath());
			}
		}
		// tailMap("") holds every entry, since the empty string sorts before any name.
		item.addAll(dirsMap.tailMap("").values());
		paths.addAll(dirsPathMap.tailMap("").values());

		// Each row binds its ITEM_KEY text and ITEM_IMAGE drawable id to the row layout's text and
		// image views.
		fileList = new SimpleAdapter(this, mList, R.layout.file_dialog_row,
				new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] {
						R.id.fdrowtext, R.id.fdrowimage });

		for (String dir : dirsMap.tailMap("").values()) {
			addItem(dir, R.drawable.img_folder_icon);
		}

		fileList.notifyDataSetChanged();

		listView.setAdapter(fileList);

	}

	private void addItem(String fileName, int imageId) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, fileName);
		item.put(ITEM_IMAGE, imageId);
		mList.add(item);
	}

	/**
	 * Unlike the dialog's click listener, a file row here also becomes the selection.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {

		File file = new File(paths.get(position));

		if (file != null) {
			if (file.isDirectory()) {
				lastPositions.put(currentPath, position);
				getDir(paths.get(position));
				selectedFile = file;
				v.setSelected(true);
			} else {
				selectedFile = file;
				v.setSelected(true);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs to parentPath until the root is reached, then falls through to default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (!currentPath.equals(ROOT)) {
				getDir(parentPath);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Any touch delivered to the activity itself finishes it.
		FileDialogActivity.this.finish();

		return false;
	}

	private boolean create(File mfile, String newFileName) {
		if (mfile != null) {

			File newFolder = new File(mfile.getPath(), newFileName);
			// mkdir creates one level only and returns false if the folder exists or cannot be
			// made; a name with separators is taken as a relative path below mfile.
			return newFolder.mkdir();

		}
		return false;
	}

	public void createNewFolder() {
		// An empty name is ignored without a message.
		if (mFileName.getText().length() > 0) {
			boolean res = create(new File(currentPath),
					mFileName.getText().toString());
			if (res) {
				Toast.makeText(FileDialogActivity.this,
						getString(R.string.operate_ok), Toast.LENGTH_SHORT)
						.show();
				if (selectedFile != null) {
					// getDirImpl skips getDir's backward check, so the row saved for this path is
					// restored separately below.
					getDirImpl(selectedFile.getPath());
				}
				Integer lastPosition = lastPositions.get(selectedFile.getPath());
				if (lastPosition != null) {
					listView.setSelection(lastPosition);
				}

			} else {
				Toast.makeText(FileDialogActivity.this,
						getString(R.string.operate_failed), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void createNewFloderDialog() {
		View content = LayoutInflater.from(this).inflate(
				R.layout.create_new_folder, null);
		// A fresh name dialog is built each time, and mFileName is rebound to its EditText, which
		// createNewFolder reads.
		mFileName = (EditText) content.findViewById(R.id.fdEditTextFile);
		AlertDialog.Builder creat = new AlertDialog.Builder(this);
		creat.setTitle(R.string.default_new_folder_name);
		creat.setView(content);
		creat.setNegativeButton(R.string.cancel, null);
		creat.setPositiveButton(R.string.Okay,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FileDialogActivity.this.createNewFolder();

					}
				});

		createNewFolderDialog = creat.create();
		createNewFolderDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						FileDialogActivity.this.alertDialog.show();
					}
				});
		createNewFolderDialog.show();
	}

}
