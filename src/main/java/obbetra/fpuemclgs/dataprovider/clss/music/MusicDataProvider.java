/*
 * Lists the device's audio files from the media store as logical files for a music category page,
 * and caches that list in the lister's shared document data so later visits can reuse it. gotoDir
 * fills the files list, either from that cache or by querying the external audio content URI. The
 * click, path, paste and selection methods then index into that same list by position, so they
 * depend on gotoDir having run first. Choosing a comparator also sets the static curShowNameType,
 * which decides the label shown for each row here and in the view provider. The inner
 * LogicMusicFile wraps a java.io.File together with its media-store metadata.
 */
package obbetra.fpuemclgs.dataprovider.clss.music;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.widget.CheckedTextView;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.FakeDirLogicFile;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.base.PasteboardDataProvider;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.pagertab.client.search.DefaultSearchClient;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.toolbar.FileOperateToolbarClient;
import obbetra.fpuemclgs.util.DirTreeHelper;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

public class MusicDataProvider extends LegacyDataProviderBase implements PasteboardDataProvider,FeLogicFileDataProvider {

	/**
	 * Null until gotoDir runs; every position-based accessor indexes into this list, and after
	 * sortResultIfNeeded the positions follow the sorted order.
	 */
	private List<FeLogicFile> files;
	public static final Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Projection passed to the media-store query; the loop in getDataFromDbThenAdd reads DATA,
	 * DISPLAY_NAME, TITLE, ARTIST and ALBUM by column name.
	 */
	private String[] columns = { MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.MIME_TYPE };

	public MusicDataProvider(LegacyPageData<?> pageData, DataViewProvider musicDataViewProvider) {
		super(pageData, (LegacyDataViewProviderBase) musicDataViewProvider);
		init();
	}

	/**
	 * Runs once from the constructor and hooks search and toolbar handling to this provider.
	 */
	private void init() {
		setSearchClient(new DefaultSearchClient(getLister(),this));
		setToolbarClient(new FileOperateToolbarClient(this, false));
	}


	public static final String ACTION_VIEW_ALL_MUSiC = "obbetra.filexpert.action.view_all_musics";

	
	/**
	 * The path and mode arguments are ignored; the result is the number of music files, which is
	 * also stored in settings. The list comes from a fresh query when there is no shared document
	 * data or slot 3 is unavailable; otherwise it comes from that cached slot, and a query is
	 * still run if the slot holds null.
	 */
	@Override
	public int gotoDir(String fullpath,DIR_ENTER_MODE mode) {
		if (getLister().myDocData==null||!getLister().myDocData.isDataAvailable(3)) {
			if (getLister().myDocData==null) {
				getLister().initMyDocData();
			}
			// A new list must be in place before the query, because getDataFromDbThenAdd appends
			// to files and then caches that same list.
			files=new ArrayList<FeLogicFile>();
			getDataFromDbThenAdd();

		}else {
			files=getLister().myDocData.getData(3);
			if (files==null) {
				files=new ArrayList<FeLogicFile>();
				getDataFromDbThenAdd();
			}
		}
		if(files==null)return -1;
		FileExpertSettings mSetting = FeApp.getSettings();
		mSetting.setMicCount(files.size());
		return files.size();
	}

	/**
	 * If external storage is not mounted, it returns early and leaves files empty without touching
	 * the cache, so gotoDir reports 0. Otherwise it stores the list in document data slot 3 under
	 * this tab's id, so the next gotoDir can reuse it.
	 */
	private void getDataFromDbThenAdd() {
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		Cursor c = FeUtil.getManagedCursorUsingLoader(getLister(),URI, columns, null, null, null);
		// The loop is driven by the row count and advances with moveToNext; an empty cursor has a
		// count of 0, so the body never runs.
		c.moveToFirst();
		int rowCount = c.getCount();
		for (int i = 0; i < rowCount; i++) {
			File file = new File(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
			String songfilename = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
			String songname = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
			String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			LogicMusicFile musicFile = new LogicMusicFile(file,songfilename,songname,artist,albumName);
			// exists() checks the DATA path on disk, so media-store rows whose file is gone are
			// dropped from the list.
			if(musicFile!=null&&musicFile.exists())
				files.add(musicFile);
			
			c.moveToNext();
		}
		c.close();	
		getLister().myDocData.setData(3, files, mPageData.getTabId());

	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return true;
	}

	/**
	 * Sorts files in place. Order mode 1 wraps the comparator so the order is reversed.
	 */
	@Override
	public void sortResultIfNeeded() {
		Comparator<FeLogicFile> comparator = getFeLogicFileComparator();
		if (comparator != null) {
			// The JDK sort reads this property to use legacy merge sort instead of TimSort;
			// setting it changes the whole process, not just this call.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			if(getOrderMode()==1){
				Collections.sort(files, new ReverseComparator(comparator));
			}else{
				Collections.sort(files, comparator);
			}
		}
	}

