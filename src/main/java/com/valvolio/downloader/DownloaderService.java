/*
 * Runs downloads as an Android service whose state lives in static fields shared with all callers:
 * unfinished and finished main records, the per-record thread lists, and the download tasks keyed
 * by main record id. initData loads these maps from DownloadDatabaseHelper; the goDownload entries
 * create or reuse a record through setDataToMap, build a Downloader.DownloadProgressTask and
 * register it with setTaskMrg, which starts it only while fewer tasks are registered than the
 * configured concurrent task count. The stop, wait and restart methods move records between
 * stopped, waiting and downloading, queue removed ids for deletion, and updataStatus writes all of
 * it back to the database when the service is destroyed. The static methods use mContext, which is
 * set only in onCreate, so they expect the service to have been created.
 */
package com.valvolio.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.valvolio.java.BackgroudTask.BackgroudTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.ServerController;

/**
 * 
 * @description 下载分服务
 */
public class DownloaderService extends Service {

    public static final int TYPE_DIRECT_DOWNLOAD = 2;
    public static final int TYPE_OFFLINE_DOWNLOAD = 1;

    /**
     * Set in onCreate and used as the Context by every static method; getInstance returns it.
     */
    private static DownloaderService mContext;
    /**
     * Reset in onCreate and set after the first onStart; it limits intent handling to that first
     * start and stops initData from reloading afterwards.
     */
    private static boolean mStarted;

    /**
     * Tasks registered for running or waiting, keyed by main record id; its size against the
     * task-count setting decides whether a new task starts or waits.
     */
    private static Map<String, Downloader.DownloadProgressTask> taskMap;
    private static FileExpertSettings mSettings;

    /** 所有未下载完主文件 */
    private static Map<String, DownloadMain> unFinishMap;
    /** 所有已下载完主文件 */
    private static Map<String, DownloadMain> finishedMap;
    /** 所有子线程文件 */
    private static Map<String, List<DownloadThread>> threadMap;
    /** 准备删除的子线程文件id */
    private static List<String> deleteThreadIds = new ArrayList<String>();
    /** 准备删除的主文件id */
    private static List<String> deleteMainIds = new ArrayList<String>();
    /**
     * Shared helper created in initData, used by setDataToMap for inserts, and written through and
     * closed in onDestroy.
     */
    public static DownloadDatabaseHelper helper = null;

    /**
     * 初始化静态数据信息
     * 
     * @param context
     */
    public static void initData(Context context) {
        // Loading happens only before the first start; after that the in-memory maps hold newer
        // state than the database, and reloading would drop changes not yet written.
        if (!mStarted) {
            if (helper == null) {
                helper = new DownloadDatabaseHelper(context);
            }
            if (unFinishMap != null) {
                unFinishMap.clear();
            }
            if (finishedMap != null) {
                finishedMap.clear();
            }
            // threadMap keeps the same object across reloads, while the two main maps are replaced
            // by the helper's results below.
            if (threadMap == null) {
                threadMap = new HashMap<String, List<DownloadThread>>();
            } else {
                threadMap.clear();
            }
            unFinishMap = helper.getAllDownloadingMap();
            finishedMap = helper.getAllDownFinishedMap();
            // Thread lists are loaded only for unfinished records, and a record with no thread
            // rows gets no threadMap entry.
            if (unFinishMap.size() > 0) {
                Set<String> mkey = unFinishMap.keySet();
                for (String key : mkey) {
                    List<DownloadThread> threadList = helper.getThreadListByIdFlag(key);
                    if (threadList != null && threadList.size() > 0) {
                        threadMap.put(key, threadList);
                    }
                }
            }

        }
    }

    public static Map<String, DownloadMain> getUnFinishedMap() {
        return unFinishMap;
    }

    public static Map<String, DownloadMain> getFinishedMap() {
        return finishedMap;
    }

    public static Map<String, List<DownloadThread>> getThreadMap() {
        return threadMap;
    }

    public static List<String> getDeletThreadIdList() {
        if (deleteThreadIds == null) {
            deleteThreadIds = new ArrayList<String>();
        }
        return deleteThreadIds;
    }

