/*
 * Sends the file from getFile, either whole or, when the request carries a Range header, as a byte
 * slice. execute runs first: it records whether a range was asked for, stores the start and end
 * from NetworkUtil.getRangeTotalRead, and flags 404 when the file is missing. For whole-file
 * requests getEntity returns a FileEntity typed by the file extension. Range requests keep the
 * base entity, and writeTo streams the slice under status 206.
 */
package obbetra.fpuemclgs.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpStatus;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;

import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.webserver.FeServletBase;

public class servletFileTransfer extends FeServletBase
{
    /**
     * Set once in execute; false from the constructor, which means the whole file is sent.
     */
    private boolean isRangeTransfer;
    private long start;
    private long end;
    private static final long BUF_SIZE = 4096L;
    
    public servletFileTransfer()
    {
        isRangeTransfer = false;
    }

    public void writeTo(OutputStream outputstream)
        throws IOException
    {
        if(isRangeTransfer) {
            if(!getFile().exists()) {
                forceSend404(outputstream);
            } else {
	            RandomAccessFile raf = new RandomAccessFile(getFile(), "r");
	            long length = raf.length();
	            // end is clamped to the file length: a range of 100 to 999 on a 500-byte file
	            // gives rangeEnd 500.
	            long rangeEnd = Math.min(end, length);
	            // A negative start, a start at or past the end of the file, or an end before the
	            // start produces a 404 body instead of data.
	            if(start < 0L || start >= length || rangeEnd < start) {
	                raf.close();
	                forceSend404(outputstream);
	                return;
	            }
	            raf.seek(start);
	            BufferedOutputStream bos = new BufferedOutputStream(outputstream);
	            // The byte count is rangeEnd minus start: start 100 and rangeEnd 200 send 100
	            // bytes, at offsets 100 to 199.
	            long totalRead = rangeEnd - start;
	            // When start equals rangeEnd, exactly one byte, the one at start, is sent.
	            if(totalRead == 0L) {
	                bos.write(raf.readByte());
	            } else {
	                // Spans longer than 4096 bytes are streamed in chunks. Each read is capped at
	                // the bytes left, and the loop stops when none are left or at end of file.
	                if(BUF_SIZE < totalRead) {
	                    byte buffer[] = new byte[(int) BUF_SIZE];
	                    long left = totalRead;
	                    int readBytes;
	                    while(left > 0L && (readBytes = raf.read(buffer, 0, (int) Math.min(BUF_SIZE, left))) != -1) {
	                        bos.write(buffer, 0, readBytes);
	                        left -= readBytes;
	                    }
	                } else {
	                    // Shorter spans use one read call, which may return fewer bytes than
	                    // asked; only the bytes actually read are written.
	                    byte rangeBuffer[] = new byte[(int) totalRead];
	                    int readBytes = raf.read(rangeBuffer);
	                    if(readBytes > 0)
	                        bos.write(rangeBuffer, 0, readBytes);
	                }
	            }
	            bos.flush();
	            bos.close();
	            raf.close();
            }
        } else {
            File file = getFile();
            if(!file.exists()) {
                forceSend404(outputstream);
            } else {
	            FileInputStream fis = new FileInputStream(file);
	            BufferedInputStream bis = new BufferedInputStream(fis);
	            BufferedOutputStream bos = new BufferedOutputStream(outputstream);
	            // The whole-file path copies through FeUtil with the same 4096-byte buffer size.
	            FeUtil.moveInputToOutput(bis, bos, (int) BUF_SIZE);
            }
        }
    }

    @Override
    public org.apache.http.entity.AbstractHttpEntity getEntity()
    {
        AbstractHttpEntity entity;
        if(isRangeTransfer) {
            entity = super.getEntity();
        } else {
            if(getFile().exists()) {
                String contentType = FileOperator.getContentType(FileOperator.getExtendFileName(getFile()));
                entity = new FileEntity(getFile(), contentType);
            } else {
                entity = super.getEntity();
            }
        }
        return entity;
    }

    @Override
    public int getHttpStatusCode()
    {
        int statusCode;
        // 206 Partial Content is chosen only for a range request on an existing file.
        if(isRangeTransfer && getFile().exists()) {
            statusCode = HttpStatus.SC_PARTIAL_CONTENT;
        } else{
            statusCode = super.getHttpStatusCode();
        }
        return statusCode;
    }

    @Override
    public boolean isContentTypeSet()
    {
        // The content type counts as set only when the file exists.
        return getFile().exists();
    }

    @Override
    public void execute()
    {
        if(getHttpRequest().containsHeader("Range")) {
            isRangeTransfer = true;
            // Index 0 of the returned array is taken as the start and index 1 as the end.
            long range[] = NetworkUtil.getRangeTotalRead(this);
            start = range[0];
            end = range[1];
        }
        // The 404 flag follows only whether the file exists, for both whole and range requests.
        if(getFile().exists()) {
            set404(false);
        } else{
            set404(true);
        }
    }

    @Override
    public String getContentType()
    {
        String contentType;
        if(getFile().exists()) {
            contentType = FileOperator.getContentType(FileOperator.getExtendFileName(getFile()));
        } else{
            contentType = super.getContentType();
        }
        return contentType;
    }
}
