package obbetra.fpuemclgs.dataprovider.GCloud.type.item;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.GCloud;
import obbetra.fpuemclgs.dataprovider.GCloud.type.TypeDataProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.vo.VOCloudBackUpApp;
import obbetra.fpuemclgs.dataprovider.GCloud.vo.VOCloudBackUpType;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The app backups of GCloud (mode 83, folder "app"). Restoring installs the selected apps again
 * (and puts their data back where it was saved with root); delete is the backups page's.
 */
public class TypeItemDataProvider extends TypeDataProvider {

	public TypeItemDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp, R.menu.toolbar_gcloud_type);
	}

	@Override
	protected VOCloudBackUpType createItem(JSONObject json) {
		return new VOCloudBackUpApp(json);
	}

	@Override
	public int getHandleMode() {
		return Mode.CLOUDBACKUPTypeITEM;
	}

	@Override
	protected void onToolbarItemClick(int id) {
		if (id == R.id.toolbar_item_restore) {
			Set<VOCloudBackUpApp> apps = new LinkedHashSet<VOCloudBackUpApp>();
			for (Object item : getSelectedDataSnapshot())
				apps.add((VOCloudBackUpApp) item);
			if (!apps.isEmpty())
				GCloud.restoreApp(apps, getLister());
		} else {
			super.onToolbarItemClick(id);
		}
	}
}
