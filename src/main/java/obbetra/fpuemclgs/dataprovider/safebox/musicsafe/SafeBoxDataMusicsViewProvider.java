package obbetra.fpuemclgs.dataprovider.safebox.musicsafe;

import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataViewProvider;

/**
 * Rows of SafeBoxDataMusicsProvider.
 */
public class SafeBoxDataMusicsViewProvider extends SafeBoxDataViewProvider {
}
