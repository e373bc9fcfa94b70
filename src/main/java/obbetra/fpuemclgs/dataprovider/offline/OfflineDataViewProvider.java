package obbetra.fpuemclgs.dataprovider.offline;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.GCloud.type.TypeViewProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.vo.VOCloudBackUpType;

/**
 * Rows of the offline downloads: the name, then size | date, or the state while the server is
 * still fetching the link or when it failed.
 */
public class OfflineDataViewProvider extends TypeViewProvider {

	public OfflineDataViewProvider() {
		super(R.drawable.img_gcloud_download);
	}

	@Override
	protected String getItemInfo(int position) {
		VOCloudBackUpType item = ((OfflineDataProvider) getDataSource()).getItem(position);
		if (item != null && "downloading".equals(item.getState()))
			return getLister().getString(R.string.offline_downloading);
		if (item != null && "failed".equals(item.getState()))
			return getLister().getString(R.string.offline_failed);
		return super.getItemInfo(position);
	}
}
