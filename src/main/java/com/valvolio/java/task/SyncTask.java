package com.valvolio.java.task;

/**
 * Runs a job on a worker thread and waits for it: execute() returns once the job has finished.
 * Callers on the UI thread use it for work that must not run on that thread (network access) but
 * whose result they read right after.
 */
public class SyncTask {

	private final Runnable mJob;

	public SyncTask(Runnable job) {
		mJob = job;
	}

	/**
	 * Runs the job and blocks until it ends. A RuntimeException or Error thrown by the job is
	 * thrown again here.
	 */
	public void execute() {
		final Throwable[] failure = new Throwable[1];
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mJob.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		}, "SyncTask");
		worker.start();
		boolean interrupted = false;
		while (true) {
			try {
				worker.join();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] instanceof RuntimeException) {
			throw (RuntimeException) failure[0];
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
	}
}
