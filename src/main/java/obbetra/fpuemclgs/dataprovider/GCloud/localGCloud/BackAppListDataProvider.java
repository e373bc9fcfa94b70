/*
 * Lists the apps to back up through ItemListDataProviderBase: loadItems fills the rows from
 * FePackage, the getItem methods give each row's label, APK size and APK time, and the backup
 * button hands the selected positions and a copy of the rows to GCloud.cloudBackUpApk, then clears
 * the selection.
 */
package obbetra.fpuemclgs.dataprovider.GCloud.localGCloud;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.GCloud;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FePackage;

/**
 * The installed apps (not the system's own), to back up to GCloud (mode 87): the toolbar writes
 * each selected app out and uploads it, with its data when the backup setting and root allow.
 */
public class BackAppListDataProvider extends ItemListDataProviderBase<ApplicationInfo> {

	public BackAppListDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp, R.menu.toolbar_gcloud_backapp);
	}

	private PackageManager pm() {
		return getLister().getPackageManager();
	}

	@Override
	protected List<ApplicationInfo> loadItems(String url) {
		return FePackage.listAllApplications(pm(), false);
	}

	@Override
	public String getItemName(ApplicationInfo item) {
		return String.valueOf(pm().getApplicationLabel(item));
	}

	@Override
	public long getItemSize(ApplicationInfo item) {
		// The APK file's length in bytes; 0 when the app has no sourceDir.
		return item.sourceDir == null ? 0 : new File(item.sourceDir).length();
	}

	@Override
	public long getItemTime(ApplicationInfo item) {
		// The APK's modification time, 0 without a sourceDir.
		return item.sourceDir == null ? 0 : new File(item.sourceDir).lastModified();
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return 87;
	}

	@Override
	protected void onToolbarItemClick(int id) {
		if (id == R.id.toolbar_item_backup) {
			// The TreeSet puts the selected positions in ascending order with no duplicates, e.g.
			// a selection of 4, 1, 4 becomes 1, 4.
			TreeSet<Integer> items = new TreeSet<Integer>(getMulResult());
			if (items.isEmpty())
				return;
			// The rows go as a new list, so the call is not handed mItems itself.
			GCloud.cloudBackUpApk(new ArrayList<ApplicationInfo>(mItems), items, true, null);
			deselectAll();
		}
	}
}
