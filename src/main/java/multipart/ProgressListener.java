/*
 * Callback that receives a transferred count while an entity's parts are written.
 */
package multipart;

public interface ProgressListener
{
    public void onTransffered(long transferred); 
}
