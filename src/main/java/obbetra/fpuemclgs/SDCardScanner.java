package obbetra.fpuemclgs;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.clss.ClassDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.apk.ApkDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.compress.CompressedPackageDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.doc.DocDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.ebook.EbookDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.music.MusicDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.photos.PhotosDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.pictures.PicturesDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.video.localvideo.LocalVideoDataProvider;
import obbetra.fpuemclgs.search_engine.SearchEngine;
import obbetra.fpuemclgs.search_engine.SearchEngineFactory;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

public class SDCardScanner {

	private static Thread scanner;
	private static AtomicBoolean finished = null;
	private static SearchEngine serchEngine = null;
	private static List<FeLogicFile> apkList = null;
	private static List<FeLogicFile> ebookList = null;
	private static List<FeLogicFile> docList = null;
	private static List<FeLogicFile> zipList = null;
	private static List<FeLogicFile> photosList = null;
	private static List<FeLogicFile> picList = null;
	private static List<FeLogicFile> videoList = null;
	private static FileExpertSettings setting = null;

	public static Thread getScannerThread() {
		return scanner;
	}

	/**
	 * Start with the sd card root, then the extended sd card and the external usb disks.
	 * 
	 * @return List<File>
	 */
	private static List<File> generateAllScanTargets() {
		List<File> targets = new ArrayList<File>();

		// Begin with SDCard
		File sdCardFile = Environment.getExternalStorageDirectory();
		// Only paths that exist are added, so the list may be empty. The order here is the order
		// in which roots are indexed.
		if (sdCardFile.exists()) {
			targets.add(sdCardFile);
		}
		// Extended SDCard
		String exSdcardPath = ClassDataProvider.getExternalSdCardPath();
		if (exSdcardPath != null) {
			File exSdCard = new File(exSdcardPath);
			if (exSdCard.exists()) {
				targets.add(exSdCard);
			}
		}
		//  exUsbDisk1
		String exUsbDisk1Path = ClassDataProvider.getExternalUsbDiskPath(1);
		if (exUsbDisk1Path != null) {
			File exUsbDisk1 = new File(exUsbDisk1Path);
			if (exUsbDisk1.exists()) {
				targets.add(exUsbDisk1);
			}
		}
		//  exUsbDisk2
		String exUsbDisk2Path = ClassDataProvider.getExternalUsbDiskPath(2);
		if (exUsbDisk2Path != null) {
			File exUsbDisk2 = new File(exUsbDisk2Path);
			if (exUsbDisk2.exists()) {
				targets.add(exUsbDisk2);
			}
		}
		//  exUsbDisk3
		String exUsbDisk3Path = ClassDataProvider.getExternalUsbDiskPath(3);
		if (exUsbDisk3Path != null) {
			File exUsbDisk3 = new File(exUsbDisk3Path);
			if (exUsbDisk3.exists()) {
				targets.add(exUsbDisk3);
			}
		}
		return targets;
	}
	


	/**
	 * start scan.
	 * 
	 * @param context 
	 * @return void
	 */
	public static void startScan(Context context, FileExpertSettings mSettings) {
		if (finished == null) {
			finished = new AtomicBoolean(false);
		} else {
			finished.set(false);
		}
		// the counts go to the settings given (a settings object of an earlier app start may be
		// bound to another store)
		setting = mSettings;
		
		
		
		scanner = new Thread() {
			@Override
			public void run() {

				try {
					boolean isLeftMem=checkMeminfo();
					// When /proc/meminfo cannot be read, checkMeminfo returns true, so the engine
					// from the settings is used. A readable file without MemTotal yields 0, which
					// selects engine type 2.
					if(isLeftMem){
						
						int type = mSettings.getRetrievalSetting();
						serchEngine = SearchEngineFactory.getEngineInstance(type);
						
					}else{
						serchEngine = SearchEngineFactory.getEngineInstance(SearchEngineFactory.retrieval_general);

					}
					serchEngine.onstart();
					List<File> targets = generateAllScanTargets();
					for (File rootFile : targets) {

						// Roots are indexed one after another in the order generateAllScanTargets
						// returns them.
						serchEngine.indexFiles(rootFile);
					}

					// Set before the per-type counting thread starts, so getSearchResultForType
					// stops waiting while the counting thread is still filling the cached lists.
					finished.set(true);
					startThreadSearchTypeSizeAndCount();

				} catch (Throwable e) {

					// Any Throwable, including errors, leads to one retry with engine type 2. That
					// type is also saved in the settings, so later scans start with it.
					try {
						
						mSettings.setRetrievalSetting(SearchEngineFactory.retrieval_general);
						serchEngine = SearchEngineFactory.getEngineInstance(SearchEngineFactory.retrieval_general);
						serchEngine.onstart();
						List<File> targets = generateAllScanTargets();
						for (File rootFile : targets) {
							serchEngine.indexFiles(rootFile);
						}
						
						finished.set(true);
						startThreadSearchTypeSizeAndCount();
						

					} catch (Exception e1) {
						// the waiting searches go on without the index
						finished.set(true);
					}
				}

			}
		};
		// A daemon thread, so an unfinished scan does not keep the process alive.
		scanner.setDaemon(true);
		scanner.start();
	}
	


	
	 /**
	  * Whether the total memory exceeds 256 MiB (262144 kB); true if it cannot be read.
	  */
	 private static boolean checkMeminfo(){
	       boolean out;
	      
	        try
	        {
	          out = readTotalMeminfo() > 262144L * 1024;
	        }
	        catch (Exception e)
	        {
	          out = true;
	        }
	       
	        return out;
	      }

