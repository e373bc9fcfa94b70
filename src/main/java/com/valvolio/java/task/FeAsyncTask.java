/*
 * AsyncTask base that can show an inline loading overlay, found in the current legacy page's
 * outermost layout, instead of a dialog. setShowProgress must be called before execute so that
 * onPreExecute finds the overlay. It takes the page from a given provider or from FileLister's
 * current provider, and does nothing for providers that are not LegacyDataProviderBase. onFinished
 * hides the overlay after both normal completion and cancellation.
 */
package com.valvolio.java.task;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.settings.FileGeneralSetting;

public abstract class FeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{

	private Activity mActivity;
	private RelativeLayout load_progress;
	private FrameLayout outermost;
	private boolean mShowDialog;

	public FeAsyncTask(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * Same as setShowProgress(boolean), but the page comes from the given provider rather than the
	 * current one.
	 */
	public FeAsyncTask<Params, Progress, Result> setShowProgress(boolean show, FeDataProvider provider)
	{
		mShowDialog = show;
		if (mShowDialog)
		{
			if (provider instanceof LegacyDataProviderBase)
			{
				LegacyDataProviderBase legacyDataProviderBase = (LegacyDataProviderBase) provider;
				initProgress(legacyDataProviderBase.mPageData);
			}
		}

		return this;
	}

	public FeAsyncTask<Params, Progress, Result> setShowProgress(boolean show)
	{
		mShowDialog = show;
		if (mShowDialog)
		{
			if (FileLister.getInstance().getCurrentProvider() instanceof LegacyDataProviderBase)
			{
				LegacyDataProviderBase provider = (LegacyDataProviderBase) FileLister.getInstance()
						.getCurrentProvider();
				initProgress(provider.mPageData);
			}
		}

		return this;
	}

	private void initProgress(LegacyPageData legacyPageData)
	{
		outermost = legacyPageData.getOutermost();
		// Without an outermost layout both fields stay null, and the overlay steps in onPreExecute
		// and onFinished are skipped.
		if (outermost != null)
		{
			load_progress = (RelativeLayout) outermost.findViewById(R.id.load_progress_linearlayout);
			// theme mode 1 uses the dark colours
			if (FeApp.getSettings().getFeThemeMode() == FileGeneralSetting.DARK_THEME)
			{
				load_progress.setBackgroundColor(Color.parseColor("#181b1f"));
				TextView load_progress_textview = (TextView) outermost.findViewById(R.id.load_progress_textview);
				load_progress_textview.setTextColor(Color.parseColor("#a3a3a3"));
			}
		}
	}

	public FeAsyncTask<Params, Progress, Result> setTitle(int titleId)
	{
		return setTitle(mActivity.getString(titleId));

	}

	/**
	 * Returns this without using the title, so chained calls keep working.
	 */
	public FeAsyncTask<Params, Progress, Result> setTitle(final String title)
	{
		return this;
	}

	public Activity getActivity()
	{
		return mActivity;
	}

	public void cancel()
	{
		super.cancel(true);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (mShowDialog)
		{
			if (outermost != null && load_progress != null)
			{
				load_progress.setVisibility(View.VISIBLE);
				// The outer layout stays clickable while loading, and onFinished sets it back.
				outermost.setClickable(true);
			}
		}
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

	protected void onFinished()
	{
		// load_progress is only assigned when outermost is non-null, so this check also covers
		// outermost.
		if (load_progress != null)
		{
			load_progress.setVisibility(View.GONE);
			outermost.setClickable(false);
		}
	}

}
