/*
 * Stores download tasks in a SQLite database from FeSQLiteOpenHelper, with one download_main row
 * per file keyed by its id and download_thread rows per segment linked through id_flag. A single
 * SQLiteDatabase handle is opened in the constructor and shared by every method, and each method
 * except stopDb and deleteAllMainFile reopens it when it is null or closed, so calls after stopDb
 * still work. insertFileAndThreadList writes a file with its segments and stores each generated
 * thread row id back on its DownloadThread; updateThread later matches rows by that id together
 * with id_flag. Reads filter download_main by its isFinished column, and deletes work by id, by
 * id_flag or on whole tables.
 */
package com.valvolio.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obbetra.fpuemclgs.FeSQLiteOpenHelper;

public class DownloadDatabaseHelper {

	FeSQLiteOpenHelper myHelper = null;
	/**
	 * Shared handle; a method that finds it null or closed replaces it with a fresh one from
	 * myHelper.
	 */
	SQLiteDatabase db = null;

	public DownloadDatabaseHelper(Context context) {
		myHelper = new FeSQLiteOpenHelper(context);
		// Opens a writable database at once, so the caller's thread does the open or create work.
		db = myHelper.getWritableDatabase();
	}

	/**
	 * 
	 * 功能: 保存或持久化下载文件信息
	 * 
	 * @param downloadMain
	 * @param threadList
	 */
	public void insertFileAndThreadList(DownloadMain downloadMain, List<DownloadThread> threadList) {

		// With no main record nothing is written, not even the thread list.
		if (downloadMain == null) {
			return;
		}
		// 验证数据库是否关闭、未打开
		if (null == db || !db.isOpen()) {
			// Also covers calls made after stopDb closed the handle.
			db = myHelper.getWritableDatabase();
		}

		ContentValues values = new ContentValues();
		values.put("reasourceUrl", downloadMain.getReasourceUrl());
		values.put("saveAsPath", downloadMain.getSaveAsPath());
		values.put("fileName", downloadMain.getFileName());
		values.put("totalSize", downloadMain.getTotalSize());
		values.put("finishSize", downloadMain.getFinishSize());
		values.put("downloadedTime", downloadMain.getDownloadedTime());
		values.put("curState", downloadMain.getCurState());
		values.put("file_Md5", downloadMain.getFile_Md5());
		// This id column is the key that updateDownloadMain and deleteMainById match on and the
		// key of the maps returned by the getAll methods.
		values.put("id", downloadMain.getId());
		values.put("isFinished", downloadMain.getIsFinished());

		// threadNum is only written when segments are given; otherwise the insert leaves that
		// column to the table default.
		if (threadList != null && threadList.size() > 0) {
			values.put("threadNum", downloadMain.getThreadNum());
		}

		// The result is not checked; if this insert fails, SQLiteDatabase.insert returns -1 and
		// the thread rows below are still inserted.
		db.insert("download_main", null, values);

		if (threadList != null && threadList.size() > 0) {
			for (int i = 0; i < threadList.size(); i++) {
				ContentValues threadValues = new ContentValues();
				threadValues.put("start_tag", threadList.get(i).getStart_tag());
				threadValues.put("end_tag", threadList.get(i).getEnd_tag());
				threadValues.put("finished_bytes", threadList.get(i).getFinished_Bytes());
				threadValues.put("id_flag", threadList.get(i).getIdFlag());
				// The generated row id (cast to int, -1 if the insert failed) is kept on the
				// object, because updateThread selects the row by this id plus id_flag.
				threadList.get(i).setId((int) db.insert("download_thread", null, threadValues));
			}
		}

	}

	/**
	 * 
	 * 功能: 根据文件ID标识，获取线程列表
	 * 
	 * @return threadList 线程列表信息
	 */
	public List<DownloadThread> getThreadListByIdFlag(String idFlag) {

		List<DownloadThread> threadList = new ArrayList<DownloadThread>();

		// A null flag yields null while a flag with no rows yields an empty list, so callers must
		// handle both.
		if (idFlag == null) {
			return null;
		}

		// 验证数据库是否关闭、未打开
		if (null == db || !db.isOpen()) {
			// A readable handle is enough here because the method only queries.
			db = myHelper.getReadableDatabase();
		}

		Cursor cursor = db.query("download_thread", null, "id_flag = ?", new String[] { idFlag }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				DownloadThread thread = new DownloadThread();
				thread.setId(cursor.getInt(cursor.getColumnIndex("id")));
				thread.setIdFlag(cursor.getString(cursor.getColumnIndex("id_flag")));
				thread.setStart_tag(cursor.getLong(cursor.getColumnIndex("start_tag")));
				thread.setEnd_tag(cursor.getLong(cursor.getColumnIndex("end_tag")));
				thread.setFinished_Bytes(cursor.getLong(cursor.getColumnIndex("finished_bytes")));

				threadList.add(thread);

				cursor.moveToNext();
			}
		}

