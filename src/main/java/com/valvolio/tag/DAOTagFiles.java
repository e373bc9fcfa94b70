/*
 * Keeps the tag_file table that links files to tags: each row stores a file name, path, storage
 * type, add time and tag id, so one path can be linked to several tags. Lookups match either name,
 * path, type and tag together or the path alone. Reading a tag's files also prunes rows whose path
 * no longer exists on disk.
 */
package com.valvolio.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import obbetra.fpuemclgs.dataprovider.base.DAOBase;

public class DAOTagFiles extends DAOBase {

	public String tabName = "tag_file";
	/**
	 * 内部储存
	 */
	public static final int INTERNAL_FILE = 1;
	/**
	 * VFS储存
	 */
	public static final int VFS_FILE = 2;
	public SQLiteDatabase db = null;
	
	/**
	 * 文件是否已经被标记，查询条件：路径，文件名称，文件类型（1内部储存，2VFS储存），标签ID
	 * @param fileName
	 * @param filePath
	 * @param fileType
	 * @param tagId
	 * @return
	 */
	
	public boolean isExist(String fileName,String filePath,int fileType,int tagId){
		boolean out =false;
		String where = "name =? and path = ? and type = ? and tag_id =?";
		// All four values must match; the numbers are turned into strings because the query takes
		// only String arguments.
		String[] whereValue = {fileName,filePath,fileType+"",tagId+""};
		Cursor cursor = db.query(tabName, null, where, whereValue, null, null, null);
		if(cursor.getCount() != 0) out = true;
		cursor.close();
		return out;
	}
	public DAOTagFiles(Context con) {
		super(con);
		db = myHelper.getWritableDatabase();
	}
	/**
	 * 文件是否已经被标记，查询条件：路径
	 * @param filePath
	 * @return
	 */
	public boolean isExist(String filePath) {
		boolean out = false;
		// Matches the path under any tag, so a file tagged twice still counts once.
		String where = " path = ? ";
		String[] whereValue = { filePath };
		Cursor cursor = db.query(tabName, null, where, whereValue, null, null,
				null);
		if (cursor.getCount() != 0)
			out = true;
		cursor.close();
		return out;
	}

	/**
	 * 标记（文件）
	 * @param fileName
	 * @param filePath
	 * @param fileType
	 * @param tagId
	 * @return
	 */
	public boolean addFileToTag(String fileName,String filePath, int fileType,int tagId) {
		ContentValues values = new ContentValues();
		values.put("tag_id", tagId);
		values.put("name", fileName);
		values.put("path",filePath);
		values.put("type", fileType);
		// add_time records the moment of tagging in epoch milliseconds.
		values.put("add_time", System.currentTimeMillis());
		db.insert(tabName, null, values);
		
		return true;
	}

	/**
	 * 通过标签ID获取所以相关的文件
	 * @param tagId
	 * @return
	 */
	public ArrayList<VOTagFiles> getTagFilesByTagId(int tagId) {
		ArrayList<VOTagFiles> out = new ArrayList<VOTagFiles>();
		String where = " tag_id = ? ";
		String[] whereValue = { tagId + "" };
		// The column indexes below assume the table order _id, name, type, add_time, tag_id, path.
		Cursor cursor = db.query(tabName, null, where, whereValue, null, null,null);
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			String name = cursor.getString(1);
			int fileType = cursor.getInt(2);
			Date createTime = new Date(cursor.getLong(3));
			int filesTagId = cursor.getInt(4);
			String path = cursor.getString(5);
			// Existence is checked with java.io.File on the stored path. A row whose path is
			// missing is deleted instead of returned, and because that delete matches on path
			// alone, the path's rows under every tag are removed, not only this tag's.
			File file = new File(path);
			if (file.exists()) {
				VOTagFiles vo = new VOTagFiles(id, name, path, createTime,
						fileType, filesTagId);
				out.add(vo);
				continue;
			} else {
				deleteTagFilesByTagFilesPath(path);
			}

		}
		cursor.close();
		return out;
	}

	/**
	 * 单个删除标签
	 * @param tagFilesPath
	 * @return
	 */
	public boolean deleteTagFilesByTagFilesPath(String tagFilesPath) {
		// True when at least one row was removed; a path linked to three tags removes three rows.
		int nums = db.delete(tabName, "path=?", new String[] { tagFilesPath });
		return nums > 0;
	}
	/**
	 * 从一个标签中删除文件
	 * @param tagFilesPath
	 * @param tagId
	 * @return
	 */
	public boolean deleteTagFile(String tagFilesPath, int tagId) {
		// Narrower than the path-only delete: with tag_id in the condition, only the link to that
		// one tag is removed and other tags keep the file.
		int nums = db.delete(tabName, "path=? and tag_id=?", new String[] { tagFilesPath, tagId + "" });
		return nums > 0;
	}
	/**
	 * 整体删除通过tagId
	 * @param tagId
	 */
	public void deleteTagFilesByTagId(int tagId) {
		// Removes every file link of the tag without touching the tag row itself.
		db.delete(tabName, "tag_id = ?", new String[] { tagId+"" });
	}

	/**
	 * 整体删除所有的标签
	 */
	public void deleteAll() {
		db.delete(tabName, null, null);
	}
}
