/*
 * Wraps the output stream that httpmime writes the multipart body to in a counting stream. Each
 * chunk the body writes then reaches the listener as a running byte total.
 */
package com.valvolio.iShareSDK;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * The multipart body of a file-share upload (httpmime's), telling the listener how many bytes
 * have been sent while it is written.
 */
@SuppressWarnings("deprecation")
public class CustomMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public CustomMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A fresh counting stream on each call, so the total restarts at zero whenever the body is
        // written again.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        /**
         * num is cumulative: writes of 4096 and then 100 bytes report 4096, then 4196.
         */
        void transferred(long num);
    }

    /**
     * Counts the bytes passed through and reports the running total.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * Without this override, FilterOutputStream would pass arrays on one byte at a time, with
         * a listener call per byte.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            // A null listener is allowed; bytes are still counted.
            if (this.listener != null)
                this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            if (this.listener != null)
                this.listener.transferred(this.transferred);
        }
    }
}
