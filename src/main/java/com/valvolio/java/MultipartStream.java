package com.valvolio.java;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a multipart/form-data body part by part. Parts are separated by "--boundary" lines; each
 * part is a header block ended by an empty line, then the part's bytes up to the next
 * "\r\n--boundary".
 */
public class MultipartStream {

	private final InputStream mInput;
	/** "\r\n--" + boundary: what ends a part's body. */
	private final byte[] mDelimiter;
	/** KMP failure table of mDelimiter. */
	private final int[] mFallback;

	/**
	 * @param boundary the boundary of the Content-Type header, without the leading "--"
	 */
	public MultipartStream(InputStream input, byte[] boundary) {
		mInput = new BufferedInputStream(input);
		mDelimiter = new byte[boundary.length + 4];
		mDelimiter[0] = '\r';
		mDelimiter[1] = '\n';
		mDelimiter[2] = '-';
		mDelimiter[3] = '-';
		System.arraycopy(boundary, 0, mDelimiter, 4, boundary.length);
		mFallback = new int[mDelimiter.length];
		for (int i = 1, k = 0; i < mDelimiter.length; i++) {
			while (k > 0 && mDelimiter[i] != mDelimiter[k]) {
				k = mFallback[k - 1];
			}
			if (mDelimiter[i] == mDelimiter[k]) {
				k++;
			}
			mFallback[i] = k;
		}
	}

	/**
	 * Reads up to and including the empty line that ends a part's headers. Read first, the text
	 * also holds the opening "--boundary" line before the headers.
	 *
	 * @return the header text (UTF-8), without the closing empty line
	 */
	public String readHeaders() throws IOException {
		ByteArrayOutputStream headers = new ByteArrayOutputStream();
		int state = 0; // count of "\r\n\r\n" bytes seen in a row
		int b;
		while (state < 4 && (b = mInput.read()) != -1) {
			headers.write(b);
			if ((b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3))) {
				state++;
			} else {
				state = b == '\r' ? 1 : 0;
			}
		}
		byte[] bytes = headers.toByteArray();
		int length = state == 4 ? bytes.length - 4 : bytes.length;
		return new String(bytes, 0, length, "UTF-8");
	}

	/**
	 * Copies the current part's body to output, up to the next delimiter (consumed, not
	 * written) or the end of the input.
	 *
	 * @return the number of bytes written
	 */
	public int readBodyData(OutputStream output) throws IOException {
		OutputStream out = new BufferedOutputStream(output);
		int written = 0;
		int matched = 0;
		int b;
		while ((b = mInput.read()) != -1) {
			while (matched > 0 && b != (mDelimiter[matched] & 0xff)) {
				// the bytes that can no longer start the delimiter are body bytes
				int keep = mFallback[matched - 1];
				out.write(mDelimiter, 0, matched - keep);
				written += matched - keep;
				matched = keep;
			}
			if (b == (mDelimiter[matched] & 0xff)) {
				matched++;
				if (matched == mDelimiter.length) {
					out.flush();
					return written;
				}
			} else {
				out.write(b);
				written++;
			}
		}
		out.write(mDelimiter, 0, matched);
		written += matched;
		out.flush();
		return written;
	}
}
