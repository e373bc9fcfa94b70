package com.valvolio.java.BackgroudTask;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.holoeverywhere.app.ProgressDialog;

import obbetra.fpuemclgs.R;

/**
 * A job on a worker thread with an optional progress dialog. start(Context) shows the dialog
 * (when asked for and the context is an activity) and calls onStart on the UI thread, runs doWork
 * on a new thread, then calls onEnd on the UI thread. The dialog's Cancel button (or the back key)
 * cancels the task: the worker is interrupted and onCancel runs instead of onEnd.
 * <p>
 * The setters may be called from any thread; the dialog is updated on the UI thread. The Context
 * they take resolves string ids.
 */
public class BackgroudTask {

	private final BackgroudCallbacks mCallbacks;
	private final boolean mShowDialog;
	private final boolean mShowProgress;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private volatile boolean mStarted = false;
	private volatile boolean mCancelByUser = false;
	private volatile boolean mEnded = false;
	private boolean mDeamon = false;
	private volatile Object mTag;
	private Thread mWorker;
	private ProgressDialog mDialog;

	private CharSequence mTitle;
	private CharSequence mText;
	private int mMax = 100;
	private int mProgress = 0;

	/** A task with a progress dialog showing a message. */
	public BackgroudTask(BackgroudCallbacks callbacks) {
		this(callbacks, true, false);
	}

	/** showDialog false runs the task with no dialog at all. */
	public BackgroudTask(BackgroudCallbacks callbacks, boolean showDialog) {
		this(callbacks, showDialog, false);
	}

	/**
	 * showProgress gives the dialog a progress bar (setMax, setProgress) and keeps it open after
	 * the work, showing the last text set, until the user closes it.
	 */
	public BackgroudTask(BackgroudCallbacks callbacks, boolean showDialog, boolean showProgress) {
		mCallbacks = callbacks;
		mShowDialog = showDialog;
		mShowProgress = showProgress;
	}

	/** Starts the task; a task already running is not started again. */
	public void start(final Context context) {
		synchronized (this) {
			if (mStarted)
				return;
			mStarted = true;
			mCancelByUser = false;
			mEnded = false;
		}
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (mShowDialog)
					showDialog(context);
				mCallbacks.onStart(BackgroudTask.this);
				if (mCancelByUser) {
					mStarted = false;
					return;
				}
				mWorker = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							mCallbacks.doWork(BackgroudTask.this);
						} catch (Throwable t) {
							t.printStackTrace();
						} finally {
							mStarted = false;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						}
					}
				}, "BackgroudTask");
				mWorker.setDaemon(mDeamon);
				mWorker.start();
			}
		});
	}

	private void finish() {
		mEnded = true;
		if (mCancelByUser)
			return;
		if (mDialog != null && !mShowProgress)
			dismissDialog();
		mCallbacks.onEnd(this);
		if (mDialog != null && mShowProgress && mDialog.isShowing()) {
			// the work is done: the button now only closes the dialog
			if (mDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
				mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.Okay);
		}
	}

	/** Cancels the task for the user: the worker is interrupted and onCancel runs. */
	public void CancelByUser() {
		synchronized (this) {
			if (mCancelByUser || mEnded && !mStarted)
				return;
			mCancelByUser = true;
		}
		Thread worker = mWorker;
		if (worker != null)
			worker.interrupt();
		runOnUi(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				mCallbacks.onCancel(BackgroudTask.this);
			}
		});
	}

	public boolean isCancelByUser() {
		return mCancelByUser;
	}

	/** True from start until the work has returned. */
	public boolean isStarted() {
		return mStarted;
	}

	/** Whether the worker thread is a daemon thread; set before start. */
	public void setDeamon(boolean deamon) {
		mDeamon = deamon;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	public void setDlgTitle(int resId, Context context) {
		setDlgTitle(context.getString(resId), context);
	}

	public void setDlgTitle(final String title, Context context) {
		mTitle = title;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null)
					mDialog.setTitle(mTitle);
			}
		});
	}

	public void setText(int resId, Context context) {
		setText(context.getString(resId), context);
	}

	public void setText(final String text, Context context) {
		mText = text;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null)
					mDialog.setMessage(mText);
			}
		});
	}

	public void setMax(int max, Context context) {
		mMax = max;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null)
					mDialog.setMax(mMax);
			}
		});
	}

	public void setProgress(int progress, Context context) {
		mProgress = progress;
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null)
					mDialog.setProgress(mProgress);
			}
		});
	}

	/** Fills the progress bar. */
	public void setProgressUpToMax(Context context) {
		setProgress(mMax, context);
	}

	private void showDialog(Context context) {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing())
			return;
		mDialog = new ProgressDialog(context);
		if (mShowProgress) {
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setMax(mMax);
			mDialog.setProgress(mProgress);
		} else {
			mDialog.setIndeterminate(true);
		}
		if (mTitle != null)
			mDialog.setTitle(mTitle);
		mDialog.setMessage(mText != null ? mText : context.getText(R.string.deal_with));
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mEnded)
							dismissDialog();
						else
							CancelByUser();
					}
				});
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!mEnded)
					CancelByUser();
			}
		});
		mDialog.show();
	}

	private void dismissDialog() {
		if (mDialog != null) {
			try {
				if (mDialog.isShowing())
					mDialog.dismiss();
			} catch (RuntimeException e) {
				// the activity is already gone
			}
		}
	}

	private void runOnUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mHandler.post(r);
	}
}
