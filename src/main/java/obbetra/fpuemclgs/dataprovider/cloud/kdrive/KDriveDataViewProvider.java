package obbetra.fpuemclgs.dataprovider.cloud.kdrive;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the Kuaipan (KDrive) page; the tab is named "Kuaipan (KDrive)".
 */
public class KDriveDataViewProvider extends CloudDataViewProvider {
}
