/*
 * Fills the app page's list and grid rows from AppDataProvider's AppItems: list rows add a version
 * | APK size line unless the list is simple, and both kinds share setIcon, which loads each icon
 * from the package manager once and then reuses it from the lister's LruCache.
 */
package obbetra.fpuemclgs.dataprovider.app;

import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of the app page: icon, label, and version | APK size.
 */
public class AppDataViewProvider extends LegacyDataViewProviderBase {

	private AppDataProvider provider() {
		return (AppDataProvider) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return provider().getReadablePath();
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.app_manager);
	}

	@Override
	public boolean shouldShowPath() {
		return false;
	}

	@Override
	public int getMenuBarId() {
		return R.menu.toolbar_app;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		AppDataProvider.AppItem app = provider().getApp(position);
		holder.tv.setText(app.label);
		setIcon(holder.iv, app);
		if (isSimpleList()) {
			holder.tv_file_info.setVisibility(View.GONE);
		} else {
			holder.tv_file_info.setVisibility(View.VISIBLE);
			// E.g. version "1.0" and a 2048-byte APK give "1.0 | " followed by the size as
			// FeUtil.getPrettyFileSize formats it.
			holder.tv_file_info.setText(app.version + " | " + FeUtil.getPrettyFileSize(app.size));
		}
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		AppDataProvider.AppItem app = provider().getApp(position);
		holder.tv.setText(app.label);
		setIcon(holder.iv, app);
	}

	/**
	 * The app's icon, kept in the lister's cache once loaded.
	 */
	private void setIcon(ImageView iv, AppDataProvider.AppItem app) {
		LruCache<String, Drawable> cache = getLister().getLruCache();
		// The "app:" prefix with the package name gives one cache entry per app.
		String key = "app:" + app.info.packageName;
		Drawable icon = cache.get(key);
		if (icon == null) {
			icon = app.info.loadIcon(getLister().getPackageManager());
			// A null icon is not cached, so each later bind tries to load it again and the row
			// shows the generic APK icon meanwhile.
			if (icon != null)
				cache.put(key, icon);
		}
		if (icon != null)
			iv.setImageDrawable(icon);
		else
			iv.setImageResource(R.drawable.img_class_apk_icon);
	}
}
