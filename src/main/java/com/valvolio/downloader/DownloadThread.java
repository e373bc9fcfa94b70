package com.valvolio.downloader;

/**
 * The byte range of one worker thread of a task: a row of download_thread. The thread fetches
 * start_tag..end_tag (inclusive); finished_bytes of it are done, so it resumes at
 * start_tag + finished_bytes.
 */
public class DownloadThread {

	private int id;
	private String idFlag;
	private long start_tag;
	private long end_tag;
	private long finished_Bytes;

	public DownloadThread() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The id of the task (DownloadMain) the thread belongs to.
	 */
	public String getIdFlag() {
		return idFlag;
	}

	public void setIdFlag(String idFlag) {
		this.idFlag = idFlag;
	}

	public long getStart_tag() {
		return start_tag;
	}

	public void setStart_tag(long start_tag) {
		this.start_tag = start_tag;
	}

	public long getEnd_tag() {
		return end_tag;
	}

	public void setEnd_tag(long end_tag) {
		this.end_tag = end_tag;
	}

	public long getFinished_Bytes() {
		return finished_Bytes;
	}

	public void setFinished_Bytes(long finished_Bytes) {
		this.finished_Bytes = finished_Bytes;
	}
}
