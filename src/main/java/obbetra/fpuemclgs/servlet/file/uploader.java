/*
 * Accepts a multipart POST and saves its first part as a file in a directory under the share root,
 * then answers with a JSON description of the saved file. execute runs first: it resolves and
 * creates the target directory, flags non-POST requests for a 404 and hands POST bodies to
 * processUpload. processUpload stores the JSON text in result. writeTo runs later and sends
 * result, or a 404 when no file was written.
 */
package obbetra.fpuemclgs.servlet.file;

import com.valvolio.java.MultipartStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.webserver.FeServletBase;

public class uploader extends FeServletBase {

	/**
	 * JSON text for the saved file, set only by processUpload; it stays null when no file was
	 * written, which makes writeTo answer 404.
	 */
	private String result;

	public uploader() {

	}

	public void writeTo(OutputStream outstream) throws IOException {

		// A 404 flagged by execute for non-POST requests is sent here and ends the response.
		if (send404IfNeeded(outstream)) {
			return;
		}

		if (result != null) {
			outString(outstream, result);
		} else {
			forceSend404(outstream);
		}
	}

	@Override
	public boolean isContentTypeSet() {
		return false;
	}

	@Override
	public void execute() throws Exception {
		super.execute();
		String method = getHttpMethod();
		HttpRequest request = getHttpRequest();

		// Without a path parameter the target is the share root. Otherwise the path is resolved
		// against getRoot(), and the directory is created if it is absent.
		String path = getValue("path");
		if (path == null) {
			path = getRoot().getPath();
		} else {
			File file = inputPathToChrootedFile(getRoot(), path);
			path = file.getPath();
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		// Only POST reaches processUpload, and the cast to HttpEntityEnclosingRequest relies on
		// the request carrying a body.
		if (method.equals("POST")) {
			set404(false);
			processUpload(request,
					((HttpEntityEnclosingRequest) request).getEntity(), path);
		} else {
			set404(true);
		}
	}

	public void processUpload(HttpRequest request, HttpEntity entity,
			String path) throws IllegalStateException, IOException,
			JSONException {
		String contentType = request.getFirstHeader("Content-Type").getValue();
		// Takes everything after "boundary=" as the boundary; "multipart/form-data; boundary=AbC"
		// gives "AbC".
		String boundary = contentType.substring(contentType
				.indexOf("boundary=") + "boundary=".length());

		InputStream input = entity.getContent();
		MultipartStream multipartStream = new MultipartStream(input,
				boundary.getBytes());
		int i = 0;
		String filename = null;
		// Only the headers of the first part are read, so only the first file of a multi-file post
		// is stored.
		String headers = multipartStream.readHeaders();
		StringTokenizer tokens = new StringTokenizer(headers, ";", false);
		while (tokens.hasMoreTokens() && i == 0) {
			String token = tokens.nextToken().trim();
			if (token.startsWith("filename=")) {
				// Cuts off the leading filename=" and the closing quote, then URL-decodes:
				// filename="a%20b.txt" becomes "a b.txt".
				filename = token.substring("filename=\"".length(),
						token.lastIndexOf("\""));
				filename = URLDecoder.decode(filename, "utf8");
				break;
			}
		}

		// keep only the last path component so the upload stays inside the target directory
		if (filename != null && filename.lastIndexOf("/") >= 0) {
			filename = filename.substring(filename.lastIndexOf("/") + 1);
		}

		if (filename != null && filename.compareTo("") != 0) {
			// Backslash paths sent by Windows clients are cut to their last component, so
			// C:\dir\x.txt gives x.txt; the test is > 0, so a name that starts with a backslash is
			// kept whole.
			if (filename.indexOf("\\") > 0) {
				filename = filename.substring(filename.lastIndexOf("\\") + 1);
			}

			File uploadFile = new File(path, filename);

			// A file of the same name in the target directory is overwritten.
			FileOutputStream output = new FileOutputStream(uploadFile);
			multipartStream.readBodyData(output);
			output.close();
			result = getFileResultJson(uploadFile,
					FileOperator.getContentType(uploadFile)).toString();
		}
	}

	private JSONObject getFileResultJson(File file, String fileType)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt("name", file.getName());
		json.putOpt("size", file.length());
		// putOpt skips null values, so url, thumbnail_url and delete_url are left out of the JSON.
		json.putOpt("url", null);
		json.putOpt("thumbnail_url", null);
		json.putOpt("delete_url", null);
		json.putOpt("delete_type", "DELETE");
		json.putOpt("type", fileType);
		return json;
	}
}
