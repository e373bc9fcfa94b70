package obbetra.fpuemclgs.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs shell commands. Each command gets its own shell: "su" while the user's root switch is on
 * and su can be started, otherwise "sh". The command is written to the shell's standard input,
 * so multi-line scripts work with both shells.
 */
public class Exec {

	static final String SHELL_ROOT = "su";
	static final String SHELL_USER = "sh";

	private static final Exec sInstance = new Exec();

	private Exec() {
	}

	public static Exec getInstance() {
		return sInstance;
	}

	/**
	 * Runs cmd and returns its standard output (its standard error is read and dropped), or null
	 * when no shell could be started. envp, when not null, is the environment ("NAME=value"
	 * entries) the shell gets instead of this process's.
	 */
	public String execute(String cmd, String[] envp) {
		if (RootShell.isRootEnabled()) {
			String out = run(SHELL_ROOT, cmd, envp);
			if (out != null)
				return out;
		}
		return run(SHELL_USER, cmd, envp);
	}

	/**
	 * Runs cmd in the given shell and returns its standard output; null when the shell cannot be
	 * started.
	 */
	String run(String shell, String cmd, String[] envp) {
		Process process;
		try {
			process = Runtime.getRuntime().exec(new String[] { shell }, envp);
		} catch (IOException e) {
			return null;
		}
		try {
			StreamReader stdout = new StreamReader(process.getInputStream());
			StreamReader stderr = new StreamReader(process.getErrorStream());
			stdout.start();
			stderr.start();
			OutputStream in = process.getOutputStream();
			try {
				in.write((cmd + "\nexit\n").getBytes("UTF-8"));
				in.flush();
			} catch (IOException e) {
				// the shell ended before reading all of it; its output so far is still read
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// already closed by the shell's exit
				}
			}
			process.waitFor();
			stdout.join();
			stderr.join();
			return stdout.text();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			process.destroy();
		}
	}

	/** Drains one stream of the child so it never blocks on a full pipe. */
	private static class StreamReader extends Thread {
		private final InputStream mIn;
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

		StreamReader(InputStream in) {
			mIn = in;
		}

		@Override
		public void run() {
			byte[] buf = new byte[4096];
			int n;
			try {
				while ((n = mIn.read(buf)) != -1)
					mOut.write(buf, 0, n);
			} catch (IOException e) {
				// the stream closed with the process
			} finally {
				try {
					mIn.close();
				} catch (IOException e) {
					// nothing more to read
				}
			}
		}

		String text() {
			try {
				return mOut.toString("UTF-8");
			} catch (IOException e) {
				return mOut.toString();
			}
		}
	}
}
