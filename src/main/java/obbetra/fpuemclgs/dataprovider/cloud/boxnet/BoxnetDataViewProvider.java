package obbetra.fpuemclgs.dataprovider.cloud.boxnet;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the Box page; the tab is named "Box".
 */
public class BoxnetDataViewProvider extends CloudDataViewProvider {
}
