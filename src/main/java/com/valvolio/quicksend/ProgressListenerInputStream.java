/*
 * Wraps an InputStream and counts bytes as they are read, reporting the running total after each
 * read that does not hit end of stream. Each constructor sets one of two sinks. A ProgressListener
 * receives the declared total and the count, while a NotificationProgressInterface receives only
 * the count. End of stream (-1) is neither counted nor reported, and close passes straight through
 * to the wrapped stream.
 */
package com.valvolio.quicksend;

import java.io.IOException;
import java.io.InputStream;

import obbetra.fpuemclgs.notificationbar.NotificationProgressInterface;

public class ProgressListenerInputStream extends InputStream {
    /**
     * Passed to the listener as given; reads are not capped by it.
     */
    private final long totalSize;
    private long accessed;
    private ProgressListener progressListener;
    private NotificationProgressInterface notificationProgressInterface;
    private InputStream sourceStream;

    public ProgressListenerInputStream(long totalSize,InputStream inputStream,ProgressListener progressListener)  {
        this.totalSize = totalSize ;
        this.progressListener = progressListener ;
        this.sourceStream = inputStream ;
        this.accessed = 0 ;
    }
    public ProgressListenerInputStream(long totalSize,InputStream inputStream,NotificationProgressInterface progressListener)  {
        this.totalSize = totalSize ;
        this.notificationProgressInterface = progressListener ;
        this.sourceStream = inputStream ;
        this.accessed = 0 ;
    }
    @Override
    public int read() throws IOException {
        final int returnValue = sourceStream.read();
        if ( returnValue!=-1 )  {
            accessed++ ;
            changeProgress();
        }
        return returnValue ;
    }
    @Override
    public int read(byte[] buffer,int offset,int count) throws IOException {
        final int result = sourceStream.read(buffer,offset,count);
        // not at end of stream
        if ( result!=-1 )  {
            // A read of 0 bytes still triggers a report, with an unchanged count.
            accessed += result ;
            changeProgress();
        }
        return result ;
    }
    @Override
    public int read(byte[] buffer) throws IOException {
        int result = sourceStream.read(buffer);
        // not at end of stream
        if ( result!=-1 )  {
            accessed += result ;
            changeProgress();
        }
        return result ;
    }
    @Override
    public void close() throws IOException {
        sourceStream.close();
    }
    /**
     * Both sinks are null-checked because each constructor sets only one of them.
     */
    private void changeProgress(){
        if(this.progressListener != null ){
            this.progressListener.onProgress(totalSize, accessed);
        }
        if(this.notificationProgressInterface != null){
            this.notificationProgressInterface.changeProgress(accessed);
        }
    }
}
