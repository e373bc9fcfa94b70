package obbetra.fpuemclgs.dataprovider.safebox.musicsafe;

import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataViewProvider;

/**
 * Rows of SafeBoxDataMusicProvider.
 */
public class SafeBoxDataMusicViewProvider extends SafeBoxDataViewProvider {
}
