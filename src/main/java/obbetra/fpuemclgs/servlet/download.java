/*
 * Sends a file below the server root as an attachment, either as raw bytes or zipped, as chosen by
 * the request's type value. execute resolves the target and sets the download headers, and then
 * writeTo streams the body.
 */
package obbetra.fpuemclgs.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;

import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.ZipUtil;
import obbetra.fpuemclgs.webserver.FeServletBase;

public class download extends FeServletBase {
	private static final int BUFFER = 36864;

	private File target;

	private String  downlaodType="file";   

    public void writeTo(OutputStream outstream) throws IOException {
        try {
       	 
        	// Any type other than file or zip writes no body.
        	if ("file".equals(downlaodType)) {
				FileInputStream finput = new FileInputStream(target);
				FeUtil.moveInputToOutput(finput, outstream, BUFFER); 
			}else if("zip".equals(downlaodType)){
				ZipUtil.zip(target.getPath(), outstream);
			}
        } catch (IOException ioex) {
        	ioex.printStackTrace();
        } catch (Exception ex) { 
        	ex.printStackTrace();
		} finally {
            // Failures are only printed, and outstream is closed whether or not copying failed,
            // which ends the response.
            outstream.close();
        }
    }

    
	@Override
	public boolean isContentTypeSet() {
		return false;
	}

	@Override
	public void execute() throws Exception {
		String path=getValue("path");
		// The request's "type" value replaces the "file" default when it is given.
		if (getValue("type") != null) downlaodType=getValue("type");
		target = inputPathToChrootedFile(getRoot(), path); 
		HttpResponse httpResponse = getHttpResponse();	 
        httpResponse.addHeader("Content-Transfer-Encoding", "binary");
        httpResponse.addHeader("Pragma", "public");
		httpResponse.addHeader("Expires", "0");
		// These headers, with the octet-stream type, ask the browser to save the body rather than
		// cache or display it.
		httpResponse.addHeader("Cache-Control", "must-revalidate, pre-check=0");
		httpResponse.addHeader("Content-Type",  "application/octet-stream");
		httpResponse.addHeader("Content-Disposition", "attachment; "+parseDownloadFileName());
	}
	
	private String parseDownloadFileName(){ 
		String browerType=getBrowerType();
		String contentDisposition="";
		try {
			String  urlDownFileName=URLEncoder.encode(downloadFileName(), "UTF8").replace("+", "%20");
		 // Opera and Firefox get the encoded name as a filename* value. Safari gets the name's
		 // UTF-8 bytes read as ISO-8859-1, so they pass through the header unencoded. Every other
		 // browser, MSIE and Chrome included, gets the encoded name in quotes.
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
			// If the charset is unsupported, the raw name is used unencoded.
			contentDisposition = "filename=\""+downloadFileName()+"\"";
		}
		 
		return contentDisposition;
	}
	
	private String downloadFileName(){

		// With type zip the name gains .zip, so a folder Docs downloads as Docs.zip; any other
		// type uses the bare name.
		if ("file".equals(downlaodType)) {
			 return target.getName();
		}else if("zip".equals(downlaodType)){
			return target.getName()+".zip";
		}
		
		return target.getName();
	}

}
