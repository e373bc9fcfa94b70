package obbetra.fpuemclgs.dataprovider.safebox.imagesafe;

import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataViewProvider;

/**
 * Rows of SafeBoxDataPhotosProvider.
 */
public class SafeBoxDataPhotosViewProvider extends SafeBoxDataViewProvider {
}