    public static List<String> getDeletMainList() {
        if (deleteMainIds == null) {
            deleteMainIds = new ArrayList<String>();
        }
        return deleteMainIds;
    }

    /**
     * 移出所有无依赖主记录
     */
    public static void removeMain(Context context, List<String> fileIdList) {
        // Opens and closes its own helper, independent of the shared helper field.
        DownloadDatabaseHelper dHellper = new DownloadDatabaseHelper(context);
        dHellper.deleteAllMainFile(fileIdList);
        dHellper.stopDb();
    }

    /**
     * 移出关联的子线程记录
     */
    public static void removeThread(Context context, List<String> threadIdFlagList) {
        DownloadDatabaseHelper dHellper = new DownloadDatabaseHelper(context);
        dHellper.deleteThreadListById(threadIdFlagList);
        dHellper.stopDb();
    }

    /**
     * 更新所有修改过的主文件记录
     * 
     * @param context
     * @param mainMap
     */
    public static void updataMain(Context context, Map<String, DownloadMain> mainMap) {
        // Null or empty input returns before any database is opened.
        if (mainMap == null || mainMap.size() < 1) {
            return;
        }
        DownloadDatabaseHelper dHellper = new DownloadDatabaseHelper(context);
        dHellper.updateDownloadMain(mainMap);
        dHellper.stopDb();
    }

