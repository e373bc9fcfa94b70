package obbetra.fpuemclgs.dataprovider.cloud.vdisk;

import obbetra.fpuemclgs.dataprovider.cloud.CloudDataViewProvider;

/**
 * Rows of the Vdisk page; the tab is named "Vdisk".
 */
public class VdiskDataViewProvider extends CloudDataViewProvider {
}
