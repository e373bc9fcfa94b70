package obbetra.fpuemclgs.dataprovider.GCloud.type;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.GCloud.GCloudDataProvider;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;

/**
 * Rows of the backups of one GCloud folder: name and size | date. The tab shows GCloud and the
 * kind of backup.
 */
public class TypeViewProvider extends ItemListDataViewProviderBase {

	public TypeViewProvider() {
		this(R.drawable.img_file_icon);
	}

	protected TypeViewProvider(int iconRes) {
		super(R.string.GCloud, iconRes, MenuListenerManager.MenuId.CLOUDBACKUP);
	}

	@Override
	public String getTabName() {
		TypeDataProvider p = (TypeDataProvider) getDataSource();
		return getLister().getString(R.string.GCloud) + " - "
				+ getLister().getString(GCloudDataProvider.getTitleRes(p.getHandleMode(), p.getFolder()));
	}
}
