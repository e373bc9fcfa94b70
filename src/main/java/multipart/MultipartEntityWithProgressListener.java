/*
 * Multipart entity that reports upload progress. writeTo sends the parent's parts and boundary,
 * but through an OutputStreamWithProgressListener built from the listener and the total content
 * length.
 */
package multipart;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.params.HttpParams;

public class MultipartEntityWithProgressListener extends MultipartEntity
{
    ProgressListener listner;
    
    public MultipartEntityWithProgressListener(final Part[] parts, ProgressListener listner)
    {
        super(parts);
        this.listner = listner;
    }

    public MultipartEntityWithProgressListener(final Part[] parts, final HttpParams params, ProgressListener listner) 
    {
        super(parts,params);
        this.listner= listner;
    } 

    @Override
    public void writeTo(final OutputStream out) throws IOException
    {
        // The total length goes to the wrapping stream along with listner, which may be null if a
        // caller passed null.
        Part.sendParts(new OutputStreamWithProgressListener(out, this.listner, getContentLength()), this.parts, getMultipartBoundary());
    }
}
