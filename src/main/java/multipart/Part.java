package multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * One part of a multipart/form-data body: a form field name and its content, an httpmime
 * ContentBody (text, file, bytes) or a PartSource. sendParts writes parts between boundaries.
 */
public class Part
{
	private static final byte[] CRLF = { '\r', '\n' };
	private static final byte[] EXTRA = { '-', '-' };

	private final String name;
	private final ContentBody body;

	public Part(String name, ContentBody body)
	{
		this.name = name;
		this.body = body;
	}

	/**
	 * A file part whose bytes and file name come from source.
	 */
	public Part(String name, PartSource source)
	{
		this(name, new SourceBody(source));
	}

	public String getName()
	{
		return name;
	}

	public ContentBody getBody()
	{
		return body;
	}

	/**
	 * Writes each part after its boundary, then the closing boundary.
	 */
	public static void sendParts(OutputStream out, Part[] parts, byte[] boundary) throws IOException
	{
		for (Part part : parts) {
			out.write(part.getHead(boundary));
			part.body.writeTo(out);
			out.write(CRLF);
		}
		out.write(EXTRA);
		out.write(boundary);
		out.write(EXTRA);
		out.write(CRLF);
	}

	/**
	 * The length sendParts writes, or -1 when a part does not know its length.
	 */
	public static long getLengthOfParts(Part[] parts, byte[] boundary)
	{
		long total = 0;
		for (Part part : parts) {
			long len = part.body.getContentLength();
			if (len < 0)
				return -1;
			total += part.getHead(boundary).length + len + CRLF.length;
		}
		return total + EXTRA.length + boundary.length + EXTRA.length + CRLF.length;
	}

	/**
	 * "--boundary", the disposition (name, and filename for a file) and the content type.
	 */
	private byte[] getHead(byte[] boundary)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(new String(boundary, MIME.DEFAULT_CHARSET)).append("\r\n");
		sb.append(MIME.CONTENT_DISPOSITION).append(": form-data; name=\"").append(name).append('"');
		if (body.getFilename() != null)
			sb.append("; filename=\"").append(body.getFilename()).append('"');
		sb.append("\r\n");
		sb.append(MIME.CONTENT_TYPE).append(": ").append(body.getMimeType());
		if (body.getCharset() != null)
			sb.append("; charset=").append(body.getCharset());
		sb.append("\r\n\r\n");
		return sb.toString().getBytes(MIME.UTF8_CHARSET);
	}

	/**
	 * A PartSource as an httpmime body: a new stream is opened for each write.
	 */
	private static class SourceBody extends AbstractContentBody
	{
		private final PartSource source;

		SourceBody(PartSource source)
		{
			super(ContentType.DEFAULT_BINARY);
			this.source = source;
		}

		@Override
		public String getFilename()
		{
			return source.getFileName();
		}

		@Override
		public void writeTo(OutputStream out) throws IOException
		{
			InputStream in = source.createInputStream();
			if (in == null)
				throw new IOException("no content: " + source.getFileName());
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			} finally {
				in.close();
			}
		}

		@Override
		public String getTransferEncoding()
		{
			return MIME.ENC_BINARY;
		}

		@Override
		public long getContentLength()
		{
			return source.getLength();
		}
	}
}
