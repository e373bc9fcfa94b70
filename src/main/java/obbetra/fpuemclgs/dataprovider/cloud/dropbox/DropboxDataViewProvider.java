package obbetra.fpuemclgs.dataprovider.cloud.dropbox;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the Dropbox page; the tab is named "Dropbox".
 */
public class DropboxDataViewProvider extends CloudDataViewProvider {
}
