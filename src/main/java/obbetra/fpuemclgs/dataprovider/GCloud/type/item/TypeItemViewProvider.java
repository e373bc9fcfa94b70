/*
 * Prefixes the info line of each app-backup row with the app's version name.
 */
package obbetra.fpuemclgs.dataprovider.GCloud.type.item;

import android.text.TextUtils;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.GCloud.type.TypeViewProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.vo.VOCloudBackUpApp;

/**
 * Rows of the app backups: the app's name, then version | size | date.
 */
public class TypeItemViewProvider extends TypeViewProvider {

	public TypeItemViewProvider() {
		super(R.drawable.img_class_apk_icon);
	}

	@Override
	protected String getItemInfo(int position) {
		VOCloudBackUpApp app = (VOCloudBackUpApp) ((TypeItemDataProvider) getDataSource())
				.getItem(position);
		String info = super.getItemInfo(position);
		// For version "2.1" and base info "12 MB | date" the row shows "2.1 | 12 MB | date"; a
		// null item or an empty version keeps the base info.
		return app == null || TextUtils.isEmpty(app.getVersionName()) ? info : app
				.getVersionName() + " | " + info;
	}
}
