/*
 * Wraps an FeLogicFile as an HTTP entity. getContent and writeTo each ask the file for its input
 * stream, and the length comes from the file. writeTo copies that stream into the given output
 * through buffers of 4096 bytes. A null file yields a null stream, zero length and no bytes
 * written.
 */
package multipart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.util.FeUtil;

public class FeLogicFileEntity extends AbstractHttpEntity
{
	private FeLogicFile src;
	
	public FeLogicFileEntity(FeLogicFile file)
	{
		this.src = file;
	}
	
	@Override
	public InputStream getContent() throws IOException, IllegalStateException
	{
		return src!=null?src.getInputStream():null;
	}

	@Override
	public long getContentLength()
	{
		return src!=null?src.length():0;
	}

	@Override
	public boolean isRepeatable()
	{
		// Reported repeatable because each getContent or writeTo call asks src for its stream
		// again.
		return true;
	}

	@Override
	public boolean isStreaming()
	{
		return true;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException
	{
		if(src!=null)
			FeUtil.moveInputToOutput(new BufferedInputStream(src.getInputStream()), new BufferedOutputStream(outstream), 4096);
	}

	public FeLogicFile getFile()
	{
		return src;
	}
}
