package multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the bytes of a file part come from: its length, the file name sent with it, and a new
 * stream over its content on each call.
 */
public interface PartSource
{
	long getLength();

	String getFileName();

	InputStream createInputStream() throws IOException;
}
