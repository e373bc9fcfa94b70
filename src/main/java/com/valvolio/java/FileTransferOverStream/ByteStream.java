package com.valvolio.java.FileTransferOverStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import obbetra.fpuemclgs.notificationbar.ProgressUpdater;

/**
 * The values of the transfer stream. An int is four bytes, high byte first. A string is the int
 * count of its UTF-8 bytes followed by those bytes. A file is its length as an int followed by
 * exactly that many bytes, the same layout CommandSender.sendInStreamAsFile writes by hand.
 */
public class ByteStream {

	private static final int BUFFER_SIZE = 16384;

	public static void toStream(OutputStream out, int value) throws IOException {
		out.write((value >>> 24) & 0xff);
		out.write((value >>> 16) & 0xff);
		out.write((value >>> 8) & 0xff);
		out.write(value & 0xff);
	}

	public static void toStream(OutputStream out, String str) throws IOException {
		final byte[] bytes = str.getBytes("UTF-8");
		toStream(out, bytes.length);
		out.write(bytes);
	}

	/**
	 * Writes the file's length and contents. When pu is given, its max is the length and its
	 * value the bytes written so far.
	 */
	public static void toStream(OutputStream out, File file, ProgressUpdater pu) throws IOException {
		final int length = (int) file.length();
		toStream(out, length);
		if (pu != null)
			pu.setMax(length);
		final byte[] buffer = new byte[BUFFER_SIZE];
		final InputStream input = new FileInputStream(file);
		try {
			int sum = 0;
			while (sum < length) {
				final int numRead = input.read(buffer, 0, Math.min(buffer.length, length - sum));
				if (numRead < 0)
					throw new EOFException(file.getPath());
				out.write(buffer, 0, numRead);
				sum += numRead;
				if (pu != null)
					pu.setValue(sum);
			}
		} finally {
			input.close();
		}
		out.flush();
	}

	public static int toInteger(InputStream in) throws IOException {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			final int b = in.read();
			if (b < 0)
				throw new EOFException();
			value = (value << 8) | b;
		}
		return value;
	}

	/**
	 * Reads a string written by toStream(OutputStream, String). The bytes are read as they come,
	 * so a count larger than the data ends in EOFException.
	 */
	public static String toString(InputStream in) throws IOException {
		final int length = toInteger(in);
		if (length < 0)
			throw new IOException("bad string length " + length);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 256));
		copy(in, bytes, length, null);
		return bytes.toString("UTF-8");
	}

	/**
	 * Reads a file written by toStream(OutputStream, File, ProgressUpdater) into target,
	 * replacing what it held.
	 */
	public static void toFile(InputStream in, File target, ProgressUpdater pu) throws IOException {
		final int length = toInteger(in);
		if (length < 0)
			throw new IOException("bad file length " + length);
		if (pu != null)
			pu.setMax(length);
		final OutputStream out = new FileOutputStream(target);
		try {
			copy(in, out, length, pu);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out, int length, ProgressUpdater pu)
			throws IOException {
		final byte[] buffer = new byte[Math.min(BUFFER_SIZE, Math.max(length, 1))];
		int sum = 0;
		while (sum < length) {
			final int numRead = in.read(buffer, 0, Math.min(buffer.length, length - sum));
			if (numRead < 0)
				throw new EOFException();
			out.write(buffer, 0, numRead);
			sum += numRead;
			if (pu != null)
				pu.setValue(sum);
		}
	}
}
