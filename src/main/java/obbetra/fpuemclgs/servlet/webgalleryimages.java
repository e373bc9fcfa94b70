/*
 * Serves a gallery image by numeric id, either the full file or a PNG thumbnail. execute parses
 * "id", looks up the path and name through Medias, and opens a stream on the file for type
 * "image". Any other type builds a thumbnail, first from the system and then with
 * Medias.decodeBitmap. writeTo prefers the stream, then the thumbnail, then an HTML "image not
 * found" page. getHttpStatusCode and getContentType read the same two fields, so execute must run
 * first.
 */
package obbetra.fpuemclgs.servlet;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpStatus;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.dataprovider.clss.pic.Medias;
import obbetra.fpuemclgs.thumbnail.ThumbnailUtils;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.webserver.FeServletBase;

public class webgalleryimages extends FeServletBase {

    private BufferedInputStream bis;
    private Bitmap thumb;
    private String name;

    public webgalleryimages() {
        bis = null;
        thumb = null;
        name = null;
    }

    @Override
    public void execute()
        throws Exception {
        super.execute();
        String idString = getValue("id");
        String type = getValue("type");
        if(type != null && idString != null) {
        	// A non-numeric id makes parseInt throw NumberFormatException, which leaves execute.
        	int id = Integer.parseInt(idString);
        	String path = Medias.getImagePath(FeApp.getInstance(), id);
            name = Medias.getImageName(FeApp.getInstance(), id);
	        if(type.equals("image")) {
	            // A missing file makes FileInputStream throw here, out of execute.
	            bis = new BufferedInputStream(new FileInputStream(path));
	            thumb = null;
	        } else {
	            thumb = ThumbnailUtils.getThumbFromSystem(FeApp.getInstance(), path);
	            if(thumb == null) {
	                // Fallback when the system has no thumbnail: Medias.decodeBitmap with the
	                // arguments 60 and 60.
	                thumb = Medias.decodeBitmap(path, 60, 60);
	            }
	            if(thumb != null) {
                    bis = null;
	            }
	        }
        }
    }

    public void writeTo(OutputStream outputstream)
        throws IOException {
        // The stream wins over the thumbnail; the HTML page is written only when both are null.
        if(bis != null) {
            byte buffer[] = new byte[1024];
            int bytesRead;
            while((bytesRead = bis.read(buffer)) != -1)
                outputstream.write(buffer, 0, bytesRead);
            bis.close();
            outputstream.flush();
        } else if(thumb != null) {
            // PNG is lossless, so Bitmap.compress ignores the quality value 75.
            thumb.compress(Bitmap.CompressFormat.PNG, 75, outputstream);
            outputstream.flush();
            // Only the thumbnail branch closes the response stream; the other branches just flush
            // it.
            outputstream.close();
        } else {
        	OutputStreamWriter writer = new OutputStreamWriter(outputstream, "UTF-8");
	        writer.write("<html><body><h1>");
	        writer.write("image not found");
	        writer.write("</h1></body></html>");
	        writer.flush();
        }
    }

    @Override
    public boolean isContentTypeSet() {
        return true;
    }

    @Override
    public int getHttpStatusCode() {
        // 404 only when neither a stream nor a thumbnail was produced.
        return bis != null || thumb != null ? super.getHttpStatusCode() : HttpStatus.SC_NOT_FOUND;
    }

    @Override
    public String getContentType() {
        String contentType = "image/*";
        try {
            // without a stream the response is a PNG thumbnail
            if(bis == null)
                contentType = FileOperator.getContentType("png");
            else {
                // The MIME type comes from the extension of the media-store name, not of the path.
                contentType = FileOperator.getContentType(FileOperator.getExtendFileName(name));
            }
        }
        catch(Exception exception) {}
        return contentType;
    }


}
