/*
 * Answers with status 301 Moved Permanently and writes no body; isContentTypeSet returns false, so
 * no content type is claimed for the empty response.
 */
package obbetra.fpuemclgs.servlet;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpStatus;

import obbetra.fpuemclgs.webserver.FeServletBase;

public class servletRedirection extends FeServletBase
{
    public servletRedirection()
    {
    }

    public void writeTo(OutputStream outputstream)
        throws IOException
    {
    }

    @Override
    public int getHttpStatusCode()
    {
        return HttpStatus.SC_MOVED_PERMANENTLY;
    }

    @Override
    public boolean isContentTypeSet()
    {
        return false;
    }
}
