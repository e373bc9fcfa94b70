package obbetra.fpuemclgs.dataprovider.cloud.kanbox;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the Kanbox page; the tab is named "Kanbox".
 */
public class KanboxDataViewProvider extends CloudDataViewProvider {
}