	  /**
	   * Reads MemTotal from /proc/meminfo, in bytes.
	   */
	  private static long readTotalMeminfo()
	    throws Exception
	  {
	    long mTotalSize = 0L;
	    byte[]mBuffer = null;
	    try
	    {
	       mBuffer = new byte[1024];
	    }
	    catch (Exception e)
	    {
	      throw e;
	    }
	    FileInputStream is = new FileInputStream("/proc/meminfo");
	    // Only one read of at most 1024 bytes is made, so MemTotal is found only if it lies in
	    // that first chunk. If the file is empty, len is -1, the loop is skipped and 0 is
	    // returned.
	    int len = is.read(mBuffer);
	    is.close();
	    int BUFLEN = mBuffer.length;

	    
	    for (int i = 0; i < len; i++)
	    {
	      if (matchText(mBuffer, i, "MemTotal"))
	      {
	        i += "MemTotal".length();
	        mTotalSize = extractMemValue(mBuffer, i);
	        break;
	      }

	      // skip to the end of the current line
	      while ((i < BUFLEN) && (mBuffer[i] != '\n'))
	      {
	        i++;
	      }
	    }
	  
	    return mTotalSize;
	  }
		 
	  /**
	   * Parses the first number on the line from index, given in kB, and returns it in bytes.
	   */
	  private static long extractMemValue(byte[] buffer, int index)
	  {
	    while (index < buffer.length)
	    {
	      if (buffer[index] == '\n')
	        break;
	      if ((buffer[index] >= '0') && (buffer[index] <= '9'))
	      {
	        int j = index + 1;
	        for (; 
	          j < buffer.length; j++) {
	          if ((buffer[j] < '0') || (buffer[j] > '9'))
	            break;
	        }
	        // The hibyte argument is 0, so each byte becomes one char unchanged. For "MemTotal:
	        // 2048000 kB" the digits parse to 2048000, which gives 2048000 * 1024 = 2097152000
	        // bytes.
	        String digits = new String(buffer, 0, index, j - index);
	        return Integer.parseInt(digits) * 1024L;
	      }
	      index++;
	    }
	    // Reached when a newline or the end of the buffer comes before any digit.
	    return 0L;
	 
	  }


	  private static boolean matchText(byte[] buffer, int index, String text)
	  {
	    boolean out = false;
	    int N = text.length();
	    // At least one byte must follow the text, so a match that ends exactly at the end of the
	    // buffer is rejected.
	    if (index + N < buffer.length)
	    {
	      for (int i = 0; i < N; i++)
	        if (buffer[(index + i)] != text.charAt(i))
	          return out;
	      out = true;
	    }
	    return out;
	 
	  }

	/**
	 * Refresh the index.
	 * 
	 * @return void
	 */
	public static void refreshIndex() {
		
		if (setting==null) {
			setting = FeApp.getSettings();
		}
		
		// No re-index runs while the pull-to-refresh status is 1.
		if (setting.getPullToRefreshStatus()!=1) {
			
		
			try {
				if (finished == null) {
					finished = new AtomicBoolean(false);
				} else {
					finished.set(false);
				}
				if (serchEngine == null) {

					int type =FeApp.getSettings().getRetrievalSetting();
					serchEngine = SearchEngineFactory.getEngineInstance(type);
				} else {
					// A running search on the existing engine is stopped before re-indexing.
					// onstart is not called again. This whole refresh runs on the caller's thread.
					serchEngine.stopSearch();
				
				}

				List<File> targets = generateAllScanTargets();
				for (File rootFile : targets) {
					serchEngine.indexFiles(rootFile);
				}
				
				finished.set(true);
				startThreadSearchTypeSizeAndCount();

			} catch (Exception e) {

				e.printStackTrace();
				finished.set(true);
			}
		}
	}

