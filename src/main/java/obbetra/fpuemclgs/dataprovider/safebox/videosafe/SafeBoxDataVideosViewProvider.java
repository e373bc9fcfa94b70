package obbetra.fpuemclgs.dataprovider.safebox.videosafe;

import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataViewProvider;

/**
 * Rows of SafeBoxDataVideosProvider.
 */
public class SafeBoxDataVideosViewProvider extends SafeBoxDataViewProvider {
}