	/**
	 * Every branch updates curShowNameType, either directly or through the SongComparator
	 * constructor, so choosing a comparator also changes how rows are labelled. Any sort mode not
	 * listed falls back to sorting by file name.
	 */
	@Override
	public Comparator<FeLogicFile> getFeLogicFileComparator() {
		int smode = getSortMode();

		Comparator<FeLogicFile> comparator = null;

		if (smode == R.string.sort_by_song || smode == R.string.sort_by_songer || smode == R.string.sort_by_album
				|| smode == R.string.sort_by_name) {
			comparator = new SongComparator(smode);
		} else if (smode == R.string.sort_by_last_modify) {
			curShowNameType = R.string.sort_by_last_modify;
			comparator = new FeLogicFileLastModifiedComparator();
		} else if (smode == R.string.sort_by_size) {
			curShowNameType = R.string.sort_by_size;
			comparator = new MusicFileSizeComparator();
		} else
			comparator = new SongComparator(R.string.sort_by_name);

		return comparator;

	}

	/**
	 * Sorts by timestamp, oldest first; for example, 1000 against 2000 gives -1. If either side is
	 * null the result is -1.
	 */
	private class FeLogicFileLastModifiedComparator implements Comparator<FeLogicFile> {

		@Override
		public int compare(FeLogicFile lhs, FeLogicFile rhs) {
			int result = -1;
			if (lhs != null && rhs != null) {
				long d0 = lhs.lastModified();
				long d1 = rhs.lastModified();

				Date date0 = new Date(d0);
				Date date1 = new Date(d1);
				return date0.compareTo(date1);
			}
			return result;
		}

	}

	/**
	 * Sorts by byte length, smallest first; for example, 500 against 200 gives 1, so the larger
	 * file goes later.
	 */
	protected class MusicFileSizeComparator implements Comparator<FeLogicFile> {

		@Override
		public int compare(FeLogicFile lhs, FeLogicFile rhs) {

			long d0 = lhs.length();
			long d1 = rhs.length();

			return d0 == d1 ? 0 : (d0 > d1 ? 1 : -1);

		}

	}

	/**
	 * Compares the text field picked by idType without regard to case; for example, "beta" against
	 * "Alpha" becomes "beta" against "alpha", which is positive, so "Alpha" comes first.
	 */
	public class SongComparator implements Comparator<FeLogicFile> {

		private int idType;

		public SongComparator(int id) {
			super();
			this.idType = id;
			// Constructing a comparator changes the static display mode shared by all instances.
			curShowNameType = id;
		}

		@Override
		public int compare(FeLogicFile lhs, FeLogicFile rhs) {
			LogicMusicFile lhs_s = null;
			LogicMusicFile rhs_s = null;
			if (lhs instanceof LogicMusicFile) {
				lhs_s = (LogicMusicFile) lhs;
				rhs_s = (LogicMusicFile) rhs;
			}
			String lname = "";
			String rname = "";
			try {
				if (idType == R.string.sort_by_song) {
					lname = lhs_s.getSongname();
					rname = rhs_s.getSongname();
				} else if (idType == R.string.sort_by_songer) {
					lname = lhs_s.getArtist();
					rname = rhs_s.getArtist();
				} else if (idType == R.string.sort_by_album) {
					lname = lhs_s.getAlbumName();
					rname = rhs_s.getAlbumName();
				} else if (idType == R.string.sort_by_name) {
					lname = lhs_s.getName();
					rname = rhs_s.getName();

				}

			} catch (Exception e) {
				// If reading the chosen field throws, the comparison falls back to the file names.
				lname = lhs_s.getName();
				rname = rhs_s.getName();
			}
			// If either value is null, the two entries count as equal.
			if (lname == null || rname == null)
				return 0;
			if (lname.equals(rhs_s))
				return 0;
			return lname.toLowerCase().compareTo(rname.toLowerCase());

		}

	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_MUSIC_MODE;
	}

