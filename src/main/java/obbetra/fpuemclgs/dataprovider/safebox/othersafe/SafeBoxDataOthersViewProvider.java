package obbetra.fpuemclgs.dataprovider.safebox.othersafe;

import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataViewProvider;

/**
 * Rows of SafeBoxDataOthersProvider.
 */
public class SafeBoxDataOthersViewProvider extends SafeBoxDataViewProvider {
}
