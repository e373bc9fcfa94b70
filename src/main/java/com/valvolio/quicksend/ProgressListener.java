package com.valvolio.quicksend;

/**
 * Told the running byte count of a transfer: len is the whole length, current the bytes moved
 * so far.
 */
public interface ProgressListener {
	void onProgress(long len, long current);
}
