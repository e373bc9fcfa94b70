package com.valvolio.java.BackgroudTask;

/**
 * The steps of a BackgroudTask. onStart, onEnd and onCancel run on the UI thread, doWork on the
 * task's worker thread.
 */
public interface BackgroudCallbacks {

	/** Before the work, on the UI thread (the progress dialog, if any, is already shown). */
	void onStart(BackgroudTask task);

	/** The work itself, on the worker thread. */
	void doWork(BackgroudTask task);

	/** After doWork has returned, on the UI thread, unless the user cancelled the task. */
	void onEnd(BackgroudTask task);

	/** When the user cancels the task, on the UI thread. */
	void onCancel(BackgroudTask task);
}
