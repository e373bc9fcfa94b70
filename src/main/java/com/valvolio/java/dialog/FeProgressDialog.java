/*
 * Builds the progress dialog used by ProgressTask: an AlertDialog with a custom view that holds a
 * main bar, a sub bar and a message line, all driven by the setter methods. Its negative button
 * cancels the owning task. When FileLister.isForceUpdateProgressDialog is set, the dialog instead
 * gets the update title and cannot be cancelled, and the flag is reset to false.
 */
package com.valvolio.java.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.valvolio.java.task.ProgressTask;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;

public class FeProgressDialog extends AlertDialog
{

	private Context mContext;
	/**
	 * Task whose cancel(true) runs when the Cancel button is pressed.
	 */
	private ProgressTask<? ,? ,?> mTask;
	private View mProgressView;
	private ProgressBar mProgressBar;
	private ProgressBar mSubProgressBar;
	private TextView mMessage;

	public FeProgressDialog(Context context, ProgressTask<? ,? ,?> task)
	{
		super(context);
		mContext = context;
		mTask = task;
		initView();
	}

	private void initView()
	{
		setTitle(R.string.deal_with);

		mProgressView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.progress_dialog, null);
		mProgressBar = (ProgressBar) mProgressView.findViewById(R.id.progress_bar);
		mSubProgressBar= (ProgressBar)mProgressView.findViewById(R.id.sub_progress_bar);
		mMessage = (TextView) mProgressView.findViewById(R.id.progress_text);
		mMessage.setShadowLayer(mContext.getResources().getDimensionPixelSize(R.dimen.dialog_content_shadow_size), mContext
				.getResources().getDimensionPixelSize(R.dimen.shadow_Dx), mContext.getResources()
				.getDimensionPixelSize(R.dimen.shadow_Dy), 0);

		mMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(
				R.dimen.dialog_content_text_small_size));

		// Starts at 0 of 1, so the bar stays empty until a caller sets a real maximum.
		mProgressBar.setMax(1);
		mProgressBar.setProgress(0);
		mMessage.setText("");
		setView(mProgressView);
		// The flag works as a one-shot switch: only the next dialog built after it is set loses
		// the Cancel button.
		if (FileLister.isForceUpdateProgressDialog)
		{
			setTitle(R.string.is_update);
			setCancelable(false);
			FileLister.isForceUpdateProgressDialog = false;
		}
		else
		{
			setButton(BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mTask.cancel(true);
				}
			});
		}
	}
	public void setMessage(int messageId)
	{
		mMessage.setText(messageId);
	}

	@Override
	public void setMessage(CharSequence message)
	{
		mMessage.setText(message);
	}
	/**
	 * Sets the sub bar's range and makes the bar visible; setSubMax changes only the range.
	 */
	public void enableSubProgress(final int max) {
		mSubProgressBar.setMax(max);
		mSubProgressBar.setVisibility(View.VISIBLE);
	}
	public void setMax(int max)
	{
		mProgressBar.setMax(max);
	}
	public void setSubMax(int max)
	{
		mSubProgressBar.setMax(max);
	}
	public void setProgress(int progress)
	{
		mProgressBar.setProgress(progress);
	}
	public void setSubProgress(int progress)
	{
		mSubProgressBar.setProgress(progress);
	}
	public void incrementProgressBy(int diff)
	{
		mProgressBar.incrementProgressBy(diff);
	}
	public void incrementSubProgressBy(int diff)
	{
		mSubProgressBar.incrementProgressBy(diff);
	}
	/**
	 * Adds the whole maximum, which ProgressBar clamps to max, e.g. with max 10 and progress 3 the
	 * result is 13, clamped to 10.
	 */
	public void setProgressUpToMax()
	{
		mProgressBar.incrementProgressBy(mProgressBar.getMax());
	}
	public void setSubProgressUpToMax()
	{
		mSubProgressBar.incrementProgressBy(mSubProgressBar.getMax());
	}

}
