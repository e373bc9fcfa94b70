package obbetra.fpuemclgs.dataprovider.cloud;

import obbetra.fpuemclgs.dataprovider.local.LocalFileDataViewProvider;

/**
 * The shared base of the cloud-drive pages' views: rows as a local folder's, the tab named after
 * the service.
 */
public class CloudDataViewProvider extends LocalFileDataViewProvider {

	@Override
	public String getTabName() {
		return CloudDataProvider.getServiceName(getLister(),
				((CloudDataProvider) getDataSource()).getService());
	}
}
