package obbetra.fpuemclgs.dataprovider.cloud.ubuntu;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the Ubuntu One page; the tab is named "Ubuntu One".
 */
public class UbuntuDataViewProvider extends CloudDataViewProvider {
}
