package obbetra.fpuemclgs.dataprovider.cloud.sugarsync;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the SugarSync page; the tab is named "SugarSync".
 */
public class SugarSyncDataViewProvider extends CloudDataViewProvider {
}
