package obbetra.fpuemclgs.dataprovider.safebox.imagesafe;

import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataViewProvider;

/**
 * Rows of SafeBoxDataImageProvider.
 */
public class SafeBoxDataImageViewProvider extends SafeBoxDataViewProvider {
}
