/*
 * Serves an audio file from the device media store, chosen by the "id" request parameter. execute
 * resolves the id to a file path with a content resolver query and opens a buffered stream on that
 * file. writeTo then copies the stream to the response, or writes a small HTML "music not found"
 * page when no stream was opened. The bis field links these calls, so execute must run before
 * writeTo, getHttpStatusCode and getContentType; a null stream turns the status into 404. The
 * static getPath also resolves video ids when the type is not "music".
 */
package obbetra.fpuemclgs.servlet;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpStatus;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.webserver.FeServletBase;

public class playmusic extends FeServletBase {
    /**
     * Set only by execute when a media row is found; while null, the response is the 404 page.
     */
    private BufferedInputStream bis;
    private String path;

    public playmusic() {
    }

    @Override
    public void execute()
        throws Exception {
        super.execute();
        String idString = getValue("id");
        // path is cleared first, so getContentType never reads a value left over from an earlier
        // call.
        path = null;
        if(idString != null) {
        	path = getPath(FeApp.getInstance(), "music", idString);
        	if(path == null)
        		return; // no such row: bis stays null, so the 404 page is sent
            // If the row points to a file that no longer exists, FileInputStream throws and the
            // exception leaves execute.
            bis = new BufferedInputStream(new FileInputStream(path));
        } 
    }

    public void writeTo(OutputStream outputstream)
        throws IOException {
        if(bis != null) {
            byte buffer[] = new byte[1024];
            int bytesRead;
            // Copies in 1024-byte chunks until read returns -1 at end of file; the file stream is
            // closed afterwards, but the response stream is only flushed.
            while((bytesRead = bis.read(buffer)) != -1)
                outputstream.write(buffer, 0, bytesRead);
            bis.close();
            outputstream.flush();
        } 
        else {
	        // The writer is flushed but not closed, so the response stream stays open for the
	        // caller.
	        OutputStreamWriter writer = new OutputStreamWriter(outputstream, "UTF-8");
	        writer.write("<html><body><h1>");
	        writer.write("music not found");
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
        // Status is 404 only when no stream was opened; otherwise the base class decides.
        return bis != null ? super.getHttpStatusCode() : HttpStatus.SC_NOT_FOUND;
    }

    @Override
    public String getContentType() {
        String contentType = "audio/*";
        try {
            contentType = FileOperator.getContentType(FileOperator.getExtendFileName(path));
        }
        catch(Exception exception) { }
        return contentType;
    }

    public static String getPath(Context context, String type, String idString) {
        return queryById(context, type, idString);
    }

    /**
     * Binds the id as the argument of "_id = ?" rather than splicing it into the query, and
     * returns the "_data" column of the first matching row, or null. Any type other than "music"
     * queries the video table. Both branches close the cursor.
     */
    private static String queryById(Context context, String type, String idString) {
        String path = null;
        String selectionArgs[] = {
            idString
        };
        if("music".equals(type)) {
            Cursor cursor = queryMusic(context, selectionArgs);
            // moveToFirst is false when no row matches, which leaves path null.
            if(cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                cursor.close();
            } else {
                cursor.close();
            }
        } else {
            Cursor videoCursor = queryVideo(context, selectionArgs);
            if(videoCursor.moveToFirst()) {
                path = videoCursor.getString(videoCursor.getColumnIndexOrThrow("_data"));
                videoCursor.close();
            } else {
                videoCursor.close();
            }
        }
        return path;
    }
    
    /**
     * Queries the external audio table for the "_data" column only, with no sort order.
     */
    private static Cursor queryMusic(Context context, String selectionArgs[]) {
        String columns[] = {
            "_data"
        };
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = "_id = ?";
        return resolver.query(uri, columns, selection, selectionArgs, null);
    }

    private static Cursor queryVideo(Context context, String selectionArgs[]) {
        String columns[] = {
            "_data"
        };
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String selection = "_id = ?";
        return resolver.query(uri, columns, selection, selectionArgs, null);
    }
}
