/*
 * Reads and writes rows of the tag table, each holding a name, a creation time in milliseconds and
 * a colour index, through one writable database opened at construction. Names are the lookup key
 * for existence checks and renames, while deletion goes by the numeric _id.
 */
package com.valvolio.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import obbetra.fpuemclgs.dataprovider.base.DAOBase;

public class DAOTag extends DAOBase {
	public static String tabName = "tag";
	public SQLiteDatabase db = null;
	public DAOTag(Context con) {
		super(con);
		// Every query and write below uses this one handle; no method here opens or closes it.
		db = myHelper.getWritableDatabase(); 
	}
	/**
	 * 验证改标签名称是否存在
	 * @param name
	 * @return
	 */
	public boolean isExist(String name){
        boolean out =false;
		String where = "name =?";
		String[] whereValue = {name};
		// True when at least one row has exactly this name; the cursor is closed before returning
		// so it is not left open after each check.
		Cursor cursor = db.query(tabName, null, where, whereValue, null, null, null);
		if(cursor.getCount() != 0) out = true;
		cursor.close();
		return out;
	}
	/**
	 * 得到所有的标签
	 * @return
	 */
	public ArrayList<VOTag> getAllTags() {
		ArrayList<VOTag> out = new ArrayList<VOTag>();
		// A null projection returns all columns in table order, so the indexes 0 to 3 below assume
		// the order _id, name, create_time, color_id.
		Cursor cursor = db.query(tabName, null, null, null, null, null, null);
		while(cursor.moveToNext()){
			int id = cursor.getInt(0);
			String name = cursor.getString(1);
			// create_time holds epoch milliseconds, as written by System.currentTimeMillis in
			// addTagToDB.
			Date createDate = new Date(cursor.getLong(2));
			int colorId = cursor.getInt(3);
			out.add(new VOTag(id, name,createDate,colorId));
		}
		cursor.close();
		return out;
	}
	/**
	 * 添加标签
	 * @param name
	 */
	public void addTagToDB(String name,int color){
		ContentValues values = new ContentValues();
		values.put("name", name);
		// No uniqueness check happens here; TagManager.checkTagName checks the name before this
		// insert.
		values.put("create_time", System.currentTimeMillis());
		values.put("color_id", color);
		db.insert(tabName, null, values);
	}
	/**
	 * @param name
	 * @param createTime 原标签创建时间
	 */
	public void addOldTagToDB(String name, int color,long createTime){
		ContentValues values = new ContentValues();
		values.put("name", name);
		// Same insert as addTagToDB, except that the caller's creation time is stored instead of
		// the current time.
		values.put("create_time", createTime);
		values.put("color_id", color);
		db.insert(tabName, null, values);
	}

	/**
	 * 根据旧标签名修改标签名
	 * @param oldName
	 * @param newName
	 */
	public void updateTagByName(String oldName, String newName,int color) {
		ContentValues values = new ContentValues();
		values.put("name", newName);
		values.put("color_id", color+"");
		// Every row whose name equals oldName is renamed and recoloured; if no row matches,
		// nothing changes.
		db.update(tabName, values, "name=?", new String[] { oldName });
	}

	/**
	 * 删除标签
	 * @param id
	 */
	public void deleteTagById(int id) {
		// Only the tag row goes; TagManager.deleteTagByTagId removes the tag's file rows before
		// calling this.
		db.delete(tabName, "_id=?", new String[] { id + "" });
	}

	/**
	 * 清空标签
	 */
	public void deleteAll() {
		db.delete(tabName, null, null);
	}
}
