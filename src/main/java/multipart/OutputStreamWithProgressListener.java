package multipart;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through and tells the listener the number of bytes written so far.
 */
public class OutputStreamWithProgressListener extends FilterOutputStream
{
	private final ProgressListener listener;
	private long transferred;

	/**
	 * total is the length the entity announced; the listener gets the running count to set
	 * against it.
	 */
	public OutputStreamWithProgressListener(OutputStream out, ProgressListener listener, long total)
	{
		super(out);
		this.listener = listener;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		transferred += len;
		if (listener != null)
			listener.onTransffered(transferred);
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		transferred++;
		if (listener != null)
			listener.onTransffered(transferred);
	}
}
