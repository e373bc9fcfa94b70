/*
 * Serves local files to DLNA clients under numeric ids. getDlnaAddr registers a path in a static
 * map shared by all instances and returns an address carrying its id. execute later resolves the
 * request's id to target and reads any Range header. writeTo, getEntity, getContentType and
 * getHttpStatusCode then answer from the state execute left: a Range request streams a byte span
 * with status 206, and any other request sends the whole file.
 */
package obbetra.fpuemclgs.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;

import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.webserver.FeServletBase;

public class dlna_resource extends FeServletBase {

	private boolean isRangeTransfer = false;
	private long[] range = new long[2];
	private long start;
	private long end;

	private boolean exist;

	private File target;

	private static final long BUF_SIZE = 4096;

	private static HashMap<String, String> dlnaRes = new HashMap<String, String>();

	private static int currentKey = 0;

	/**
	 * Returns the existing key when the path is already registered; otherwise it stores the path
	 * under currentKey and advances the counter. Registering A, B, then A again yields "0", "1",
	 * "0".
	 */
	private static String addDlnaResource(String filePath) {
		if (dlnaRes.containsValue(filePath)) {
			Set<String> keySet = dlnaRes.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = dlnaRes.get(key);
				if (value.equals(filePath)) {
					return key;
				}
			}
		}
		dlnaRes.put(String.valueOf(currentKey), filePath);
		// Post-increment returns the key just stored, so the next new path gets the following
		// number.
		return String.valueOf(currentKey++);
	}

	public static String getDlnaAddr(String hostAddr, String filePath) {
		String id = addDlnaResource(filePath);
		return "http://" + hostAddr + "/webapps/dlna_resource?id=" + id;
	}

	/**
	 * For a Range request it sends end - start bytes from offset start (end is exclusive); when
	 * they are equal, nothing is sent.
	 */
	public void writeTo(OutputStream outstream) throws IOException {
		if (target == null || !target.exists()) {
			forceSend404(outstream);
		} else {
			if (isRangeTransfer) {
				RandomAccessFile ras = new RandomAccessFile(getFile(), "r");
				ras.seek(start);
				// the end is clamped to the file length, as in servletFileTransfer
				long totalRead = Math.min(end, ras.length()) - start;
				BufferedOutputStream out = new BufferedOutputStream(outstream);
				if (totalRead <= 0) {
					// the end is exclusive: an empty range (one starting at the end of the file)
					// sends nothing
				} else if (BUF_SIZE < totalRead) {
					// Example: a 10000-byte file with start 0 and end 20000 gives 10000 bytes,
					// more than BUF_SIZE, so the loop reads 4096, 4096 and 1808.
					byte[] buffer = new byte[(int) BUF_SIZE];
					long left = totalRead;
					int readBytes;
					// stops at the end of the range, or of the file
					while (left > 0 && (readBytes = ras.read(buffer, 0, (int) Math.min(BUF_SIZE, left))) != -1) {
						out.write(buffer, 0, readBytes);
						left -= readBytes;
					}
				} else {
					byte[] buffer = new byte[(int) totalRead];
					ras.read(buffer);
					out.write(buffer);
				}
				out.flush();
				out.close();
				ras.close();
			} else {
				// Without a Range header the whole file is copied in 4096-byte chunks.
				FileInputStream fis = new FileInputStream(target);
				BufferedInputStream is = new BufferedInputStream(fis);
				BufferedOutputStream os = new BufferedOutputStream(outstream);
				FeUtil.moveInputToOutput(is, os, 4096);
			}
		}
	}

	@Override
	public boolean isContentTypeSet() {
		// True only once execute has resolved a registered id.
		if (exist)
			return true;
		return false;
	}

	@Override
	public String getContentType() {
		if (exist) {
			String ext = FileOperator.getExtendFileName(target);
			return FileOperator.getContentType(ext);
		}
		return super.getContentType();
	}

	@Override
	public void execute() throws Exception {
		String id = getValue("id");
		// A missing or unknown id leaves exist false and target unchanged, and answers 404.
		if (id != null && dlnaRes.containsKey(id)) {
			exist = true;
			target = new File(dlnaRes.get(id));
		} else {
			exist = false;
			set404(true);
		}
		// Range is read even when the id is unknown; start and end come from the pair
		// NetworkUtil.getRangeTotalRead returns.
		if (getHttpRequest().containsHeader("Range")) {
			isRangeTransfer = true;
			range = NetworkUtil.getRangeTotalRead(this);
			start = range[0];
			end = range[1];
		}
	}

	@Override
	public AbstractHttpEntity getEntity() {
		// Both headers go on every response, telling the client it may ask for byte ranges.
		getHttpResponse().addHeader("transferMode.dlna.org", "Streaming");
		getHttpResponse().addHeader("Accept-Ranges", "bytes");
		// A range response leaves the body to the base class rather than a FileEntity, which would
		// carry the whole file.
		if (isRangeTransfer) {
			return super.getEntity();
		} else {
			if (exist) {
				String ext = FileOperator.getExtendFileName(target);
				String contentType = FileOperator.getContentType(ext);
				return new FileEntity(target, contentType);
			}else {
				return super.getEntity();
			} 
		}
	}

	@Override
	public int getHttpStatusCode() {
		// The status is 206 only when a range was requested and the target exists; every other
		// case takes the base class status.
		if (isRangeTransfer) {
			if (target != null && target.exists()) {
				return HttpStatus.SC_PARTIAL_CONTENT; // = 206
			}
		}
		return super.getHttpStatusCode();
	}

	@Override
	public File getFile() {
		if(exist) {
			return target;
		}
		return super.getFile();
	}

}
