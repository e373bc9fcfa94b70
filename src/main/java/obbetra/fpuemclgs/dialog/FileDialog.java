/*
 * Shows a folder picker as an alert dialog hosted by an activity. onCreate builds the dialog,
 * reads the intent extras and lists the start directory. Tapping a row whose logic file has type 1
 * opens that folder and also makes it the selected file. getDir and getDirImpl rebuild the
 * parallel lists paths and mList for each directory, and the adapter draws rows from mList, so one
 * row position indexes both lists. The OK button hands the selected folder to one target picked by
 * the extras: a clipboard paste, a static path field in another screen, a saved preference or a
 * cloud restore. The neutral button opens a nested create-folder dialog, and dismissing it shows
 * the main dialog again.
 */
package obbetra.fpuemclgs.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvolio.downloader.DownloadMain;
import com.valvolio.downloader.DownloaderService;
import com.valvolio.unrar.DecompressDlgActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileFactory;
import obbetra.fpuemclgs.dataprovider.GCloud.type.TypeDataProvider;
import obbetra.fpuemclgs.dataprovider.ProviderFactory;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.dataprovider.offline.OfflineDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.settings.FileGeneralSetting;
import obbetra.fpuemclgs.util.FileOperator;

@SuppressLint("NewApi")
public class FileDialog extends Activity implements DialogInterface.OnClickListener {
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String SELECTION_MODE = "SELECTION_MODE";
    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String START_PATH = "START_PATH";
	/**
	 * Values of the selectFilePathMode extra; confirm compares the extra against each of them to
	 * decide where the chosen folder goes.
	 */
	public static final String selectAppBackupDir = "selectAppBackupDir";
	public static final String selectCloudRestoreDir = "selectCloudRestoreDir";
	public static final String selectFilePathMode = "selectFilePathMode";
	public static final String selectFileUnrarActivity="selectFileUnrarActivity";
	public static final String selectFilepathIsDownload="selectFilepathIsDownload";
	public static final String DOWNLOAD_FILE_ID="downloadFileId";
	// 是否是文件操作。 如果是，将剪贴板中的文件粘贴到所选目录。
	public static final String IS_FILE_OPEN = "IS_FILE_OPEN";

	/**
	 * The main picker dialog. It is created only at the end of onCreate, so the first getDirImpl
	 * call sets its title through the builder instead.
	 */
	private AlertDialog alertDialog;

	/** The file name edittext. */
	private EditText mFileName;

	private AlertDialog.Builder builder;
	/**
	 * Both maps are keyed by folder name, so they iterate in the same sorted key order. dirsMap
	 * holds display names and dirsPathMap full paths, which keeps their value lists aligned.
	 */
	private TreeMap<String, String> dirsMap, dirsPathMap;
	/**
	 * Row data for the adapter: each map holds the ITEM_KEY text and the ITEM_IMAGE drawable id.
	 * It is index-aligned with paths.
	 */
	private ArrayList<HashMap<String, Object>> mList;
	private View view;

	/** The list view. */
	private ListView listView;

	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	/**
	 * The separator string is also used as the root path, the default start path and the fallback
	 * when a directory cannot be listed.
	 */
	private static final String ROOT = File.separator;

	/** The list adapter. */
	private ListSimpleAdapter fileListAdapter;

	/** The list of paths. */
	private List<String> paths = null;

	/** The current path. */
	private String currentPath = ROOT;

	/** The parent path of the current directory. */
	private String parentPath;

	/** The selected file. */
	private FeLogicFile selectedFile;

	/**
	 * Set from the IS_FILE_OPEN extra; it turns confirm into a paste into the chosen folder and
	 * makes Cancel clear the paste board.
	 */
	private boolean isFileOpea = false;

	/**
	 * The row index last tapped in each directory, keyed by that directory's path, so moving back
	 * up can scroll to where the user was.
	 */
	private HashMap<String, Integer> lastPositions = new HashMap<String, Integer>();

	private AlertDialog createNewFolderDialog;
 	
	/**
	 * Holds the selectFilePathMode extra once onCreate has run; confirm matches it against the
	 * mode constants.
	 */
	private String selectFilePath="";
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before any content is attached to the window.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The theme is chosen before the layout below is inflated, so the inflated views use it.
		// When there are no settings, the default theme stays.
		if (FeApp.getSettings() != null) {
			// Any theme mode other than dark gets the light transparent theme.
			if (FeApp.getSettings().getFeThemeMode() != FileGeneralSetting.DARK_THEME) {
				setTheme(R.style.Transparent_light);
			}
		}

