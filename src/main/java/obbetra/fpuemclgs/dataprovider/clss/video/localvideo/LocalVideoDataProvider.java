/*
 * Presents the device's video files as one flat list that can be sorted, searched, selected,
 * copied and opened. gotoDir fills the files list from one of three sources: search results
 * filtered by video extension, the list cached in myDocData under slot 2, or a MediaStore query
 * over external video. Every other method reads that same list by position, so they expect gotoDir
 * to have run first. Selection, paste and toolbar support all work on the FeLogicFile objects the
 * list holds.
 */
package obbetra.fpuemclgs.dataprovider.clss.video.localvideo;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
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
import obbetra.fpuemclgs.search_engine.SearchEngineFactory;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.toolbar.FileOperateToolbarClient;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

public class LocalVideoDataProvider extends LegacyDataProviderBase implements PasteboardDataProvider,FeLogicFileDataProvider {
	private static final Uri URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private String[] columns = { MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, };
	/**
	 * Null until gotoDir runs; the position-based methods below index into this list.
	 */
	private List<FeLogicFile> files;

	public LocalVideoDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
		init();
	}

	private void init() {
		setSearchClient(new DefaultSearchClient(getLister(),this));
		setToolbarClient(new FileOperateToolbarClient(this, false));
	}
    
	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// When SQL retrieval is on, the myDocData cache is neither read nor updated.
		if (SearchEngineFactory.isSQLRetrieval()) {
			files = SDCardScanner.getSearchResultForType(
					FileOperator.video_extend_name, this);
		} else {
			if (getLister().myDocData != null
					&& getLister().myDocData.isDataAvailable(2)) {
				files = getLister().myDocData.getData(2);
				// A slot reported as available but holding null is refilled from MediaStore.
				if(files == null) {
					files = new ArrayList<FeLogicFile>();
					getDataFromDbThenAdd();
				}
			} else {
				
				// myDocData must exist before getDataFromDbThenAdd runs, because that method
				// stores its result there.
				if(getLister().myDocData == null)
					getLister().initMyDocData();
				
				files = new ArrayList<FeLogicFile>();
				getDataFromDbThenAdd();
			}
		}
		// -1 comes back only when the search branch returns null; otherwise the count is also
		// saved in settings, so 12 videos found stores 12.
		if (files == null) {
			return -1;
		} else {
			FileExpertSettings mSetting = FeApp.getSettings();
			mSetting.setVideoCount(files.size());
			return files.size();
		}
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode,
			boolean callFromPullToRefresh) {
		 // A pull-to-refresh rebuilds the scan index first, so the search branch of gotoDir sees
		 // the current files.
		 if (callFromPullToRefresh) {
	         SDCardScanner.refreshIndex();
	        }
		 return gotoDir(path, mode);
	}
	
	private void getDataFromDbThenAdd(){
		// If external storage is not mounted, nothing is added or cached and files stays the empty
		// list the caller created.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	Cursor videoCursor = FeUtil.getManagedCursorUsingLoader(getLister(), URI,
    				columns, null, null, null);
    		videoCursor.moveToFirst();
    		FeLogicFile ffFeLogicFile = null;
    		// Checking the count after moveToFirst avoids reading an empty cursor; paths whose
    		// file no longer exists are skipped, so the list can be shorter than the MediaStore
    		// row count.
    		if (videoCursor.getCount() > 0) {
    			do 
    			{
    				ffFeLogicFile = FeLogicFileFactory.getFeLogicFile(videoCursor.getString(videoCursor
    						.getColumnIndex(MediaStore.Video.Media.DATA)));
    				if(ffFeLogicFile != null && ffFeLogicFile.exists())
    					files.add(ffFeLogicFile);
    				
    			}while (videoCursor.moveToNext());
                
    		}
    		videoCursor.close();
    		// Caches the list under slot 2 with this tab's id so later gotoDir calls can reuse it
    		// instead of querying again.
    		getLister().myDocData.setData(2, files, mPageData.getTabId());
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
			// Order mode 1 sorts in reverse by wrapping the comparator; when there is no
			// comparator, the current order is left as is.
			if (getOrderMode() == 1) {
				Collections.sort(files, new ReverseComparator(comparator));
			} else {
				Collections.sort(files, comparator);
			}

		}
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_VIDEO_LOCAL;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> videoNames = new ArrayList<String>();
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				videoNames.add(
					files.get(i).getName()
						);
			}
		} else {
			return videoNames;
		}
		return videoNames;
	}

	@Override
	public String getName(int position) {
		try {
			if (files.size() > 0) {
				return files.get(position).getName();
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		CheckedTextView ctv_select_btn;
		// List mode 1 uses a layout whose checkbox has a different id, so the lookup must match
		// the layout in use.
		if(getListMode() == 1){
			ctv_select_btn = (CheckedTextView) v.findViewById(R.id.ctv_sel);
		}else{
			ctv_select_btn = (CheckedTextView) v.findViewById(R.id.ctv_select);
		}
		// A long press only selects and never unselects, and returning true consumes the event so
		// no click follows it.
		if (!ctv_select_btn.isChecked()) {
			setChecked(position, true);
			ctv_select_btn.toggle();
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		FeLogicFile f = files.get(position);
		// In picker mode the tapped file is handed back to the caller and the screen closes;
		// otherwise the file goes through the usual file operation.
		if(getLister().isFilePickerMode()){
			getLister().sendContentBack(new File(f.getPath()));
			getLister().finish();
		}else{
			FileOperator.perform_file_operation(getWritableLogicFile(position), getLister());
		}
	}

	@Override
	public void onSettingsChanged() {
		super.onSettingsChanged();
	}

	@Override
	public Set<Object> getSelectedDataSnapshot() {
		// Maps each selected index to its FeLogicFile; an index past the end of the list adds null
		// to the set.
		Set<Integer> sets = getMulResult();
		Set<Object> results = new HashSet<Object>();
		for (Integer i : sets) {
			results.add(getWritableLogicFile(i.intValue()));
		}
		return results;
	}

	@Override
	public Object getSinglePasteDataCopy(int position) {
		return files.size() > 0 ? files.get(position) : null;
	}

	@Override
	public String getPath(int position) {
		// An out-of-range position gives an empty path instead of throwing.
		if (files != null && position < files.size())
			return files.get(position).getPath();
		else
			return "";
	}

	public File getFile(int position) throws FileNotFoundException {
		File file = null;
		if (files != null && position < files.size()) {
			String videoPath = files.get(position).getPath();
			if (videoPath != null) {
				file = new File(videoPath);
			}
		}
		return file;
	}

	@Override
	public String getReadablePath() {
		return null;
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String fullNamePath) {
		// Linear search by exact path string; returns null when no entry matches.
		for (FeLogicFile fe : files) {
			if (fe.getPath().equals(fullNamePath)) {
				return fe;
			}
		}
		return null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(int position) {
		return files.size() > 0 && files.size() > position ? files.get(position) : null ;
	}

	@Override
	public FeLogicFile getCurrentPathLogicFile() {
		// Wraps the whole list as a pseudo directory named VIDEO for operations that need a
		// current folder.
		return new FakeDirLogicFile(files,"VIDEO");
	}

	@Override
	public FeLogicFile getWritableLogicFile(Object snapshotData) {
		// Snapshot entries are the FeLogicFile objects themselves, so this is a plain cast.
		return (FeLogicFile) snapshotData;
	}
}
