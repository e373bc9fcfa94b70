package com.valvolio.java.FileTransferOverStream;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.notificationbar.ProgressUpdater;

/**
 * Reads the command stream CommandSender writes and rebuilds it under the base directory: 1 a
 * batch of files, 2 make directories, 3 back to the base directory, 4 enter a directory, 5 a batch
 * of app packages (saved as "label.apk"), 6 up one directory, 7 show the current directory in the
 * lister, 255 end. Names are taken relative to the current directory and may hold folders; none
 * leads outside the base directory.
 */
public class CommandReceiver {

	private final File mBaseDir;
	private File mCurDir;
	private final InputStream mIn;
	private final ProgressUpdater mPu;
	private final FileLister mLister;

	public CommandReceiver(String dir, InputStream in, ProgressUpdater pu, FileLister lister) {
		mBaseDir = new File(dir);
		mCurDir = mBaseDir;
		mIn = in;
		mPu = pu;
		mLister = lister;
	}

	/**
	 * Runs the commands until opcode 255. Throws on a broken stream or an unknown opcode; what
	 * was received up to then stays on disk.
	 */
	public void processStreamCommands() throws IOException {
		mBaseDir.mkdirs();
		while (true) {
			final int cmd = ByteStream.toInteger(mIn);
			switch (cmd) {
			case 1:
				receiveFiles(false);
				break;
			case 2:
				createDirs();
				break;
			case 3:
				mCurDir = mBaseDir;
				break;
			case 4:
				mCurDir = resolve(ByteStream.toString(mIn));
				mCurDir.mkdirs();
				break;
			case 5:
				receiveFiles(true);
				break;
			case 6:
				if (!mCurDir.equals(mBaseDir))
					mCurDir = mCurDir.getParentFile();
				break;
			case 7:
				openFolder(mCurDir.getAbsolutePath());
				break;
			case 255:
				return;
			default:
				throw new IOException("unknown command " + cmd);
			}
		}
	}

	/**
	 * A file batch holds per entry a name and the contents; an app batch holds a label, the
	 * package file name and the contents.
	 */
	private void receiveFiles(boolean apps) throws IOException {
		final int count = ByteStream.toInteger(mIn);
		for (int i = 0; i < count; i++) {
			String name = ByteStream.toString(mIn);
			if (apps) {
				// The package's own file name is read and replaced by the label.
				ByteStream.toString(mIn);
				name = name + ".apk";
			}
			if (mPu != null) {
				mPu.clear();
				mPu.setInfo(getContext().getString(R.string.nfc_receiving) + ": " + name);
			}
			final File target = resolve(name);
			target.getParentFile().mkdirs();
			ByteStream.toFile(mIn, target, mPu);
		}
	}

	private void createDirs() throws IOException {
		final int count = ByteStream.toInteger(mIn);
		for (int i = 0; i < count; i++)
			resolve(ByteStream.toString(mIn)).mkdirs();
	}

	/**
	 * A received name under the current directory. Its folder parts ('/' or '\\') are kept, and
	 * ".." never climbs above the base directory, so nothing is written outside it.
	 */
	private File resolve(String name) {
		File file = mCurDir;
		for (String part : name.split("[/\\\\]")) {
			if (part.length() == 0 || part.equals("."))
				continue;
			if (part.equals(".."))
				file = file.equals(mBaseDir) ? file : file.getParentFile();
			else
				file = new File(file, part);
		}
		return file;
	}

	private void openFolder(final String path) {
		if (mLister == null)
			return;
		mLister.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLister.gotoDirGeneric(path, DIR_ENTER_MODE.FORWARD, 0);
			}
		});
	}

	private Context getContext() {
		return mLister != null ? mLister : FeApp.getInstance();
	}
}
