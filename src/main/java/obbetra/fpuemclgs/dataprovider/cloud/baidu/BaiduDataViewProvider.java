package obbetra.fpuemclgs.dataprovider.cloud.baidu;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the Baidu cloud drive page; the tab is named "Baidu cloud drive".
 */
public class BaiduDataViewProvider extends CloudDataViewProvider {
}
