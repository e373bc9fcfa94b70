/*
 * AsyncTask base that shows a FeProgressDialog from onPreExecute until the task finishes or is
 * cancelled. The background work can update the dialog's title, message and two progress bars.
 * Every update goes through runSafe, which posts to the activity's UI thread when called from
 * another thread and runs at once otherwise. Updates made from doInBackground are therefore
 * applied later, not before the call returns.
 */
package com.valvolio.java.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.valvolio.java.dialog.FeProgressDialog;

public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private Activity mActivity;
	private FeProgressDialog mDialog;
	/**
	 * Thread that ran the constructor, taken as the UI thread, so the task must be built on the UI
	 * thread, which also creates the dialog.
	 */
	private Thread mUiThread;

	public ProgressTask(Activity activity)
	{
		mActivity = activity;
		mUiThread = Thread.currentThread();
		mDialog = new FeProgressDialog(mActivity, this);
		mDialog.setCanceledOnTouchOutside(false);
	}

	public Activity getActivity()
	{
		return mActivity;
	}

	public ProgressTask<Params, Progress, Result> setTitle(int titleId)
	{
		return setTitle(mActivity.getString(titleId));
	}

	public ProgressTask<Params, Progress, Result> setTitle(final String title)
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.setTitle(title);
			}
		});
		return this;
	}

	public ProgressTask<Params, Progress, Result> setMessage(int messageId)
	{
		return setMessage(mActivity.getString(messageId));
	}

	public ProgressTask<Params, Progress, Result> setMessage(final String message)
	{
		runSafe(new Runnable()
		{
			@Override
			public void run()
			{
				if (mDialog != null)
					mDialog.setMessage(message);
			}
		});
		return this;
	}

	public void enableSubProgress(final int max)
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.enableSubProgress(max);
			}
		});
	}

	public void setMax(final int max)
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.setMax(max);
			}
		});
	}
	public void setSubMax(final int max)
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.setSubMax(max);
			}
		});
	}

	public void setProgress(final int progress)
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.setProgress(progress);
			}
		});
	}

	public void setSubProgress(final int progress)
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.setSubProgress(progress);
			}
		});
	}
	public void incrementProgressBy(final int diff)
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.incrementProgressBy(diff);
			}
		});
	}
	public void incrementSubProgressBy(final int diff)
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.incrementSubProgressBy(diff);
			}
		});
	}

	public void setProgressUpToMax()
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.setProgressUpToMax();
			}
		});
	}
	public void setSubProgressUpToMax()
	{
		runSafe(new Runnable()
		{
			public void run()
			{
				if (mDialog != null)
					mDialog.setSubProgressUpToMax();
			}
		});
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// The dialog's Cancel button calls cancel(true), which leads to onCancelled and then
		// onFinished.
		mDialog.show();
	}

	@Override
	protected void onPostExecute(Result result)
	{
		super.onPostExecute(result);

		onFinished();
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		onFinished();
	}

	/**
	 * Dismisses the dialog only while it is still showing, and swallows any exception from dismiss
	 * so that it does not propagate.
	 */
	protected void onFinished()
	{
		if (mDialog != null && mDialog.isShowing())
		{
			try
			{
				mDialog.dismiss();
			}
			catch (Exception e)
			{
				
			}
		}
	}

	protected void runSafe(Runnable runnable)
	{
		// Compares the current thread with the constructor's thread, e.g. a call from
		// doInBackground is posted with runOnUiThread while a call from onPreExecute runs at once.
		if (Thread.currentThread() != mUiThread)
		{
			mActivity.runOnUiThread(runnable);
		}
		else
		{
			runnable.run();
		}
	}

}