		if(null!= FileLister.getInstance()){
			FileLister.getInstance().SetLanguageType();
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Inflated without a parent because the builder, not the activity, hosts this view.
		view = LayoutInflater.from(this).inflate(R.layout.file_dialog_main_hd, null);

		
		builder = new AlertDialog.Builder(this);
		builder.setView(view);
		
		listView = (ListView) view.findViewById(R.id.fileListView);
		// The tapped index is saved under the directory being left before getDir replaces
		// currentPath. Example: at "/sdcard", tapping row 3 stores "/sdcard" -> 3. The root and up
		// rows also resolve through paths, so they navigate the same way.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				FeLogicFile file = LocalNormalFileDataProvider.getLocalFeLogicFileInstance(paths.get(pos));
				if (file != null && file.getType() == 1) {
					lastPositions.put(currentPath, pos);
					getDir(paths.get(pos));
					selectedFile = file;
					v.setSelected(true);
				}
			}

		});
		 
		// All three buttons go to this activity's onClick, which tells them apart by the button
		// constant.
		builder.setPositiveButton(this.getResources().getString(R.string.Okay), this);
		builder.setNeutralButton(this.getResources().getString(R.string.nnew), this);
		builder.setNegativeButton(this.getResources().getString(R.string.cancel), this);
		// Back closes the dialog and ends the activity. It returns false so the key event is not
		// marked as consumed.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					finish();
				}
				return false;
			}
		});

		isFileOpea = getIntent().getBooleanExtra(IS_FILE_OPEN, false);
		
		// A failure to read the mode extra is ignored and leaves selectFilePath empty.
		try {
			selectFilePath=getIntent().getStringExtra(selectFilePathMode);
		} catch (Exception e) {
		}
		String startPath = getIntent().getStringExtra(START_PATH);
		if (startPath == null) {
			startPath = ROOT;
		}
		// The start folder counts as selected before any tap, so OK right away confirms the start
		// path. If getDirImpl then falls back to ROOT, selectedFile still points at the start
		// path.
		selectedFile = FeLogicFileFactory.getFeLogicFile(startPath);
		getDir(startPath);

		// Created after the first listing, so the builder already carries the location title.
		alertDialog = builder.create();
		alertDialog.show();
		
	}

	/**
	 * Confirm.
	 */
	private void confirm() {
		// Does nothing when no folder is selected.
		if (selectedFile != null) {
			if (isFileOpea) {
				// Gets the provider for the main activity's current page with argument 0, points
				// it at the chosen folder, then pastes the clipboard there.
				LocalNormalFileDataProvider newProvider = (LocalNormalFileDataProvider) ProviderFactory.getProvider(
						(LegacyPageData) FileLister.getInstance().getCurrentPageData(),
						0);
				newProvider.setCurrentPathLogicFile(selectedFile.getPath());
				
				// When download ids are passed, the paste moves finished downloads. The completion
				// runnable then drops those ids from the finished map and the service and
				// refreshes the current lister.
				final ArrayList<String> fileIdList = getIntent().getStringArrayListExtra(DOWNLOAD_FILE_ID);

				if(fileIdList != null && fileIdList.size() > 0){
					FileOperator.PasteProcess(newProvider, new Runnable() {
						@Override
						public void run() {
							Map<String, DownloadMain> mlist = DownloaderService.getFinishedMap();
							// 粘贴完后，移除任务中完成的任务数据,包括任务。
							for (String id : fileIdList) {
								mlist.remove(id);
							}
							DownloaderService.removeMain(FileDialog.this, fileIdList);
							// 刷新下载的内容
							FileLister.getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									FileLister.getInstance().getCurrentProvider().getLister().refresh();
								}
							});
						}
					});
				}else {
					FileOperator.PasteProcess(newProvider);				
				}
			}else{
				// The mode strings compared here are all different, so at most one branch runs.
				// Each path branch writes the chosen path into a static field of the screen that
				// launched the picker.
				if ( selectFilePath.equals("pathisdecompress")) {
					DecompressDlg.path.setText(selectedFile.getPath());
				}
				//访问云盘的下载文件列表
				if ( selectFilePath.equals(selectFilepathIsDownload)) {
					QuickSendDownloadDlg.edit_path.setText(selectedFile.getPath());
				}

				if ( selectFilePath.equals(selectFileUnrarActivity)){

					DecompressDlgActivity.path.setText(selectedFile.getPath());
				}

				if ( selectFilePath.equals(selectAppBackupDir)){
					// Stores the chosen folder under the "BackUpAppDir" key in the default
					// preferences.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putString("BackUpAppDir", selectedFile.getPath());
					editor.commit();
				}
					
				
				if ( selectFilePath.equals(selectCloudRestoreDir)){
					// 将备份恢复到所选目录
					FeDataProvider provider = FileLister.getInstance().getCurrentProvider();
					// A restore runs only for these two provider types; any other current provider
					// is ignored.
					if (provider instanceof TypeDataProvider) {
						TypeDataProvider typeDataProvider = (TypeDataProvider) provider;
						typeDataProvider.restoreFile(selectedFile.getPath());
					} else if (provider instanceof OfflineDataProvider) {
						OfflineDataProvider offlineDataProvider = (OfflineDataProvider) provider;
						offlineDataProvider.restoreFile(selectedFile.getPath());
					}
				}
				
 			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.DialogInterface.OnClickListener#onClick(android.content.
	 * DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			// The nested dialog's dismiss listener shows the main dialog again afterward.
			createNewFloderDialog();
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			// confirm runs before finish, so the selection and the intent extras are still in
			// place when it reads them.
			confirm();
			this.finish();

		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// 控制Dialog 的关闭
			try {
				// Writes true to the private "mShowing" field of the dialog's superclass through
				// reflection. If that fails, the error is only logged and the activity still
				// finishes below.
				Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(dialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Cancelling a paste discards the clipboard, so the pending paste is abandoned.
			Set<Object> pasteBoard = FileOperator.getPasteBoard();
			if (isFileOpea && pasteBoard != null) {
				pasteBoard.clear();
			}
			
			// finish dialog
			this.finish();
		}
	}

	/**
	 * Gets the dir. 进入目录
	 * 
	 * @param dirPath
	 *            the dir path
	 */
	private void getDir(String dirPath) {
		// A shorter path means moving toward the root. Example: at "/sdcard/DCIM", going to
		// "/sdcard" (7 < 12 chars) restores the row saved when DCIM was opened from "/sdcard".
		boolean isMoveDown = dirPath.length() < currentPath.length();
		// The saved position is read before getDirImpl replaces currentPath. It is applied only
		// when moving toward root, so a newly entered folder starts at the top.
		Integer position = lastPositions.get(dirPath);
		getDirImpl(dirPath);
		if (position != null) {
			if (isMoveDown) {
				listView.setSelection(position);
			}
		}
	}

	/**
	 * Lists only subfolders, never files. paths and mList are rebuilt together so that row
	 * positions match.
	 */
	private void getDirImpl(final String dirPath) {
		currentPath = dirPath;

		List<String> item = new ArrayList<String>();
		paths = new ArrayList<String>();
		mList = new ArrayList<HashMap<String, Object>>();

		File f = new File(currentPath);
		File[] files = f.listFiles();
		// listFiles returns null for an unreadable path or one that is not a directory; the
		// listing then falls back to the root.
		if (files == null) {
			currentPath = ROOT;
			f = new File(currentPath);
			files = f.listFiles();
		}
		// The title is set on the builder and, once the dialog exists, on the dialog, because the
		// first call happens before create.
		builder.setTitle(getText(R.string.location) + ": " + currentPath);
		if (alertDialog != null)
			alertDialog.setTitle(getText(R.string.location) + ": " + currentPath);
		// Outside the root, two fixed rows come first: the root and the parent. Example: at
		// "/sdcard/DCIM", row 0 is "/", row 1 is "/sdcard", and subfolders start at row 2.
		if (!currentPath.equals(ROOT)) {

			item.add(ROOT);
			addItem(ROOT, R.drawable.too_dir);
			paths.add(ROOT);

			item.add(getString(R.string.back_up_dir));
			addItem(getString(R.string.back_up_dir), R.drawable.up_dir);
			paths.add(f.getParent());
			parentPath = f.getParent();

		}

		// The TreeMap sorts names in plain String order, so uppercase names come before lowercase
		// ones.
		dirsMap = new TreeMap<String, String>();
		dirsPathMap = new TreeMap<String, String>();
		for (File file : files) {
			if (file.isDirectory()) {
				try {
					// Hidden folders are skipped when the setting hides them. Any exception here,
					// for example missing settings, is logged and the folder is shown.
					if (!FeApp.getSettings().isShowHiddenDirs() && file.getName().startsWith(".")) {
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				String dirName = file.getName();
				dirsMap.put(dirName, dirName);
				dirsPathMap.put(dirName, file.getPath());
			}
		}

		// tailMap("") returns every entry, so all folders are appended in sorted order. Names are
		// appended to item and full paths to paths.
		item.addAll(dirsMap.tailMap("").values());
		paths.addAll(dirsPathMap.tailMap("").values());
		// The adapter keeps this mList reference, so the folder rows added below still show.
		fileListAdapter = new ListSimpleAdapter(mList);

		for (String dir : dirsMap.tailMap("").values()) {
			addItem(dir, R.drawable.img_folder_icon);
		}

		fileListAdapter.notifyDataSetChanged();

		listView.setAdapter(fileListAdapter);

	}

	/**
	 * Adds the item.
	 * 
	 * @param fileName
	 *            the file name
	 * @param imageId
	 *            the image id
	 */
	private void addItem(String fileName, int imageId) {
		// Appends only to mList. Each caller must add the matching paths entry to keep the indices
		// aligned.
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, fileName);
		item.put(ITEM_IMAGE, imageId);
		mList.add(item);
	}

	/**
	 * Same row handling as the listener set in onCreate.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FeLogicFile file = LocalNormalFileDataProvider.getLocalFeLogicFileInstance(paths.get(position));
		if (file != null && file.getType() == 1) {
			lastPositions.put(currentPath, position);
			getDir(paths.get(position));
			selectedFile = file;
			v.setSelected(true);
		}
	}

	class ListSimpleAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, Object>> mLists;

		public ListSimpleAdapter(ArrayList<HashMap<String, Object>> mList) {
			inflater = LayoutInflater.from(FileDialog.this);
			mLists = mList;
		}

		@Override
		public int getCount() {
			// Counts the outer mList, while getView reads mLists. Both are the same list, because
			// getDirImpl builds a new adapter each time it replaces mList.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Items and ids are just the row position; callers look rows up in paths.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			// Reuses a recycled row view when one is offered, instead of inflating a new one.
			if (convertView == null) {
				layout = (RelativeLayout) inflater.inflate(R.layout.file_dialog_row, null);
			} else {
				layout = (RelativeLayout) convertView;
			}

			TextView tv = (TextView) layout.findViewById(R.id.fdrowtext);
			tv.setText(mLists.get(position).get(ITEM_KEY).toString());

			ImageView img = (ImageView) layout.findViewById(R.id.fdrowimage);

			img.setImageDrawable(FileLister.getInstance().getResources().getDrawable(R.drawable.img_local_video_icon));
			img.setImageDrawable(FileLister.getInstance().getResources()
					.getDrawable((Integer) mLists.get(position).get(ITEM_IMAGE)));

			return layout;
		}
	}
 
	public interface FileCutToCallback {
		public void onAction(FeLogicFile logicFile, int guide);
	}
 
	/**
	 * A null folder yields false. Type 1 is the value NewFileDlg passes when it creates a folder.
	 */
	private boolean create(FeLogicFile fl, String name) {
		return fl != null && fl.create(name, 1);
	}

	public void createNewFolder() {

		// An empty name does nothing and shows no message.
		if (mFileName.getText().length() > 0) {
			boolean res = create(FeLogicFileFactory.getFeLogicFile(currentPath), mFileName.getText().toString());
			if (res) {
				Toast.makeText(FileDialog.this, getString(R.string.operate_ok), Toast.LENGTH_SHORT).show();
				// After success, the listing reloads at selectedFile's path and scrolls to the row
				// saved for that path, if any.
				if (selectedFile != null) {
					getDirImpl(selectedFile.getPath());
				}
				Integer position = selectedFile == null ? null : lastPositions.get(selectedFile.getPath());
				if (position != null) {
					listView.setSelection(position);
				}
			} else {
				Toast.makeText(FileDialog.this, getString(R.string.operate_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void createNewFloderDialog() {
		// The new EditText is kept in mFileName, which createNewFolder reads when the dialog's OK
		// button is pressed.
		View view = LayoutInflater.from(FileDialog.this).inflate(R.layout.create_new_folder, null);
		mFileName = (EditText) view.findViewById(R.id.fdEditTextFile);

		final AlertDialog.Builder createNewFolderBuild = new AlertDialog.Builder(this);
		createNewFolderBuild.setTitle(R.string.default_new_folder_name);
		createNewFolderBuild.setView(view);
		createNewFolderBuild.setNegativeButton(R.string.cancel, null);
		createNewFolderBuild.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				createNewFolder();
			}
		});

		createNewFolderDialog = createNewFolderBuild.create();
		// Runs however the nested dialog closes, whether by OK, Cancel or back, and brings the
		// picker back.
		createNewFolderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				alertDialog.show();
			}
		});

		createNewFolderDialog.show();

	}
}
