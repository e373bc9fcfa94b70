package obbetra.fpuemclgs.dataprovider.safebox.videosafe;

import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataViewProvider;

/**
 * Rows of SafeBoxDataVideoProvider.
 */
public class SafeBoxDataVideoViewProvider extends SafeBoxDataViewProvider {
}
