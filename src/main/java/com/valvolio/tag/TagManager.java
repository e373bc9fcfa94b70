package com.valvolio.tag;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;

import java.io.File;
import java.util.ArrayList;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Static entry point for tags. It wraps the two DAOs and routes to the dialogs.
 */
public class TagManager {
	/** 
	 * 创建新标签
	 */
	public static final int SHOWNEWTAGDIALOG = 0;
	/** 
	 * 把文件标记到标签中
	 */
	public static final int SHOWADDFILETOTAGDIALOG = 0x01;
	/**
	 * 更新标签
	 */
	public static final int SHOWUPDATETAGDIALOG = 0x02;
	
	/**
	 * 显示任务管理的对话框
	 * @param activity
	 * @param paths
	 */
	public static void showAddFileToTagDialog(Activity activity,ArrayList<String> paths) {
		ArrayList<VOTag> list = TagManager.getAllTags();
		// With no tags yet, creation is offered first. addNewTagToDB calls back here, so the list
		// appears after the first tag is saved.
		if (list.size() == 0) {// 创建标签或者取消
			TagDialogs.showNewTagDialog(activity,paths);
		} else// 选择标签或创建标签
			if(paths!=null){
				TagDialogs.showTagListDialog(activity,paths);
			}
	}

	/**
	 * 通过标签ID获得所有的标签关联的文件
	 * @param tagId
	 * @return
	 */
	public static ArrayList<VOTagFiles> getTagFilesByTagId(int tagId) {
		return daoTagFiles.getTagFilesByTagId(tagId);
	}
	/**
	 * 获得所有的标签
	 * @return
	 */
	public static ArrayList<VOTag> getAllTags() {
		return daoTag.getAllTags();
	}
	/**
	 * 文件是已经被标签
	 * @param path
	 * @return
	 */
	public static boolean isFileHasTag(String path){
		if(TextUtils.isEmpty(path)) return false;
		return daoTagFiles.isExist(path);
	}
	private static DAOTag daoTag = null;
	private static DAOTagFiles daoTagFiles = null;
	static{
		openDb(FileLister.getInstance());
	}
	/**
	 * Opens the DAOs on the database of con's application; FileLister calls it when an
	 * application starts, so the DAOs never keep the handle of an earlier one.
	 */
	public static void openDb(Context con) {
		daoTag = new DAOTag(con);
		daoTagFiles = new DAOTagFiles(con);
	}
	/**
	 * 创建标签
	 * @param activity
	 */
	public static void showNewTagDialog(Activity activity,ArrayList<String> paths){
		ArrayList<VOTag> list  = daoTag.getAllTags();
		int size = list.size();
		int nums = FeFunctionSwitch.getLimitTagNums();
		// A limit of 0 or less means no limit. For example, a limit of 3 with 3 existing tags
		// shows the purchase dialog instead.
		if (nums > 0 && size >= nums) {
			FeDialog.showPurchaseDialog(FileLister.getInstance().getCurrentPageData(),
					FileLister.getInstance(), R.string.tip,R.string.fe_tag_tip,-1);
		} else {
			TagDialogs.showNewTagDialog(activity, paths);
		}
	}
	/**
	 * 更新标签
	 * @param activity
	 * @param tagOldName
	 */
	public static void showUpdateDialog(Activity activity, String tagOldName) {
		TagDialogs.showUpdataTagDialog(activity, tagOldName);
	}
	/**
	 * 删除标签对话框
	 * @param activity
	 * @param tagNames
	 */
	public static void showDeleteTagDialog(Activity activity,ArrayList<VOTag> tagNames){
		TagDialogs.showDeleteTagDialog(activity, tagNames);
	}
	/**
	 * 删除标签中被标记的文件
	 * @param activity
	 * @param paths
	 */
	public static void showDeleteTagFilesDialog(Activity activity,ArrayList<VOTagFiles> paths){
		TagDialogs.showDeleteTagFilesDialog(activity, paths);
	}
	
	/**
	 * 新建标签到数据库
	 * @param tagName
	 * @param activity
	 * @param paths
	 * @param colorId
	 */
	public static void addNewTagToDB(String tagName,Activity activity,ArrayList<String> paths,int colorId){
		daoTag.addTagToDB(tagName,colorId);
		showAddFileToTagDialog(activity,paths);
	}
	/**
	 * 修改标签
	 * @param oldName
	 * @param newName
	 */
	public static void updateTagByName(String oldName,String newName,int colorId) {
		daoTag.updateTagByName(oldName, newName, colorId);
	}
	/**
	 * 删除标签
	 * @param tagId
	 */
	public static void deleteTagByTagId(int tagId) {
		// File rows are removed first, then the tag row itself.
		daoTagFiles.deleteTagFilesByTagId(tagId);
		daoTag.deleteTagById(tagId);
	}
	/**
	 * 标签添加文件
	 * @param tagId
	 * @param fileName
	 * @param filePath
	 * @param fileType
	 */
	public static void addFileToDB(int tagId,String fileName, String filePath, int fileType){
		// Null, empty or nonexistent paths are skipped silently, with no toast.
		if(checkFilePath(filePath)){
			daoTagFiles.addFileToTag(fileName,filePath, fileType, tagId);
			FeUtil.showToastSafeWay(R.string.tag_success);
		}
	}
	/**
	 * 删除标签下文件
	 * @param filePath
	 */
	public static void deleteFilesByPath(String filePath) {
		daoTagFiles.deleteTagFilesByTagFilesPath(filePath);
	}
	/**
	 * 从一个标签中删除文件
	 * @param filePath
	 * @param tagId
	 */
	public static void deleteFileFromTag(String filePath, int tagId) {
		daoTagFiles.deleteTagFile(filePath, tagId);
	}
	/**
	 * 得到标签文件类型，内部文件或者VFS文件
	 * @param path
	 * @return
	 */
	public static int getTagFileType(String path){
		return (path.startsWith("/") || path.startsWith("file://")) ? DAOTagFiles.INTERNAL_FILE: DAOTagFiles.VFS_FILE;
	}
	public static boolean checkTagFilesName(String FileName,String filePath,int FileType, int TagId,Activity activity) {
		// True when the file is not yet under this tag.
		boolean out = true;
		if (daoTagFiles.isExist(FileName,filePath,FileType,TagId)) {
			out = false;
		}
		return out;
	}
	public static boolean checkTagName(String tagName, Activity activity) {
		boolean out = true;
		// Both checks always run, so an empty name that is also stored shows two toasts.
		if ("".equals(tagName)) {
			FeUtil.showToast(activity, R.string.input_correct_value, true);
			out = false;
		}
		if (daoTag.isExist(tagName)) {
			FeUtil.showToast(activity, R.string.tag_repeat, true);
			out = false;
		}
		return out;
	}
	/**
	 * 验证文件路径是否正确
	 * @param path
	 * @return
	 */
	private static boolean checkFilePath(String path){
		boolean out = true;
		if (path == null) {
			out = false;
		} else {
			if ("".equals(path)) {
				out = false;
			}
			File file = new File(path);
			if (!file.exists()){
				out = false;
			}
		}
		return out;
	}
	/**
	 * Returns the last path segment, e.g. "/a/b/c.txt" gives "c.txt".
	 */
	public static String getFileNameByFilePath(String filePath) {
		return new File(filePath).getName();
	}
}