	/**
	 * Returns file names in list order, or an empty list when files is null.
	 */
	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		if(files!=null){
			for(int i=0;i<files.size();i++){
				names.add(files.get(i).getName());
			}
			return names;
		}
		return names;
	}

	/**
	 * The label depends on curShowNameType: the song title for sort_by_song, the display name for
	 * sort_by_name, and the file name otherwise. An empty list or any exception, such as a bad
	 * position, gives an empty string.
	 */
	@Override
	public String getName(int pos) {
		String name="";
		try{	
		if (files.size()>0) {
			LogicMusicFile lmf=(LogicMusicFile) files.get(pos);
			if (curShowNameType==R.string.sort_by_song) {
					return lmf.getSongname();
			}else if(curShowNameType==R.string.sort_by_name){
				return lmf.getSongfilename();
				
			}
			if (files.size()>0) {
				return files.get(pos).getName();
			}
		}
		}catch(Exception e){
		}
		return name;
	}
	
	/**
	 * Static, so every instance and MusicDataViewProvider share it. It stays -1 until a comparator
	 * is chosen, and until then getName falls through to file names.
	 */
	public static int curShowNameType=-1;

	/**
	 * A long click only ever selects: an item that is already checked stays checked. List mode 1
	 * uses a different checkbox id. Returning true consumes the event.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		CheckedTextView ctv_select_btn;
		if(getListMode() == 1)
			ctv_select_btn = (CheckedTextView) view.findViewById(R.id.ctv_sel);
		else
			ctv_select_btn = (CheckedTextView) view.findViewById(R.id.ctv_select);
		
		
		if(!ctv_select_btn.isChecked()){
			
			this.setChecked(pos, true);
			ctv_select_btn.toggle();
		}
			
		return true;
	}

	/**
	 * In file-picker mode the file is handed back and the screen finishes. Otherwise the path is
	 * opened through a local logical file, not through the LogicMusicFile entry.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		String path=getPath(pos);
		FeLogicFile file = files.get(pos);
		if(getLister().isFilePickerMode()){
				getLister().sendContentBack(new File(file.getPath()));
				getLister().finish();
		}else
		FileOperator.perform_file_operation(LocalNormalFileDataProvider.getLocalFeLogicFileInstance(path), getLister());
	}

	@Override
	public void onSettingsChanged() {
		super.onSettingsChanged();
	}

	/**
	 * Returns an empty string when files is null or the position is past the end.
	 */
	@Override
	public String getPath(int pos) {
		if (files!=null&&pos<files.size()) {
			return files.get(pos).getPath();
		}
		return "";
	}

	/**
	 * Returns null for a position past the end or a null path; the view provider treats null as an
	 * empty row.
	 */
	public File getFile(int pos) throws FileNotFoundException {
		File file=null;
		if (files!=null&&pos<files.size()) {
			String musicpath=files.get(pos).getPath();
		
			if (musicpath!=null) {
				file=new File(musicpath);
			}
		}
		return file;
	}


	/**
	 * Maps each selected position through getWritableLogicFile, so a position past the end adds
	 * null to the set.
	 */
	@Override
	public Set<Object> getSelectedDataSnapshot() {
		Set<Integer> pos = getMulResult();
		Set<Object> files = new HashSet<Object>();
		for (Integer p : pos) {
			files.add(getWritableLogicFile(p.intValue()));
		}
		return files;
	}

	@Override
	public Object getSinglePasteDataCopy(int pos) {
		return files.size()>0? files.get(pos):null;
	}

	@Override
	public String getReadablePath() {
		return null;
	}

	/**
	 * Linear search for an exact path match; returns null when nothing matches.
	 */
	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		for (FeLogicFile file : files) {
			if(file.getPath().equals(path))
				return file;
		}
		return null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(int pos) {
		return files.size()>0&&files.size()>pos ?  files.get(pos) : null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(Object f) {
		return (FeLogicFile) f;
	}

	/**
	 * The current folder is a synthetic directory named "MUSIC" that holds the whole list.
	 */
	@Override
	public FeLogicFile getCurrentPathLogicFile() {
		return new FakeDirLogicFile(files, "MUSIC");  
	}

	/**
	 * File operations go straight to the wrapped File; the metadata is fixed when the object is
	 * built and is not re-read from the media store.
	 */
	private class LogicMusicFile implements FeLogicFile {
		private final File file;
		private String songfilename;
		private String songname;
		private String artist;
		private String albumName;

		protected LogicMusicFile(File f, String songfilename, String songname, String artist, String albumName) {
			this.file = f;
			this.songfilename = songfilename;
			this.songname = songname;
			this.artist = artist;
			this.albumName = albumName;
		}

		public String getAlbumName() {
			return albumName;
		}

		public String getSongfilename() {
			return songfilename;
		}

		public String getSongname() {
			return songname;
		}

		public String getArtist() {
			return artist;
		}

		/**
		 * Returns null instead of throwing when the file cannot be opened, so callers must check
		 * the result.
		 */
		@Override
		public InputStream getInputStream() {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
			}
			return fis;
		}

		/**
		 * Opening truncates an existing file; returns null if it cannot be opened.
		 */
		@Override
		public OutputStream getOutputStream() {

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
			}
			return out;
		}

		@Override
		public boolean delete() {
			return file.delete();
		}

		@Override
		public boolean mkdir() {
			return file.mkdir();
		}

		@Override
		public boolean renameTo(String newPath) {
			File dst = new File(newPath);
			return file.renameTo(dst);
		}

		/**
		 * Creating files is not supported here and always reports failure.
		 */
		@Override
		public boolean create(String filename, int mode) {
			return false;
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public FeLogicFile[] listFiles() {
			return null;
		}

		@Override
		public String getName() {
			return file.getName();
		}

		@Override
		public String getHumanReadablePath() {
			return file.getPath();
		}

		@Override
		public boolean exists() {
			return file.exists();
		}

		/**
		 * Avoids a double slash at the root: parent "/" with "a.mp3" gives "/a.mp3", and parent
		 * "/music" gives "/music/a.mp3". Title and display name are set to the file name, and
		 * artist and album to "<unknown>".
		 */
		@Override
		public FeLogicFile getFile(FeLogicFile parent, String filename) {
			return parent.getPath().equals("/")?new LogicMusicFile(new File("/"+filename),filename,filename, "<unknown>","<unknown>"):new LogicMusicFile(new File(parent.getPath()+"/"+filename),filename,filename, "<unknown>","<unknown>");
		}

		@Override
		public FeDataProvider getAttachedDataProvider() {
			return MusicDataProvider.this;
		}

		@Override
		public long getSize() {
			return file.length();
		}

		@Override
		public long lastModified() {
			return file.lastModified();
		}

		@Override
		public long length() {
			return file.length();
		}

		@Override
		public String getPath() {
			return file.getPath();
		}

		@Override
		public boolean isSupported() {
			return file!=null;
		}

		/**
		 * The parent path comes from DirTreeHelper, and the parent's artist and album are empty
		 * strings.
		 */
		@Override
		public FeLogicFile getParentLogicFile() {
			File parent = new File(DirTreeHelper.getPreviousDir(file.getPath()));
			return new LogicMusicFile(parent, parent.getName(), parent.getName(), "", "");
		}

		@Override
		public boolean isSupportFolderDelete() {
			return false;
		}

	}
	
	/**
	 * Casts the entry to LogicMusicFile, so a bad position or another entry type throws.
	 */
	public String getArtist(int pos){
		
		return ((LogicMusicFile)files.get(pos)).getArtist();
	}
	public String getAlbum(int pos){
		return ((LogicMusicFile)files.get(pos)).getAlbumName();


	}
	

}
