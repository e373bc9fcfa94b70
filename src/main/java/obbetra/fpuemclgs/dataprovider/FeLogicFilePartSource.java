/*
 * Adapts a FeLogicFile to the multipart PartSource interface by passing length, name and
 * input-stream calls straight through to the wrapped file.
 */
package obbetra.fpuemclgs.dataprovider;

import java.io.IOException;
import java.io.InputStream;

import multipart.PartSource;

public class FeLogicFilePartSource implements PartSource 
{
			
	private FeLogicFile src;
	
    public FeLogicFilePartSource(FeLogicFile src) {
        this.src = src;
    }
	
	@Override
	public long getLength() {
		return this.src.length();
	}
	
	@Override
	public String getFileName() {
		return this.src.getName();
	}
	
	@Override
	public InputStream createInputStream() throws IOException {
		return this.src.getInputStream();
	}

}
