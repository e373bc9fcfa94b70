/*
 * Builds a multipart/form-data request body from Parts for Apache HttpClient. Part does the actual
 * writing and length counting, while this class supplies one boundary that is shared by the
 * Content-Type header, getContentLength and writeTo, so the header, the announced length and the
 * bytes on the wire all agree.
 */
package multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;

/**
 * A multipart/form-data request body made of Parts. The boundary is taken from the params
 * ("http.method.multipart.boundary") when given, else made at random.
 */
public class MultipartEntity extends AbstractHttpEntity
{
	public static final String MULTIPART_BOUNDARY = "http.method.multipart.boundary";

	private static final byte[] BOUNDARY_CHARS = ("-_1234567890abcdefghijklmnopqrstuvwxyz"
			+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ").getBytes();

	protected Part[] parts;
	private HttpParams params;
	private byte[] multipartBoundary;

	public MultipartEntity(Part[] parts)
	{
		this(parts, null);
	}

	public MultipartEntity(Part[] parts, HttpParams params)
	{
		this.parts = parts;
		this.params = params;
	}

	protected byte[] getMultipartBoundary()
	{
		// The boundary is made on first use and then cached, so every later call returns the same
		// bytes; making a new one per call would leave the header describing a boundary the body
		// does not contain.
		if (multipartBoundary == null) {
			Object given = params == null ? null : params.getParameter(MULTIPART_BOUNDARY);
			if (given != null) {
				multipartBoundary = given.toString().getBytes();
			} else {
				Random rand = new Random();
				// nextInt(11) yields 0 to 10, so a random boundary is 30 to 40 characters drawn
				// from BOUNDARY_CHARS.
				byte[] bytes = new byte[rand.nextInt(11) + 30];
				for (int i = 0; i < bytes.length; i++)
					bytes[i] = BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)];
				multipartBoundary = bytes;
			}
		}
		return multipartBoundary;
	}

	@Override
	public Header getContentType()
	{
		return new BasicHeader("Content-Type", "multipart/form-data; boundary="
				+ new String(getMultipartBoundary()));
	}

	/**
	 * A part read from a one-time stream can be written only once.
	 */
	@Override
	public boolean isRepeatable()
	{
		for (Part part : parts) {
			if (part.getBody() instanceof InputStreamBody)
				return false;
		}
		return true;
	}

	@Override
	public long getContentLength()
	{
		// This is -1 when any part does not know its length, telling HttpClient the length is
		// unknown.
		return Part.getLengthOfParts(parts, getMultipartBoundary());
	}

	@Override
	public InputStream getContent() throws IOException
	{
		// The whole body is written into memory first, so its size is bounded only by available
		// heap.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		Part.sendParts(out, parts, getMultipartBoundary());
	}

	@Override
	public boolean isStreaming()
	{
		return false;
	}
}
