/*
 * Progress task tied to a FileLister; refresh runs the lister's refresh through runSafe, so the
 * worker thread can call it.
 */
package com.valvolio.java.task;

import obbetra.fpuemclgs.FileLister;

public abstract class FeProgressTask<Params, Progress, Result> extends
		ProgressTask<Params, Progress, Result>
{
	protected FileLister mLister;

	public FeProgressTask(FileLister activity)
	{
		super(activity);
		mLister = activity;
	}

	public void refresh()
	{
		runSafe(new Runnable()
		{
			@Override
			public void run()
			{
				mLister.refresh();
			}
		});
	}

}
