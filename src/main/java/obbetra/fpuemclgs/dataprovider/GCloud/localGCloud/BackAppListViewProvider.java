package obbetra.fpuemclgs.dataprovider.GCloud.localGCloud;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;

/**
 * Rows of the apps to back up: the app's icon and name, then size | date of its package.
 */
public class BackAppListViewProvider extends ItemListDataViewProviderBase {

	public BackAppListViewProvider() {
		super(R.string.gcloud_back_up_apps, R.drawable.img_class_apk_icon,
				MenuListenerManager.MenuId.CLOUDBACKUP);
	}

	@Override
	protected Drawable getItemIcon(int position) {
		ApplicationInfo ai = ((BackAppListDataProvider) getDataSource()).getItem(position);
		return ai == null ? null : getLister().getPackageManager().getApplicationIcon(ai);
	}
}
