/*
 * Builds the alert dialogs for tagging: confirming deletion of tags or of file links, creating or
 * editing a tag with a name field and a colour grid, and picking a tag for a set of paths. Each
 * confirmed action goes through TagManager and then refreshes the file list when a FileLister
 * instance exists. Every dialog passes through setDialogDismissListener, which records it as the
 * last one shown. When no FileLister exists, closing that last dialog finishes the host activity.
 */
package com.valvolio.tag;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.ListView;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;

public class TagDialogs {
	/**
	 * Set only by showTagListDialog, so its buttons and item clicks can close it; the other
	 * dialogs close through their own buttons.
	 */
	private static AlertDialog currentDialog = null;
	/**
	 * The tag dialog shown last; only its dismiss may finish the host activity.
	 */
	private static AlertDialog lastDialog = null;
	
	/**
	 * 删除标签
	 * @param activity
	 * @param tags
	 */
	public static void showDeleteTagDialog(final Activity activity,final ArrayList<VOTag> tags) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.delete);
		builder.setMessage(R.string.delete_confirm);
		builder.setPositiveButton(activity.getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (VOTag vo : tags) {
							// Goes through TagManager, so each tag's file links are deleted before
							// its tag row.
							TagManager.deleteTagByTagId(vo.getId());
						}
						// The refresh runs once after all deletions rather than once per tag.
						refreshFE();
					}
				});
		setDialogCancelBut(builder);
		AlertDialog dialog = builder.create();
		setDialogDismissListener(dialog,activity);
		dialog.show();
	}
	/**
	 * 删除标签中被标记的文件
	 * @param activity
	 * @param files
	 */
	public static void showDeleteTagFilesDialog(final Activity activity,final ArrayList<VOTagFiles> files) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.delete);
		builder.setMessage(R.string.tag_dialog_remove);
		builder.setPositiveButton(activity.getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each file leaves only the tag it was listed under.
						for(VOTagFiles file :files){
							TagManager.deleteFileFromTag(file.getPath(), file.getTagId());
						}
						refreshFE();
					}
				});
		setDialogCancelBut(builder);
		AlertDialog dialog = builder.create();
		setDialogDismissListener(dialog,activity);
		dialog.show();
	}
	/**
	 * 创建标签
	 * @param activity
	 * @param paths
	 */
	public static void showNewTagDialog(final Activity activity,final ArrayList<String> paths) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.new_tag);
		// The edit dialog uses the same layout; the grid selection starts on whatever colour index
		// the shared TagColorManager field already holds.
		View contentView = LayoutInflater.from(activity).inflate(R.layout.tag_dialog_new, null);
		final EditText tagNameText = (EditText) contentView.findViewById(R.id.tag_dialog_new_edittext);
		tagNameText.setHint(R.string.new_tag);
		GridView gridView = (GridView) contentView.findViewById(R.id.tag_dialog_new_gridview);
		final TagColorManager.ColorGridViewAdapter colorGridViewAdapter = TagColorManager.getColorGridViewAdapter(activity);
		gridView.setAdapter(colorGridViewAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Storing the position first means the notifyDataSetChanged redraw paints this
				// cell black and every other cell white; the direct border change marks the tapped
				// cell at once.
				TagColorManager.setCurrentFocusId(position);
				view.findViewById(R.id.item_imageview_border).setBackgroundResource(R.color.black);
				colorGridViewAdapter.notifyDataSetChanged();
			}
		});
		builder.setView(contentView);
		builder.setPositiveButton(activity.getString(R.string.create),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String tagName = tagNameText.getText().toString();
						// checkTagName rejects an empty or existing name with a toast. On success
						// the tag is inserted, and because at least one tag now exists, the
						// add-file flow shows the tag list for paths when paths is not null.
						if(TagManager.checkTagName(tagName,activity)){
							TagManager.addNewTagToDB(tagName, activity, paths, TagColorManager.getCurrentFocusId());
						}else{
							// Reopens through TagManager, which first applies the tag-count limit.
							// The new dialog registers itself as the last one before this one
							// closes, so closing this one does not finish the activity.
							TagManager.showNewTagDialog(activity, paths);
						}
						refreshFE();
					}
				});
		setDialogCancelBut(builder);
		AlertDialog dialog = builder.create();
		setDialogDismissListener(dialog,activity);
		dialog.show();
	}
	/**
	 * 更新标签
	 * @param activity
	 * @param tagOldName
	 */
	public static void showUpdataTagDialog(final Activity activity,final String tagOldName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.edit);
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.tag_dialog_new, null);
		final EditText tagNameText = (EditText) contentView
				.findViewById(R.id.tag_dialog_new_edittext);
		// The hint doubles as the fallback name when the field is left empty.
		tagNameText.setHint(tagOldName);
		// The grid starts on the tag's own colour.
		for (VOTag tag : TagManager.getAllTags())
			if (tag.getName().equals(tagOldName))
				TagColorManager.setCurrentFocusId(tag.getColorId());
		GridView gridView = (GridView) contentView.findViewById(R.id.tag_dialog_new_gridview);
		final TagColorManager.ColorGridViewAdapter colorGridViewAdapter = TagColorManager.getColorGridViewAdapter(activity);
		gridView.setAdapter(colorGridViewAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				TagColorManager.setCurrentFocusId(position);
				view.findViewById(R.id.item_imageview_border).setBackgroundResource(R.color.black);
				colorGridViewAdapter.notifyDataSetChanged();
			}
		});
		builder.setView(contentView);
		builder.setPositiveButton(activity.getString(R.string.create),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String tagNewName = tagNameText.getText().toString();
						// Empty input keeps the old name. The color is the grid choice, which starts
						// on the tag's own colour. A new name must not be taken by another tag.
						if ("".equals(tagNewName))
							tagNewName = (String) tagNameText.getHint();
						// Keeping the same name skips checkTagName, which would otherwise report
						// the tag's own name as a repeat. A rejected new name returns without
						// saving.
						if (!tagNewName.equals(tagOldName) && !TagManager.checkTagName(tagNewName, activity))
							return;
						TagManager.updateTagByName(tagOldName, tagNewName,TagColorManager.getCurrentFocusId());
						refreshFE();
					}
				});
		setDialogCancelBut(builder);
		AlertDialog dialog = builder.create();
		setDialogDismissListener(dialog,activity);
		dialog.show();
	}
	/**
	 * 显示标签列表
	 * @param activity
	 * @param paths
	 */
	public static void showTagListDialog(final Activity activity,final ArrayList<String> paths) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.tag_list);
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_tag_list, null);
		Button newBut = (Button) view.findViewById(R.id.new_tag);
		newBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TagManager.showNewTagDialog(activity,paths);
				// Order matters: the new-tag dialog is shown first so it becomes lastDialog, and
				// dismissing this list afterwards does not finish the activity.
				TagDialogs.currentDialogDismiss();
				refreshFE();
			}
		});
		Button cleanTag = (Button) view.findViewById(R.id.tag_clean);
		cleanTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes every tag link of each selected path, under all tags.
				for(String path :paths)
					TagManager.deleteFilesByPath(path);
				TagDialogs.currentDialogDismiss();
				refreshFE();
			}
		});
		ListView tagList = (ListView) view.findViewById(R.id.tag_list);
		// Kept final so the item listener can map a clicked position back to its tag. Names are
		// added in the same order, so row i of the list is tagVOList.get(i).
		final ArrayList<VOTag> tagVOList = TagManager.getAllTags();
		ArrayList<String> tagNameList = new ArrayList<String>();
		for(VOTag tag :tagVOList){
			tagNameList.add(tag.getName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,tagNameList);
		tagList.setAdapter(adapter);
		tagList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				for(String path :paths){
					String fileName = TagManager.getFileNameByFilePath(path);
					int fileType = TagManager.getTagFileType(path);
				// A path already linked to the chosen tag with the same name and type is skipped.
				// addFileToDB also skips paths that are empty or do not exist as a File, and shows
				// a toast for each file it adds.
				if(TagManager.checkTagFilesName(fileName,path,fileType,tagVOList.get(position).getId(),activity))
						TagManager.addFileToDB(tagVOList.get(position).getId(), fileName, path, fileType);
				}
				TagDialogs.currentDialogDismiss();
				refreshFE();
			}
		});
		builder.setView(view);
		setDialogCancelBut(builder);
		// Stored so that the listeners above can dismiss this dialog.
		currentDialog = builder.create();
		setDialogDismissListener(currentDialog,activity);
		currentDialog.show();
	}
	/**
	 * 对话框隐藏
	 */
	private static void currentDialogDismiss(){
		// Null only until the first tag list is shown. After that it points at the most recent one
		// even if that dialog is already closed, and dismissing a closed dialog has no effect.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
	}
	/**
	 * FE刷新
	 */
	private static void refreshFE() {
		// Without an instance there is nothing to refresh; the tag data is already written.
		if (FileLister.getInstance() != null) {
			FileLister.getInstance().refresh();
		}
	}
	/**
	 * AlertDialog消失响应事件
	 * @param dialog
	 * @param acticity
	 */
	private static void setDialogDismissListener(AlertDialog dialog,final Activity acticity){
		// Each new dialog replaces the previous one here. An older dialog that closes after a
		// newer one has opened therefore does not finish the activity.
		lastDialog = dialog;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				// With no FileLister instance, the host activity is finished once the last tag
				// dialog closes (not one that another follows), unless it is already finishing.
				if ((FileLister.getInstance() == null) && (dialog == lastDialog) && (!acticity.isFinishing())) {
					acticity.finish();
				}
			}			
		});
	}
	/**
	 * AlertDialog编辑取消按操作
	 * @param builder
	 */
	private static void setDialogCancelBut(AlertDialog.Builder builder){
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel also dismisses the dialog, so the dismiss listener above still runs and
				// may finish the activity.
				dialog.cancel();
			}
		});
	}
}
