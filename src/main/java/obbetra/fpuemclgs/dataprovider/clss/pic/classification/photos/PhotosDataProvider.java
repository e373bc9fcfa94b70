/*
 * Lists camera photos as FeLogicFile entries and feeds them to the list, search, toolbar and
 * pasteboard machinery. gotoDir fills the files field from one of three sources: the SQL search
 * index, the lister's cached document data in slot 0, or a fresh MediaStore query that also stores
 * its result in that cache. It then saves the count in settings, where the gallery view shows it.
 * Most accessors index files and several dereference it directly, so gotoDir must run first. A
 * click either returns the file to a picking caller or opens ImageGalleryActivity with every image
 * path and the clicked one's index.
 */
package obbetra.fpuemclgs.dataprovider.clss.pic.classification.photos;

import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.AdapterView;

import com.valvolio.java.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.widget.CheckedTextView;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.SDCardScanner;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFileFactory;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.FakeDirLogicFile;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.base.PasteboardDataProvider;
import obbetra.fpuemclgs.pagertab.client.search.DefaultSearchClient;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.pagertab.pagedata.picture.ImageGalleryActivity;
import obbetra.fpuemclgs.search_engine.SearchEngineFactory;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.toolbar.FileOperateToolbarClient;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

public class PhotosDataProvider extends LegacyDataProviderBase implements
		FeLogicFileDataProvider, PasteboardDataProvider {

	/**
	 * Four LIKE patterns joined with OR, bound in order to selectionArgs; a row matching several
	 * patterns is still returned once.
	 */
	private static final String selection = "_data like ? or _data like ? or _data like"
			+ " ? or _data like ?";
	private static final Uri URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final String selectionArgs[] = {
			"%/dcim/camera/%",
			"%/DCIM/100MEDIA/%",
			"%/DCIM/100ANDRO/%",
			"%/DCIM/%",
			};
	/**
	 * This is only the query order; sortResultIfNeeded may reorder the list afterwards.
	 */
	private static final String order = Media.DISPLAY_NAME + " asc";

	/**
	 * Null until gotoDir runs, and afterwards it may be the list held in the lister's document
	 * cache.
	 */
	private List<FeLogicFile> files;
	private String[] columns = { Media._ID, Media.DATA, Media.DISPLAY_NAME };

	public static final String ACTION_VIEW_ALL_PIC = "obbetra.filexpert.action.view_all_pics";

	public PhotosDataProvider(LegacyPageData<?> pageData,
			DataViewProvider photosDataViewProvider) {
		super(pageData, (LegacyDataViewProviderBase) photosDataViewProvider);
		init();
	}

	private void init() {
		setSearchClient(new DefaultSearchClient(getLister(), this));
		setToolbarClient(new FileOperateToolbarClient(this, false));
	}

	public String[] getAllPicsDir() {
		List<String> list = new ArrayList<>();
		for (FeLogicFile f : (files)) {
			if (FileOperator.isImageFile(f.getPath().replaceFirst("/+$", ""))) {
				list.add("file://" + f.getPath());
			}
		}
		return list.toArray(new String[0]);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// The search engine setting chooses the source; otherwise the lister's cache is tried
		// before MediaStore.
		if (SearchEngineFactory.isSQLRetrieval()) {
			files = SDCardScanner.getSearchResultForType(
					FileOperator.image_extend_name, this);
		} else {
			if (getLister().myDocData != null
					&& getLister().myDocData.isDataAvailable(0)) {
				files = getLister().myDocData.getData(0);
				// If the cache says it has data but returns null, the provider falls back to a
				// fresh query.
				if (files == null) {
					files = new ArrayList<>();
					getDataFromDbThenAdd();
				}
			} else {
				// The cache is created first so that getDataFromDbThenAdd can store its result
				// through setData.
				if (getLister().myDocData == null) {
					getLister().initMyDocData();
				}
				files = new ArrayList<>();
				getDataFromDbThenAdd();
			}
		}

		// A result of -1 can come only from the search branch, because both other branches always
		// leave a list.
		if (files == null) {
			return -1;
		} else {
			FileExpertSettings mSetting = FeApp.getSettings();
			// The count is saved so GalleryDataViewProvider can show it next to the all-photos
			// label.
			mSetting.setPic_class_photo_Count(files.size());
			return files.size();
		}
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode,
			boolean callFromPullToRefresh) {
		// Only a pull-to-refresh asks SDCardScanner to refresh before reloading; plain navigation
		// reuses what is already there.
		if (callFromPullToRefresh) {
			SDCardScanner.refreshIndex();
		}
		return gotoDir(path, mode);
	}

	private void getDataFromDbThenAdd() {
		Cursor pictureCursor;
		try {
			// With storage not mounted nothing is queried or cached, so files stays empty and
			// gotoDir reports 0.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				pictureCursor = FeUtil.getManagedCursorUsingLoader(getLister(),
						URI, columns, selection, selectionArgs, order);
				pictureCursor.moveToFirst();
				// An empty cursor skips the loop, so moveToFirst returning false does no harm
				// here.
				if (pictureCursor.getCount() > 0) {
					do {
						FeLogicFile ffFeLogicFile = FeLogicFileFactory
								.getFeLogicFile(pictureCursor.getString(pictureCursor
										.getColumnIndex(Media.DATA)));
						// Rows whose path gives no logic file, or whose file no longer exists, are
						// dropped, so the list can be shorter than the cursor.
						if (ffFeLogicFile != null && ffFeLogicFile.exists()) {
							files.add(ffFeLogicFile);
						}
					} while (pictureCursor.moveToNext());
				}
				pictureCursor.close();
				// The list is stored in cache slot 0 under this tab's id, and later gotoDir calls
				// read it instead of querying again.
				getLister().myDocData.setData(0, files, mPageData.getTabId());
			}
		} catch (StaleDataException e) {
			// On a stale cursor the entries added so far stay in files, and nothing is cached.
			L.wFrank(e);
		}
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return true;
	}

	@Override
	public void sortResultIfNeeded() {
		Comparator<FeLogicFile> comparator = getFeLogicFileComparator();
		if (comparator != null) {
			// Order mode 1 reverses the comparator; when there is no comparator, the query order
			// is kept.
			if (getOrderMode() == 1)
				Collections.sort(files, new ReverseComparator(comparator));
			else
				Collections.sort(files, comparator);
		}
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_IMAGE_PHOTOS;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> pictureNames = new ArrayList<String>();
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				pictureNames.add(files.get(i).getName());
			}
			return pictureNames;
		}

		return pictureNames;
	}

	@Override
	public String getName(int index) {
		String s = "";
		try {
			// Any failure, including a bad index or a files field that is still null, yields an
			// empty name.
			s = (files.size() > 0) ? files.get(index).getName() : "";
		} catch (Exception e) {
		}
		return s;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		CheckedTextView ctv_select_btn;
		// List mode 1 uses the ctv_sel check box id, and the other layout uses ctv_select.
		if (getListMode() == 1) {
			ctv_select_btn = (CheckedTextView) view.findViewById(R.id.ctv_sel);
		} else {
			ctv_select_btn = (CheckedTextView) view
					.findViewById(R.id.ctv_select);
		}
		// Select the item if it is not selected yet
		if (!ctv_select_btn.isChecked()) {
			setChecked(position, true);
			ctv_select_btn.toggle();
		}
		// The click is always consumed; a long click never clears an item that is already
		// selected.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		FeLogicFile file = files.get(position);
		// In picker mode the file goes back to the caller and the screen closes, without opening
		// the viewer.
		if (getLister().isFilePickerMode()) {
			getLister().sendContentBack(new File(file.getPath()));
			getLister().finish();
		} else {
			Intent i = new Intent(ACTION_VIEW_ALL_PIC);
			i.setClass(getLister(), ImageGalleryActivity.class);
			Bundle bdl = new Bundle();
			String[] pics = getAllPicsDir();
			bdl.putStringArray("com.nostra13.universalimageloader.IMAGES", pics);
			// the position among the image files only, which pics holds
			bdl.putInt("com.nostra13.universalimageloader.IMAGE_POSITION",
					Math.max(0, Arrays.asList(pics).indexOf("file://" + file.getPath())));
			i.putExtras(bdl);
			getLister().startActivity(i);
		}
	}

	@Override
	public void onSettingsChanged() {
		super.onSettingsChanged();
	}

	@Override
	public String getPath(int index) {
		// Returns "" both before loading and when the index is past the end, instead of throwing.
		return (files != null && index < files.size()) ? files.get(index)
				.getPath() : "";
	}

	public File getFile(int index) throws FileNotFoundException {
		File file;
		if (files != null && index < files.size()) {
			String picturePath = files.get(index).getPath();
			file = picturePath != null ? new File(picturePath) : null;
		} else {
			file = null;
		}
		return file;
	}

	@Override
	public String getReadablePath() {
		// A null path here leaves the title to PhotosDataViewProvider.getReadablePath.
		return null;
	}

	@Override
	public Set<Object> getSelectedDataSnapshot() {
		Set<Integer> sets = getMulResult();
		Set<Object> results = new HashSet<>();
		for (Integer i : sets) {
			// Selected indices past the end map to null, and the HashSet keeps at most one null.
			results.add(getWritableLogicFile(i.intValue()));
		}
		return results;
	}

	@Override
	public Object getSinglePasteDataCopy(int index) {
		return files.size() > 0 ? files.get(index) : null;
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		// A linear scan on the exact path string; it returns null when no entry matches.
		for (FeLogicFile fe : files) {
			if (fe.getPath().equals(path))
				return fe;
		}
		return null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(int index) {
		return files.size() > 0 && files.size() > index ? files.get(index)
				: null;
	}

	@Override
	public FeLogicFile getCurrentPathLogicFile() {
		// The whole current list is passed with the label "PICS" to stand for the folder being
		// shown.
		return new FakeDirLogicFile(files, "PICS");
	}

	@Override
	public FeLogicFile getWritableLogicFile(Object obj) {
		// A plain cast, so any object that is not an FeLogicFile throws ClassCastException.
		return (FeLogicFile) obj;
	}

}