	public static boolean isFinished() {
		// False before the first scan and during any scan or refresh.
		if (finished == null) {
			return false;
		} else {
			return finished.get();
		}
	}

	/**
	 * Wait for the search results.
	 * 
	 * @throws Exception
	 * @return void
	 */
	private static void waitFinish() throws Exception {
		if (finished != null) {
			// If no scan has ever started, finished is null and this returns at once. Otherwise it
			// polls every 100 ms.
			while (finished.get() == false) {
				Thread.sleep(100);
			}
		}
	}
	
	

	/**
	 * search.
	 * 
	 * @param keywords
	 * @param provider
	 * @return List<FeLogicFile>
	 */
	public static List<FeLogicFile> getSearchResultForType(String[] keywords, LegacyDataProviderBase provider) {
		List<FeLogicFile> out = null;
		try {

			waitFinish();
			out = getResultIfExit(provider);
		} catch (Exception e) {

			// This replaces the shared engine for every later caller. out stays null if the
			// keyword search also fails.
			serchEngine = SearchEngineFactory.getEngineInstance(SearchEngineFactory.retrieval_general);
			try {
				out = serchEngine.getSearchResult(keywords);
			} catch (Exception e1) {
				
			}

		}
	

		return out;
	}

	/**
	 * Starts a background thread that searches each file type and stores the counts and sizes in the settings.
	 * 
	 * @return void
	 */
	private static void startThreadSearchTypeSizeAndCount() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					// Each step writes its count and size to the settings. If one step throws, the
					// steps after it are skipped and their lists stay as they were.
					apkList = searchApk();
					zipList = searchZip();
					ebookList = searchEbook();
					docList = searchDoc();
					// Each searchImage call runs its own image query and rewrites the photo,
					// picture and total image counts.
					photosList = searchImage(0);
					picList = searchImage(1);
					videoList = searchVideo();
					searchMusic();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * 
	 *  Search apk
	 * 
	 * @throws Exception
	 * @return List<FeLogicFile>
	 */
	public static List<FeLogicFile> searchApk() throws Exception {
		List<FeLogicFile> apkList = serchEngine.getSearchResult(FileOperator.apk_extend_name);
		setting.setAppFileCount(apkList.size());
		setting.setAppFileSize(getFilesSize(apkList));
		return apkList;
	}

	/**
	 * Search for the zip file document
	 * 
	 * @throws Exception
	 * @return List<FeLogicFile>
	 */
	public static List<FeLogicFile> searchZip() throws Exception {
		List<FeLogicFile> zipList = serchEngine.getSearchResult(FileOperator.compressedFormats);
		setting.setZipFileCount(zipList.size());
		setting.setZipFileSize(getFilesSize(zipList));
		return zipList;
	}

	/**
	 * Search ebook file.
	 * 
	 * @throws Exception
	 * @return List<FeLogicFile>
	 */
	public static List<FeLogicFile> searchEbook() throws Exception {
		List<FeLogicFile> ebookList = serchEngine.getSearchResult(FileOperator.ebook_extend_name);
		setting.setEbookCount(ebookList.size());
		setting.setEbookSize(getFilesSize(ebookList));
		return ebookList;
	}

	/**
	 * Search doc file.
	 * 
	 * @throws Exception
	 * @return List<FeLogicFile>
	 */
	public static List<FeLogicFile> searchDoc() throws Exception {
		List<FeLogicFile> docList = serchEngine.getSearchResult(FileOperator.doc_extend_name);
		setting.setDocCount(docList.size());
		setting.setDocSize(getFilesSize(docList));
		return docList;
	}

	/**
	 *  Search image file.
	 * 
	 * @param type 0 for photos under dcim, 1 for other pictures
	 * @throws Exception
	 * @return List<FeLogicFile>
	 */
	public static List<FeLogicFile> searchImage(int type) throws Exception {
	
		List<FeLogicFile> out = null;
		List<FeLogicFile> images = serchEngine.getSearchResult(FileOperator.image_extend_name);
		String sdcardPath = Environment.getExternalStorageDirectory().getPath();

		List<FeLogicFile> photosList = new ArrayList<FeLogicFile>();
		List<FeLogicFile> picList = new ArrayList<FeLogicFile>();
		for (FeLogicFile file : images) {

			String path = file.getPath().toLowerCase();
			// Both the file path and the prefix are compared lowercased; the prefix ends at the
			// folder's separator, so /sdcard/dcim_old is not the camera folder.
			if (path.startsWith((sdcardPath + File.separator + "dcim" + File.separator).toLowerCase())) {
				photosList.add(file);
			} else {
				picList.add(file);
			}

		}
		setting.setPic_class_photo_Count(photosList.size());
		setting.setPic_class_picture_Count(picList.size());
		setting.setPicCount(images.size());
		setting.setPicSize(getFilesSize(images));

		// Any type other than 0 or 1 returns null, after the settings have been updated.
		switch (type) {
		case 0:
			out = photosList;
			break;

		case 1:
			out = picList;
			break;
		}

		return out;
		
	}