		cursor.close();

		return threadList;
	}

	/**
	 * 功能: 获取所有未完成的下载任务
	 * 
	 * @return maps 以文件ID为键的下载文件表
	 */
	public Map<String, DownloadMain> getAllDownloadingMap() {

		Map<String, DownloadMain> maps = new HashMap<String, DownloadMain>();

		// 验证数据库是否关闭、未打开
		if (null == db || !db.isOpen()) {
			db = myHelper.getReadableDatabase();
		}

		// Only rows whose isFinished column holds "0" are read; the object's flag is then set to
		// DownloadMain.UNFINISHED rather than read from the row.
		Cursor cursor = db.query("download_main", null, "isFinished=?", new String[] { "0" }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				DownloadMain main = new DownloadMain();
				main.setId(cursor.getString(cursor.getColumnIndex("id")));
				main.setReasourceUrl(cursor.getString(cursor.getColumnIndex("reasourceUrl")));
				main.setSaveAsPath(cursor.getString(cursor.getColumnIndex("saveAsPath")));
				main.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
				main.setTotalSize(cursor.getLong(cursor.getColumnIndex("totalSize")));
				main.setFinishSize(cursor.getLong(cursor.getColumnIndex("finishSize")));
				main.setDownloadedTime(cursor.getLong(cursor.getColumnIndex("downloadedTime")));
				main.setCurState(cursor.getInt(cursor.getColumnIndex("curState")));
				main.setFile_Md5(cursor.getString(cursor.getColumnIndex("file_Md5")));
				main.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadNum")));
				main.setIsFinished(DownloadMain.UNFINISHED);

				// Rows sharing an id collapse into one entry, the last row read winning.
				maps.put(main.getId(), main);

				cursor.moveToNext();
			}
		}

		cursor.close();

		return maps;
	}

	/**
	 * 
	 * 功能: 获取所有已下载完成的任务
	 * 
	 * @return maps 以文件ID为键的下载文件表
	 */
	public Map<String, DownloadMain> getAllDownFinishedMap() {

		Map<String, DownloadMain> maps = new HashMap<String, DownloadMain>();

		// 验证数据库是否关闭、未打开
		if (null == db || !db.isOpen()) {
			db = myHelper.getReadableDatabase();
		}

		// Same mapping as getAllDownloadingMap but for rows with isFinished "2", each marked
		// DownloadMain.FINISHED.
		Cursor cursor = db.query("download_main", null, "isFinished=?", new String[] { "2" }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				DownloadMain main = new DownloadMain();
				main.setId(cursor.getString(cursor.getColumnIndex("id")));
				main.setReasourceUrl(cursor.getString(cursor.getColumnIndex("reasourceUrl")));
				main.setSaveAsPath(cursor.getString(cursor.getColumnIndex("saveAsPath")));
				main.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
				main.setTotalSize(cursor.getLong(cursor.getColumnIndex("totalSize")));
				main.setFinishSize(cursor.getLong(cursor.getColumnIndex("finishSize")));
				main.setDownloadedTime(cursor.getLong(cursor.getColumnIndex("downloadedTime")));
				main.setCurState(cursor.getInt(cursor.getColumnIndex("curState")));
				main.setFile_Md5(cursor.getString(cursor.getColumnIndex("file_Md5")));
				main.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadNum")));
				main.setIsFinished(DownloadMain.FINISHED);

				maps.put(main.getId(), main);

				cursor.moveToNext();
			}
		}

		cursor.close();

		return maps;
	}

	/**
	 * 
	 * 功能: 更新文件信息，主要是更新下载进度，已下载大小等信息
	 * 
	 * @param mainList
	 */
	public void updateDownloadMain(Map<String, DownloadMain> mainList) {

		// A null or empty map returns without opening the database.
		if (mainList != null && !mainList.isEmpty()) {
		} else {
			return;
		}

		// 验证数据库是否关闭、未打开
		if (null == db || !db.isOpen()) {
			db = myHelper.getWritableDatabase();
		}


		// Map keys are ignored; each value's own getId selects the row to update.
		Collection<DownloadMain> mainCol = mainList.values();
		for (DownloadMain downloadMain : mainCol) {

			ContentValues values = new ContentValues();
			values.put("reasourceUrl", downloadMain.getReasourceUrl());
			values.put("saveAsPath", downloadMain.getSaveAsPath());
			values.put("fileName", downloadMain.getFileName());
			values.put("totalSize", downloadMain.getTotalSize());
			values.put("finishSize", downloadMain.getFinishSize());
			values.put("downloadedTime", downloadMain.getDownloadedTime());
			values.put("curState", downloadMain.getCurState());
			values.put("threadNum", downloadMain.getThreadNum());
			values.put("file_Md5", downloadMain.getFile_Md5());
			values.put("id", downloadMain.getId());
			values.put("isFinished", downloadMain.getIsFinished());

			// 更新失败时执行一次插入
			int flag = db.update("download_main", values, "id = ?", new String[] { String.valueOf(downloadMain.getId()) });
			// Upsert: a task whose id is not yet stored, e.g. a newly added one, updates 0 rows
			// and is inserted with the same values instead.
			if (flag <= 0) {
				db.insert("download_main", null, values);
			}
		}
	}

	/**
	 * 
	 * 功能: 更新线程信息，主要是更新线程下载进度等信息
	 * 
	 * @param threadMap
	 */
	public void updateThread(Map<String, List<DownloadThread>> threadMap) {

		if (threadMap != null && !threadMap.isEmpty()) {
		} else {
			return;
		}

		// 验证数据库是否关闭、未打开
		if (null == db || !db.isOpen()) {
			db = myHelper.getWritableDatabase();
		}

		Collection<List<DownloadThread>> threadCol = threadMap.values();
		for (List<DownloadThread> list : threadCol) {
			for (DownloadThread downloadThread : list) {
				ContentValues threadValues = new ContentValues();
				// Only progress and range columns change; id_flag and id just select the row, and
				// a selection matching no row changes nothing.
				threadValues.put("finished_bytes", downloadThread.getFinished_Bytes());
				threadValues.put("start_tag", downloadThread.getStart_tag());
				threadValues.put("end_tag", downloadThread.getEnd_tag());

				db.update("download_thread", threadValues, "id_flag=? and id=? ", new String[] { downloadThread.getIdFlag() + "", downloadThread.getId() + "" });
			}
		}
	}

	/**
	 * 
	 * 功能: 根据文件ID标识，删除所有线程信息
	 * 
	 * @param idFlagList
	 *            文件ID标识列表
	 */
	public void deleteThreadListById(List<String> idFlagList) {
		if (idFlagList == null || idFlagList.isEmpty()) {
			return;
		}

		if (null == db || !db.isOpen()) {
			db = myHelper.getWritableDatabase();
		}

		// Each flag removes all segment rows of that file; download_main is left as it is.
		for (String idFlag : idFlagList) {
			String where = "id_flag=?";
			db.delete("download_thread", where, new String[] { String.valueOf(idFlag) });
		}

	}

	/**
	 * 
	 * 功能: 根据文件ID标识，删除文件
	 * 
	 * @param fileId
	 */
	public void deleteMainById(String fileId) {

		// TextUtils.isEmpty catches both null and "", so neither deletes anything.
		if (TextUtils.isEmpty(fileId)) {
			return;
		}

		// 验证数据库是否关闭、未打开
		if (null == db || !db.isOpen()) {
			db = myHelper.getWritableDatabase();
		}

		String where = "id = ?";
		// Only the main row goes; its thread rows stay until deleteThreadListById is called for
		// the same flag.
		db.delete("download_main", where, new String[] { fileId });

	}

	/**
	 * 
	 * 功能: 根据文件ID列表，批量删除文件
	 * 
	 * @param fileIdList
	 */
	public void deleteAllMainFile(List<String> fileIdList) {

		// A null list returns; null or empty ids in the list are skipped by deleteMainById.
		if (fileIdList != null) {
		} else {
			return;
		}

		for (String fileId : fileIdList) {
			deleteMainById(fileId);
		}

	}

	/**
	 * 
	 * 功能: 删除所有表中数据项
	 */
	public void deleteAllTable() {

		// 验证数据库是否关闭、未打开
		if (null == db || !db.isOpen()) {
			db = myHelper.getWritableDatabase();
		}

		// Two separate deletes, not wrapped in a transaction, empty both tables.
		db.delete("download_main", null, null);

		db.delete("download_thread", null, null);
	}

	/**
	 * 功能: 关闭数据库
	 */
	public void stopDb() {
		// Closing is not final: the next call to any method that checks the handle reopens it
		// through myHelper.
		if (db != null && db.isOpen()) {
			db.close();
		}

	}

}
