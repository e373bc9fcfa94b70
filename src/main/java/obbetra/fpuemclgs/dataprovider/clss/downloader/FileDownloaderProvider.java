package obbetra.fpuemclgs.dataprovider.clss.downloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.valvolio.downloader.DownloadMain;
import com.valvolio.downloader.DownloadThread;
import com.valvolio.downloader.Downloader;
import com.valvolio.downloader.DownloaderService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.FakeDirLogicFile;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.base.PasteboardDataProvider;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.dialog.FileDialog;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.toolbar.AbstractLegacyToolbarClient;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.ServerController;

/**
 * The download list (mode 77): the unfinished downloads (running, waiting, paused, failed) by the
 * time they were added, then the finished ones, newest first. Tapping a row pauses a running or
 * waiting download, resumes a paused or failed one, and opens a finished file. The toolbar starts,
 * pauses and deletes the selected downloads and moves finished files to a folder. The finished
 * files are the page's files for the clipboard.
 */
public class FileDownloaderProvider extends LegacyDataProviderBase implements
		PasteboardDataProvider, FeLogicFileDataProvider<Object> {

	/** Row states. */
	public static final int STATE_DOWNLOADING = 0;
	public static final int STATE_WAITING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_FAILED = 3;
	public static final int STATE_FINISHED = 4;

	/** How long a resume waits for the download service to come up (ms). */
	private static final long SERVICE_WAIT = 5000;
	private static final long SERVICE_POLL = 100;

	/** The instance of the service last seen stopped. */
	private static DownloaderService sStoppedService;

	private List<DownloadMain> mRows = new ArrayList<DownloadMain>();
	private int mUnfinishedCount;

	public FileDownloaderProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
		setToolbarClient(new DownloadToolbarClient(this));
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// Before the service has run the lists come straight from the database.
		if (DownloaderService.getUnFinishedMap() == null)
			DownloaderService.initData(getLister());
		List<DownloadMain> unfinished = values(DownloaderService.getUnFinishedMap());
		List<DownloadMain> finished = values(DownloaderService.getFinishedMap());
		Collections.sort(unfinished, new Comparator<DownloadMain>() {
			@Override
			public int compare(DownloadMain a, DownloadMain b) {
				return Long.valueOf(a.getDownloadedTime()).compareTo(b.getDownloadedTime());
			}
		});
		Collections.sort(finished, new Comparator<DownloadMain>() {
			@Override
			public int compare(DownloadMain a, DownloadMain b) {
				return Long.valueOf(b.getDownloadedTime()).compareTo(a.getDownloadedTime());
			}
		});
		List<DownloadMain> rows = new ArrayList<DownloadMain>(unfinished);
		rows.addAll(finished);
		mRows = rows;
		mUnfinishedCount = unfinished.size();
		return mRows.size();
	}

	private static List<DownloadMain> values(Map<String, DownloadMain> map) {
		return map == null ? new ArrayList<DownloadMain>() : new ArrayList<DownloadMain>(map
				.values());
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.FILE_DOWNLOADER;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (DownloadMain m : mRows)
			names.add(m.getFileName());
		return names;
	}

	@Override
	public String getName(int pos) {
		DownloadMain m = getRow(pos);
		return m == null ? "" : m.getFileName();
	}

	public DownloadMain getRow(int pos) {
		return pos >= 0 && pos < mRows.size() ? mRows.get(pos) : null;
	}

	/**
	 * The state the row shows: what runs now, else what the task row says.
	 */
	public int getState(int pos) {
		DownloadMain m = getRow(pos);
		if (m == null)
			return STATE_PAUSED;
		if (pos >= mUnfinishedCount || m.getIsFinished() == DownloadMain.FINISHED)
			return STATE_FINISHED;
		Downloader.DownloadProgressTask task = Downloader.getTask(m.getId());
		if (Downloader.isRunning(m.getId()) || task != null && task.getBackgroudTask().isStarted())
			return STATE_DOWNLOADING;
		if (task != null && m.getCurState() == DownloadMain.STATE_WAITING)
			return STATE_WAITING;
		return m.getCurState() == DownloadMain.STATE_FAILED ? STATE_FAILED : STATE_PAUSED;
	}

	/**
	 * The file of the row: the final file when finished, else the temporary one.
	 */
	public File getRowFile(int pos) {
		DownloadMain m = getRow(pos);
		if (m == null || m.getSaveAsPath() == null || m.getFileName() == null)
			return null;
		return new File(m.getSaveAsPath(), m.getFileName());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		switch (getState(pos)) {
		case STATE_DOWNLOADING:
		case STATE_WAITING:
			pause(pos);
			break;
		case STATE_PAUSED:
		case STATE_FAILED:
			resume(pos);
			break;
		default:
			FeLogicFile file = getWritableLogicFile(pos);
			if (file != null && file.exists())
				FileOperator.perform_file_operation(file, getLister());
			else
				FeUtil.showToast(getLister(), R.string.download_file_missing);
			break;
		}
		getLister().refresh();
	}

	/**
	 * Stops a running download (its progress stays) or takes a waiting one off the queue.
	 */
	public void pause(int pos) {
		DownloadMain m = getRow(pos);
		if (m != null && Downloader.getTask(m.getId()) != null)
			DownloaderService.stopBackgroudTask(true, m.getId(), m.getReasourceUrl());
	}

	/**
	 * Continues a paused or failed download from its saved ranges.
	 */
	public void resume(int pos) {
		final DownloadMain m = getRow(pos);
		if (m == null)
			return;
		runWhenServiceUp(new Runnable() {
			@Override
			public void run() {
				DownloaderService.restartBackgroudTask(m.getId(), m.getReasourceUrl());
				getLister().refresh();
			}
		});
	}

	/**
	 * Runs action once the download service is up, starting it first when it is not.
	 */
	private void runWhenServiceUp(final Runnable action) {
		if (!ServerController.isDownloadServerStarted()) {
			// The instance of a stopped service stays behind; wait for a new one. A start without
			// a URL adds no download, it only brings the service up (its onStart catches the
			// failure of the missing URL).
			sStoppedService = DownloaderService.getInstance();
			ServerController.startDownloadService(getLister(), null, null, 0, 0, null);
		}
		if (isServiceUp()) {
			action.run();
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			private long mWaited;

			@Override
			public void run() {
				if (isServiceUp())
					action.run();
				else if ((mWaited += SERVICE_POLL) < SERVICE_WAIT)
					handler.postDelayed(this, SERVICE_POLL);
			}
		}, SERVICE_POLL);
	}

	private static boolean isServiceUp() {
		DownloaderService service = DownloaderService.getInstance();
		return service != null && service != sStoppedService;
	}

	/**
	 * Removes the downloads from the list. Unfinished ones are stopped and their temporary files
	 * deleted; finished files stay where they are.
	 */
	public void delete(List<Integer> positions) {
		List<String> ids = new ArrayList<String>();
		for (Integer pos : positions) {
			DownloadMain m = getRow(pos);
			if (m == null)
				continue;
			ids.add(m.getId());
			if (getState(pos) == STATE_FINISHED) {
				if (DownloaderService.getFinishedMap() != null)
					DownloaderService.getFinishedMap().remove(m.getId());
				continue;
			}
			if (Downloader.getTask(m.getId()) != null)
				DownloaderService.stopBackgroudTask(true, m.getId(), m.getReasourceUrl());
			if (DownloaderService.getUnFinishedMap() != null)
				DownloaderService.getUnFinishedMap().remove(m.getId());
			Map<String, List<DownloadThread>> threads = DownloaderService.getThreadMap();
			if (threads != null)
				threads.remove(m.getId());
			File temp = getRowFile(pos);
			if (temp != null)
				temp.delete();
		}
		DownloaderService.removeMain(getLister(), ids);
		DownloaderService.removeThread(getLister(), ids);
	}

	/**
	 * Puts the selected finished files on the clipboard to be moved, and lets the user pick the
	 * folder; once moved they leave the list.
	 */
	public void moveFinished() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Integer pos : getMulResult()) {
			if (getState(pos) == STATE_FINISHED && getWritableLogicFile(pos) != null)
				ids.add(getRow(pos).getId());
		}
		if (ids.isEmpty()) {
			FeUtil.showToast(getLister(), R.string.download_move_none);
			return;
		}
		FileOperator.CopyCutProcess(this, true);
		Intent intent = new Intent(getLister(), FileDialog.class);
		intent.putExtra(FileDialog.IS_FILE_OPEN, true);
		intent.putExtra(FileDialog.START_PATH, FeUtil.getStartDir());
		intent.putStringArrayListExtra(FileDialog.DOWNLOAD_FILE_ID, ids);
		getLister().startActivity(intent);
	}

	// ---------------------------------------------------------------- finished files

	@Override
	public Set<Object> getSelectedDataSnapshot() {
		Set<Object> items = new HashSet<Object>();
		for (Integer pos : getMulResult()) {
			FeLogicFile file = getWritableLogicFile(pos.intValue());
			if (file != null)
				items.add(file);
		}
		return items;
	}

	@Override
	public Object getSinglePasteDataCopy(int pos) {
		return getWritableLogicFile(pos);
	}

	@Override
	public String getPath(int pos) {
		File file = getRowFile(pos);
		return file == null ? "" : file.getPath();
	}

	@Override
	public String getReadablePath() {
		return getViewProvider().getReadablePath();
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		return LocalNormalFileDataProvider.getLocalFeLogicFileInstance(path);
	}

	/**
	 * The finished file of the row; null for an unfinished download.
	 */
	@Override
	public FeLogicFile getWritableLogicFile(int pos) {
		if (getState(pos) != STATE_FINISHED)
			return null;
		File file = getRowFile(pos);
		return file == null ? null : LocalNormalFileDataProvider.getLocalFeLogicFileInstance(file
				.getPath());
	}

	@Override
	public FeLogicFile getWritableLogicFile(Object item) {
		return (FeLogicFile) item;
	}

	@Override
	public FeLogicFile getCurrentPathLogicFile() {
		List<FeLogicFile> files = new ArrayList<FeLogicFile>();
		for (int i = mUnfinishedCount; i < mRows.size(); i++) {
			FeLogicFile file = getWritableLogicFile(i);
			if (file != null)
				files.add(file);
		}
		return new FakeDirLogicFile(files, getViewProvider().getTabName());
	}

	/**
	 * Toolbar of the download list: start, pause, delete, move finished files, select all.
	 */
	public static class DownloadToolbarClient extends AbstractLegacyToolbarClient {

		public DownloadToolbarClient(FileDownloaderProvider provider) {
			super(provider, R.menu.toolbar_download);
		}

		@Override
		public void onItemClick(int id) {
			final FileDownloaderProvider provider = (FileDownloaderProvider) mProvider;
			final List<Integer> selected = new ArrayList<Integer>(provider.getMulResult());
			if (id == R.id.toolbar_file_selectall) {
				if (selected.size() == provider.getDataCount())
					provider.deselectAll();
				else
					provider.selectAll();
				provider.getLister().refresh();
				return;
			}
			if (id == R.id.toolbar_download_move) {
				provider.moveFinished();
			} else if (id == R.id.toolbar_download_delete) {
				new AlertDialog.Builder(provider.getLister()).setTitle(R.string.delete)
						.setMessage(R.string.download_delete_confirm)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								provider.delete(selected);
								provider.getLister().refresh();
							}
						}).show();
			} else {
				for (Integer pos : selected) {
					int state = provider.getState(pos);
					if (id == R.id.toolbar_download_start
							&& (state == STATE_PAUSED || state == STATE_FAILED))
						provider.resume(pos);
					else if (id == R.id.toolbar_download_pause
							&& (state == STATE_DOWNLOADING || state == STATE_WAITING))
						provider.pause(pos);
				}
			}
			provider.deselectAll();
			provider.getLister().refresh();
		}
	}
}
