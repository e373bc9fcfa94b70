package obbetra.fpuemclgs.dataprovider.safebox.othersafe;

import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataViewProvider;

/**
 * Rows of SafeBoxDataOtherProvider.
 */
public class SafeBoxDataOtherViewProvider extends SafeBoxDataViewProvider {
}
