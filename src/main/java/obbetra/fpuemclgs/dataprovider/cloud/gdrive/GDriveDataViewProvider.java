package obbetra.fpuemclgs.dataprovider.cloud.gdrive;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the Google Drive page; the tab is named "Google Drive".
 */
public class GDriveDataViewProvider extends CloudDataViewProvider {
}
