/*
 * Forwards byte-count progress to a BackgroudTask. The constructor sets the task's maximum and
 * keeps a readable total. Each onProgress call then updates the task's text and bar, or closes the
 * source stream once the user has cancelled.
 */
package com.valvolio.quicksend;

import android.app.Activity;

import com.valvolio.java.BackgroudTask.BackgroudTask;

import java.io.IOException;
import java.io.InputStream;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.FeUtil;

public class BackgroudTaskProgressListerner implements ProgressListener{
	private BackgroudTask task     = null;
	private String        lenStr   = null;
	private InputStream   sourceStream=null;
	private Activity      parent = null;
	public BackgroudTaskProgressListerner(BackgroudTask task,int len,Activity parent){
		this.task = task;
		this.parent = parent;
		task.setMax(len,this.parent);
		// A non-positive length stays a plain number, so 0 shows as "0"; a positive length is
		// formatted by FeUtil.getPrettyFileSize.
		lenStr = len+"";
		if(len>0){
			lenStr = FeUtil.getPrettyFileSize(len);
		}
	}
	public BackgroudTaskProgressListerner(BackgroudTask task,int len,InputStream source,Activity parent){
		this.task = task;
		this.parent = parent;
		this.sourceStream = source;
		task.setMax(len,this.parent);
		lenStr = len+"";
		if(len>0){
			lenStr = FeUtil.getPrettyFileSize(len);
		}
	}
	@Override
	public void onProgress(long len, long current) {
		String proLen = FeUtil.getPrettyFileSize(current);
		// After a user cancel, the task is left untouched and the source stream, if one was given,
		// is closed.
		if(task.isCancelByUser()){
			if(sourceStream != null ){
				try {
					sourceStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		task.setText(FileLister.getInstance().getString(R.string.uploading_transffere)+proLen+" / "+lenStr,FileLister.getInstance());
		// The cast truncates current to int, the same type that setMax received.
		task.setProgress((int)current,this.parent);
	}

}