	/**
	 * Search video file.
	 * 
	 * @throws Exception
	 * @return List<FeLogicFile>
	 */
	public static List<FeLogicFile> searchVideo() throws Exception {
		List<FeLogicFile> videoList = serchEngine.getSearchResult(FileOperator.video_extend_name);
		setting.setVideoCount(videoList.size());
		setting.setVideoSize(getFilesSize(videoList));
		return videoList;
	}

	/**
	 * Search music file.
	 * 
	 * @return void
	 */
	private static void searchMusic() {
		List<File> list = new ArrayList<File>();
		long size = 0;
		String state = Environment.getExternalStorageState();
		// Music counts are updated only while external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Cursor music_cursor = FeUtil.getManagedCursorUsingLoader(FileLister.getInstance(), MusicDataProvider.URI, new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
			music_cursor.moveToFirst();
			int count = music_cursor.getCount();
			for (int i = 0; i < count; i++) {
				String url = music_cursor.getString(music_cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
				File file = new File(url);
				// Only entries whose file still exists are counted and summed.
				if (file != null && file.exists()) {
					list.add(file);
					size += file.length();
				}
				music_cursor.moveToNext();
			}
			music_cursor.close();
			setting.setMicCount(list.size());
			setting.setMicSize(size);
		}
	}
	

	
	
	/**
	 * Sum of the lengths of the files in the list.
	 * 
	 * @param list 
	 * @return long 
	 */
	private static long getFilesSize(List<FeLogicFile> list) {
		long out = 0;

		// An empty list gives 0.
		for (FeLogicFile file : list) {
			out += file.length();

		}

		return out;
	}

	/**
	 * Get the list of search results for the provider's type. A cached list is returned and cleared; otherwise the search runs again.
	 * 
	 * @throws Exception
	 * @return List<FeLogicFile> 
	 */
	private static List<FeLogicFile> getResultIfExit(LegacyDataProviderBase provider) throws Exception {
		// A cached list is handed out once and then cleared, so the next request for the same type
		// searches again. A provider that matches no type gets an empty list.
		List<FeLogicFile> out = new ArrayList<FeLogicFile>();
		if (provider instanceof ApkDataProvider) {
			if (apkList != null) {
				out = apkList;
				apkList = null;
			} else {
				out.addAll(searchApk());
			}

		}
		if (provider instanceof CompressedPackageDataProvider) {
			if (zipList != null) {
				out = zipList;
				zipList = null;
			} else {
				out.addAll(searchZip());

			}
		}
		if (provider instanceof DocDataProvider) {
			if (docList != null) {
				out = docList;
				docList = null;
			} else {
				out.addAll(searchDoc());

			}

		}
		if (provider instanceof EbookDataProvider) {
			if (ebookList != null) {
				out = ebookList;
				ebookList = null;
			} else {
				out.addAll(searchEbook());
			}

		}
		if (provider instanceof LocalVideoDataProvider) {
			if (videoList != null) {
				out = videoList;
				videoList = null;
			} else {
				out.addAll(searchVideo());

			}
		}
		if (provider instanceof PicturesDataProvider) {
			if (picList != null) {
				out = picList;
				picList = null;
			} else {
				out.addAll(searchImage(1));

			}

		}
		if (provider instanceof PhotosDataProvider) {
			
			if (photosList != null) {
				out = photosList;
				photosList = null;
			} else {
				out.addAll(searchImage(0));

			}
		}
		return out;
	}
	
	
	/**
	 * Get the search results under a base file for a keyword.
	 * 
	 * @param baseFile
	 * @param keyword
	 * @return List<FeLogicFile> 
	 */
	public static List<FeLogicFile> getSearchResultForType(FeLogicFile baseFile, String keyword) {

		List<FeLogicFile> out = null;
		try {
			out = serchEngine.getSearchResult(baseFile, keyword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	/**
	 * Stop search.
	 * 
	 * @return void
	 */

	public static void stop() {
		try {

			serchEngine.stopSearch();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	
}