    /**
     * 实时更新下载状态
     * 
     * @param context
     * @param dHellper
     */
    public static void updataStatus(Context context, DownloadDatabaseHelper dHellper) {
        // Writes the whole in-memory state in one pass: both main maps, every thread list, then
        // the deletions queued in the two id lists; the helper is closed at the end.
        if (dHellper == null) {
            dHellper = new DownloadDatabaseHelper(context);
        }
        dHellper.updateDownloadMain(unFinishMap);
        dHellper.updateDownloadMain(finishedMap);
        dHellper.updateThread(threadMap);
        dHellper.deleteThreadListById(deleteThreadIds);
        dHellper.deleteAllMainFile(deleteMainIds);
        dHellper.stopDb();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only by being started.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared so that the first onStart after this creation reads its intent.
        mStarted = false;
        mContext = this;
        taskMap = new HashMap<String, Downloader.DownloadProgressTask>();
        initData(mContext);
        mSettings = FeApp.getSettings();
        if (mSettings == null) {
            mSettings = new FileExpertSettings(this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            updataStatus(mContext, helper);
            helper.stopDb();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Only the first start after creation reads its extras; later downloads come in through
        // the static goDownload entries, as DownloaderDialog does when the service is already
        // running.
        if (!mStarted) {

            try {
                if (intent != null && intent.getExtras() != null) {
                    String downUrl = intent.getExtras().getString("Url");
                    int threadNums = intent.getExtras().getInt("threadNums");
                    String fileName = intent.getExtras().getString("fileName");
                    String savePath = intent.getExtras().getString("savePath");
                    long fileSize = intent.getExtras().getLong("fileSize");
                    // A fileName extra means the caller already knows the name, size and save
                    // path; otherwise the name is derived from the URL.
                    if (fileName != null) {
                        goDownload("", downUrl, fileName, fileSize, false, threadNums, savePath);
                        return;
                    }
                    goDownload(downUrl, threadNums);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mStarted = true;
        }
    }

    public static DownloaderService getInstance() {
        return mContext;
    }

    /**
     * 添加下载入口(公共入口)
     * 
     * @param downUrl
     * @param threadNums
     */
    public static void goDownload(String downUrl, int threadNums) {
        String path = downUrl.contains("?") ? downUrl.substring(0, downUrl.indexOf("?")) : downUrl;
        String fileName = Uri.decode(path.substring(path.lastIndexOf("/") + 1));
        goDownload("", downUrl, fileName, 0, false, threadNums, "");
    }

    public static void goDownload(String fileId, String downUrl, String fileName, long contentLength,
            boolean isContinue, int threadNums, String savePath) {

        // getName keeps only the last segment, so "a/b.txt" becomes "b.txt" and the file stays
        // directly inside the chosen directories.
        if (fileName != null) {
            fileName = new File(fileName).getName();
        }
        /** 检测下载文件保存路径 */
        String tempSavePath = getTempSavePath();
        // A null temp path means no SD card or no usable directory; the method stops here before
        // any record or task exists.
        if (tempSavePath == null) {
            FeUtil.showToast(mContext, R.string.not_sdcard);
            return;
        }
        if (taskMap == null) {
            taskMap = new HashMap<String, Downloader.DownloadProgressTask>();
        }
        if (mSettings == null) {
            mSettings = FeApp.getSettings();
            if (mSettings == null) {
                mSettings = new FileExpertSettings(mContext);
            }
        }
        // A count below 1, including the 0 read from an intent without the extra, falls back to
        // the saved default.
        if (threadNums < 1) {
            threadNums = mSettings.getDownloadThreadsNums();
        }
        String mainId = setDataToMap(fileId, downUrl, fileName, contentLength, isContinue, threadNums, tempSavePath);

        Downloader downloader = new Downloader(mContext);
        downloader.setThreadCount(threadNums);
        // The task gets two targets: the partial file under the temp directory and the final file
        // under getSavePath's directory, both named fileName.
        Downloader.DownloadProgressTask downMainThread = downloader.new DownloadProgressTask(
                mContext, mainId, downUrl, contentLength, fileName, isContinue,
                tempSavePath + "/" + fileName, getSavePath(savePath) + "/" + fileName);
        setTaskMrg(mainId, downMainThread);
        FeUtil.showToast(mContext, mContext.getString(R.string.download_statu_start));
    }

    /**
     * 添加任务到下载任务管理器
     * 
     * @param fileId
     * @param downMainThread
     */
    public static void setTaskMrg(String fileId, Downloader.DownloadProgressTask downMainThread) {
        if (downMainThread != null) {
            BackgroudTask task = downMainThread.getBackgroudTask();
            // The daemon flag is set before any start.
            task.setDeamon(true);
            // The limit is checked before this task is added, so with a limit of 2 and two tasks
            // registered, a third is stored but not started; setDataToMap made the same comparison
            // earlier and marked its record waiting.
            if (taskMap.size() < mSettings.getDownloadTasksNums()) {
                task.start(mContext);
            }
            taskMap.put(fileId, downMainThread);
        }
    }

    /**
     * 获取文件最终保存路径
     * 
     * @param path
     * @return
     */
    public static String getSavePath(String path) {
        // Resolution order: an empty path becomes the default download directory; no SD card gives
        // null; a missing directory is created; if that fails, the default directory is used only
        // if it exists, otherwise null.
        String savePath = path;
        if (TextUtils.isEmpty(savePath)) {
            savePath = FeUtil.getDownloadDirName();
        }
        if (!FeUtil.isSDCardInstalled()) {
            savePath = null;
        } else {
            File dir = new File(savePath);
            boolean exis = dir.exists();
            if (!exis) {
                exis = dir.mkdirs();
            }
            if (!exis) {
                File downDir = new File(FeUtil.getDownloadDirName());
                boolean downExist = downDir.exists();
                if (downExist) {
                    savePath = FeUtil.getDownloadDirName();
                } else {
                    savePath = null;
                }
            }
        }
        return savePath;
    }

    /**
     * 获取保存的临时文件路径
     * 
     * @return
     */
    public static String getTempSavePath() {
        // Prefers the temp download directory, creating it when missing, and falls back to an
        // existing default download directory; null means no SD card or neither directory
        // available.
        String tempPath = null;
        if (FeUtil.isSDCardInstalled()) {
            File dir = new File(FeUtil.getTempDownDirName());
            boolean exis = dir.exists();
            if (!exis) {
                exis = dir.mkdirs();
            }
            if (exis) {
                tempPath = FeUtil.getTempDownDirName();
            } else {
                File downDir = new File(FeUtil.getDownloadDirName());
                boolean downExist = downDir.exists();
                if (downExist) {
                    tempPath = FeUtil.getDownloadDirName();
                }
            }
        }
        return tempPath;
    }

    /**
     * 将下载任务映射到数据库并添加到当前实时map
     * 
     * @param fileId
     * @param downUrl
     * @param tempSavePath
     */
    public static String setDataToMap(String fileId, String downUrl, String fileName, long contentLength, boolean isContinue,
            int threadNums, String tempSavePath) {

        String mainFileId;

        // A new download gets a random UUID, zero progress and threadNums thread rows with zero
        // ranges, all inserted into the database before being added to the maps.
        if (isContinue == false) {
            DownloadMain downloadMain = new DownloadMain();
            downloadMain.setFileName(fileName);
            downloadMain.setReasourceUrl(downUrl);
            downloadMain.setFinishSize(0);
            downloadMain.setTotalSize(contentLength);
            downloadMain.setSaveAsPath(tempSavePath);
            downloadMain.setThreadNum(threadNums);
            downloadMain.setDownloadedTime(System.currentTimeMillis());
            downloadMain.setIsFinished(DownloadMain.UNFINISHED);
            downloadMain.setCurState(DownloadMain.STATE_DOWNLOADING);
            // Waiting is chosen with the same comparison setTaskMrg makes later, and since the
            // task is not yet registered, both see the same map size.
            if (taskMap.size() >= mSettings.getDownloadTasksNums()) {
                downloadMain.setCurState(DownloadMain.STATE_WAITING);
            }
            mainFileId = UUID.randomUUID().toString();
            downloadMain.setId(mainFileId);
            List<DownloadThread> threadList = new ArrayList<DownloadThread>();
            for (int i = 0; i < threadNums; i++) {
                DownloadThread thread = new DownloadThread();
                thread.setStart_tag(0);
                thread.setEnd_tag(0);
                thread.setFinished_Bytes(0);
                thread.setIdFlag(mainFileId);
                threadList.add(thread);
            }
            helper.insertFileAndThreadList(downloadMain, threadList);
            unFinishMap.put(mainFileId, downloadMain);
            threadMap.put(mainFileId, threadList);
        } else {
            // fileId存在则直接获取mapinfo
            mainFileId = fileId;
            // When continuing, the id is reused; if no unfinished record exists for it, the id is
            // still returned and no state is changed.
            DownloadMain downMain = unFinishMap.get(fileId);
            if (downMain != null) {
                if (taskMap.size() >= mSettings.getDownloadTasksNums()) {
                    downMain.setCurState(DownloadMain.STATE_WAITING);
                } else {
                    downMain.setCurState(DownloadMain.STATE_DOWNLOADING);
                }
            }
        }
        return mainFileId;
    }

    /**
     * 任务管理器中移出一个下载任务
     * 
     * @param fileId
     */
    public static void removeDownloadProgressTask(String fileId) {
        // Only unregisters the task; it does not cancel it.
        if (taskMap != null) {
            taskMap.remove(fileId);
        }
    }

    /**
     * 完全取消后台任务
     * 
     * @param isAlwaysStop
     * @param fileId
     * @param reasourceUrl
     */
    public static void stopBackgroudTask(boolean isAlwaysStop, String fileId, String reasourceUrl) {
        if (taskMap == null || unFinishMap == null || fileId == null) {
            return;
        }
        // A started task is cancelled through CancelByUser; a registered but unstarted (waiting)
        // task is marked stopped, its views refreshed and unregistered here.
        if (taskMap.get(fileId) != null) {
            if (taskMap.get(fileId).getBackgroudTask().isStarted()) {
                taskMap.get(fileId).getBackgroudTask().CancelByUser();
            } else {
                DownloadMain downloadMain = unFinishMap.get(fileId);
                if (downloadMain != null) {
                    downloadMain.setCurState(DownloadMain.STATE_STOPPED);
                }
                taskMap.get(fileId).updateAllView();
                taskMap.remove(fileId);
            }

        } else {
            // With no registered task, isAlwaysStop ends here; otherwise the download restarts
            // from scratch.
            if (isAlwaysStop) {
                return;
            }
            DownloadMain downloadMain = unFinishMap.get(fileId);
            if (downloadMain == null) {
                goDownload(reasourceUrl, mSettings.getDownloadThreadsNums());
            } else {
                // The old record leaves the map and is queued for deletion, then a new record with
                // a fresh id is created with the same name, size and thread count.
                long contentLength = downloadMain.getTotalSize();
                int threadNums = downloadMain.getThreadNum();
                String name = downloadMain.getFileName();
                unFinishMap.remove(fileId);
                deleteMainIds.add(fileId);
                goDownload("", reasourceUrl, name, contentLength, false, threadNums, "");
            }
        }
    }

    /**
     * 等待开始下载
     * 
     * @param fileId
     * @param url
     */
    public static void witingGoStartDownload(String fileId, String url) {
        if (taskMap == null || unFinishMap == null) {
            return;
        }
        if (url != null && !"".equals(url)) {
            // Only started tasks are counted, unlike setTaskMrg, so registered tasks still waiting
            // do not block this start; at the limit the request does nothing.
            int count = 0;
            if (taskMap.size() > 0) {
                Collection<Downloader.DownloadProgressTask> valueSet = taskMap.values();
                for (Downloader.DownloadProgressTask downloadProgressTask : valueSet) {
                    if (downloadProgressTask.getBackgroudTask().isStarted()) {
                        count++;
                    }
                }
            }
            if (count < mSettings.getDownloadTasksNums()) {
                Downloader.DownloadProgressTask pTask = taskMap.get(fileId);
                DownloadMain mainFile = unFinishMap.get(fileId);
                if (mainFile != null) {
                    // A known record with an unstarted task is started in place; a known record
                    // without a task is replaced by a fresh download of the URL.
                    if (pTask != null) {
                        if (!pTask.getBackgroudTask().isStarted()) {
                            mainFile.setCurState(DownloadMain.STATE_DOWNLOADING);
                            pTask.getBackgroudTask().start(mContext);
                        }
                    } else {
                        unFinishMap.remove(fileId);
                        deleteMainIds.add(fileId);
                        goDownload(url, mSettings.getDownloadThreadsNums());
                    }
                } else {
                    // Without a record, any leftover task is cancelled if running and unregistered
                    // before the URL is downloaded again as a new record.
                    if (pTask != null) {
                        if (pTask.getBackgroudTask().isStarted()) {
                            pTask.getBackgroudTask().CancelByUser();
                        }
                        taskMap.remove(fileId);
                    }
                    goDownload(url, mSettings.getDownloadThreadsNums());
                }
            }
        } else {
            FeUtil.showToastSafeWay(R.string.download_url_unavailable_tip);
        }
    }

    /**
     * 重新开始下载(数据存在，连接需要判断)
     * 
     * @param fileId
     * @param downloadUrl
     */
    public static void restartBackgroudTask(String fileId, String downloadUrl) {
        // A known record is resumed with isContinue true, keeping its id, size, name and thread
        // count; the new task replaces the old one in taskMap.
        if (taskMap == null || unFinishMap == null) {
            return;
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            FeUtil.showToastSafeWay(R.string.download_url_unavailable_tip);
        } else {
            DownloadMain downloadMain = unFinishMap.get(fileId);
            if (downloadMain == null) {
                goDownload(downloadUrl, mSettings.getDownloadThreadsNums());
            } else {
                long contentLength = downloadMain.getTotalSize();
                int threadNums = downloadMain.getThreadNum();
                String name = downloadMain.getFileName();
                goDownload(fileId, downloadUrl, name, contentLength, true, threadNums, "");
            }
        }
    }

    /**
     * 关闭离线
     */
    public static void stopDownService() {
        // Runs only when the file list screen is gone, and shuts the service down only when every
        // unfinished record is paused or failed; with 2 paused and 1 downloading, the count 2
        // differs from 3 and it keeps running. An empty or null map leaves it running too.
        synchronized (DownloaderService.class) {
            if (FileLister.getInstance() == null || FileLister.getInstance().isFinishing()) {
                if (getUnFinishedMap() != null) {
                    if (getUnFinishedMap().size() > 0) {
                        Collection<DownloadMain> mainColl = getUnFinishedMap().values();
                        int count = 0;
                        for (DownloadMain downloadMain : mainColl) {
                            if (downloadMain.getCurState() == DownloadMain.STATE_PAUSED
                                    || downloadMain.getCurState() == DownloadMain.STATE_FAILED) {
                                count++;
                            }
                        }
                        if (count == mainColl.size()) {
                            ServerController.shutdownloadService(mContext);
                        }
                    }
                }
            }
        }
    }

}
