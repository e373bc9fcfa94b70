package obbetra.fpuemclgs.dataprovider.cloud.skydrive;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the SkyDrive page; the tab is named "SkyDrive".
 */
public class SkyDriveDataViewProvider extends CloudDataViewProvider {
}
