/*
 * Sends a media file as an attachment, looking up its path from the request's type and id through
 * playmusic.getPath. execute builds target and the download headers, and writeTo streams its
 * bytes. The file name in Content-Disposition is chosen per browser, as in download.
 */
package obbetra.fpuemclgs.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.webserver.FeServletBase;

public class downmedia extends FeServletBase {
	private static final int BUFFER = 36864;

	private File target;

    public void writeTo(OutputStream outstream) throws IOException {
        try { 
        	// Opened inside the try, so a missing file is printed rather than thrown.
        	FileInputStream finput = new FileInputStream(target);
			FeUtil.moveInputToOutput(finput, outstream, BUFFER); 
        } catch (IOException ioex) {
        	ioex.printStackTrace();
        } catch (Exception ex) { 
        	ex.printStackTrace();
		} finally {
            outstream.close();
        }
    }
    
	@Override
	public boolean isContentTypeSet() {
		return false;
	}

	@Override
	public void execute() throws Exception { 
		String id = getValue("id");
		String media_type= getValue("type");
		target = new File(playmusic.getPath(FeApp.getInstance(), media_type, id));
		HttpResponse httpResponse = getHttpResponse();	 
        httpResponse.addHeader("Content-Transfer-Encoding", "binary");
        httpResponse.addHeader("Pragma", "public");
		httpResponse.addHeader("Expires", "0");
		httpResponse.addHeader("Cache-Control", "must-revalidate, pre-check=0");
		// Binary transfer, no caching and attachment disposition make the browser save the file
		// instead of playing it.
		httpResponse.addHeader("Content-Type",  "application/octet-stream");
		httpResponse.addHeader("Content-Disposition", "attachment; "+parseDownloadFileName());
	}
	
	private String parseDownloadFileName(){ 
		String browerType=getBrowerType();
		String contentDisposition="";
		try {
			// As in download, '+' becomes "%20", so "my file.mp3" becomes "my%20file.mp3".
			String  urlDownFileName=URLEncoder.encode(downloadFileName(), "UTF8").replace("+", "%20");
		 // Opera and Firefox get the filename* form; Safari gets the raw UTF-8 bytes read as
		 // ISO-8859-1 text; all others get the encoded name in quotes.
		 if(browerType.equals("MSIE")){
			 contentDisposition= "filename=\""+urlDownFileName+"\""; 
		 }else if(browerType.equals("Chrome")){
			 contentDisposition = "filename=\""+urlDownFileName+"\""; 
		 }else  if(browerType.equals("Opera")){
			 contentDisposition = "filename*=UTF-8\'\'"+urlDownFileName; 
		 }else  if(browerType.equals("Firefox")){
			 contentDisposition = "filename*=UTF-8\'\'"+urlDownFileName; 
		 }
		 else  if(browerType.equals("Safari")){
			 contentDisposition = "filename=\""+new String(downloadFileName().getBytes("UTF-8"), "ISO8859-1")+"\""; 
		 }
		 else {
			 contentDisposition = "filename=\""+urlDownFileName+"\""; 
		 }
		} catch (UnsupportedEncodingException e) {
			// If the charset is unsupported, the name goes out unencoded.
			contentDisposition = "filename=\""+downloadFileName()+"\"";
		}
		 
		return contentDisposition;
	}
	
	private String downloadFileName(){  
		 // Only the file's own name is sent, never its directory.
		 return target.getName();
	}
	
	
}
