package com.valvolio.downloader;

/**
 * One download task: a row of download_main. Its thread rows (DownloadThread) carry its id as
 * id_flag.
 */
public class DownloadMain {

	/** curState: running. */
	public static final int STATE_DOWNLOADING = 0;
	/** curState: stopped before it started. */
	public static final int STATE_STOPPED = 1;
	/** curState: finished (isFinished is then FINISHED). */
	public static final int STATE_FINISHED = 2;
	/** curState: waiting for a free task slot. */
	public static final int STATE_WAITING = 3;
	/** curState: paused by the user while running. */
	public static final int STATE_PAUSED = 4;
	/** curState: ended by an error (no network, no such file, disk full). */
	public static final int STATE_FAILED = 7;

	/** isFinished: not finished. */
	public static final int UNFINISHED = 0;
	/** isFinished: finished. */
	public static final int FINISHED = 2;

	private String id;
	private String reasourceUrl;
	private String saveAsPath;
	private String fileName;
	private long totalSize;
	private long finishSize;
	private long downloadedTime;
	private int curState;
	private int isFinished;
	private int threadNum;
	private String file_Md5;

	public DownloadMain() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getReasourceUrl() {
		return reasourceUrl;
	}

	public void setReasourceUrl(String reasourceUrl) {
		this.reasourceUrl = reasourceUrl;
	}

	/**
	 * The folder of the file: the temporary folder while unfinished, the download folder once
	 * finished.
	 */
	public String getSaveAsPath() {
		return saveAsPath;
	}

	public void setSaveAsPath(String saveAsPath) {
		this.saveAsPath = saveAsPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The length of the file, 0 while unknown.
	 */
	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getFinishSize() {
		return finishSize;
	}

	public void setFinishSize(long finishSize) {
		this.finishSize = finishSize;
	}

	/**
	 * When the task was added, or when it finished (milliseconds).
	 */
	public long getDownloadedTime() {
		return downloadedTime;
	}

	public void setDownloadedTime(long downloadedTime) {
		this.downloadedTime = downloadedTime;
	}

	public int getCurState() {
		return curState;
	}

	public void setCurState(int curState) {
		this.curState = curState;
	}

	public int getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(int isFinished) {
		this.isFinished = isFinished;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public String getFile_Md5() {
		return file_Md5;
	}

	public void setFile_Md5(String file_Md5) {
		this.file_Md5 = file_Md5;
	}
}
