/*
 * Returns a PNG icon for a file named by the "path" and "type" parameters. For "apk" this is the
 * archive's package icon; for "img" it is a micro thumbnail, with a built-in gallery icon as
 * fallback. execute resolves the path inside getRoot, adds a download header and stores the bitmap
 * in bmp. writeTo compresses bmp into the response and closes the stream in every case. Any other
 * type leaves bmp null, so the body is empty under the fixed image/png type.
 */
package obbetra.fpuemclgs.servlet;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.thumbnail.ThumbnailUtils;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.webserver.FeServletBase;

public class webthumbnail extends FeServletBase
{
    public webthumbnail()
    {
    	bmp = null;
    }
    
    public void writeTo(OutputStream outputstream)
        throws IOException
    {
        // Exceptions from compress are swallowed; the finally block closes the response stream
        // whether or not a bitmap was written.
        try
        {
            if(bmp != null)
            {
                // PNG is lossless, so the quality value 0 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, outputstream);
            }
        }
        catch(Exception exception) { }
        finally {
        	outputstream.close();
        }
    }

    @Override
    public boolean isContentTypeSet()
    {
        return true;
    }

    @Override
    public String getContentType()
    {
        return "image/png";
    }

    @Override
    public void execute()
        throws Exception
    {
        String path = getValue("path");
        if(path != null)
        {
            String type = getValue("type");
            if(type != null)
            {
                // The request path is mapped inside the servlet root through
                // inputPathToChrootedFile before any existence check.
                File file = inputPathToChrootedFile(getRoot(), path);
                if(file.exists())
                {
                    String abspath = file.getAbsolutePath();
                    // This header is added before the type is checked. It is therefore sent even
                    // when no bitmap is produced. The name is quoted and URL-encoded.
                    getHttpResponse().addHeader("Content-Disposition", (new StringBuilder()).append("attachment; filename=\"").append(java.net.URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20")).append("\"").toString());
                    if(type.equals("apk"))
                        bmp = getApkThumbnails(abspath);
                    else
                    if(type.equals("img"))
                        bmp = getImageThumbnails(abspath);
                }
            }
        }
    }

    private Bitmap getApkThumbnails(String abspath)
    {
        // Only a BitmapDrawable can be turned into a bitmap here; any other drawable kind yields
        // null, and so an empty body.
        Drawable drawable = FePackage.getLocalApkIcon(FeApp.getInstance().getPackageManager(), abspath);
        Bitmap bitmap;
        if(drawable instanceof BitmapDrawable)
        {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else
        {
            bitmap = null;
        }
        return bitmap;
    }

    private Bitmap getImageThumbnails(String abspath)
    {
        // Asks for a MICRO_KIND thumbnail; null triggers the fallback to the bundled gallery icon
        // below.
        Bitmap bitmap = ThumbnailUtils.createImageThumbnail(FeApp.getInstance(), abspath, MediaStore.Images.Thumbnails.MICRO_KIND);
        if(bitmap == null)
        {
            Drawable drawable = FeApp.getInstance().getResources().getDrawable(R.drawable.img_class_gallery_icon);
            if(drawable instanceof BitmapDrawable)
            {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            } else
            {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Holds the bitmap chosen by execute; it stays null when a parameter is missing, the file does
     * not exist or the type is unknown.
     */
    private Bitmap bmp;

    /**
     * Holds the two type values that execute accepts; execute compares against the same literals.
     */
    private interface IconType
    {
        String APK = "apk";
        String IMAGE = "img";
    }
}
