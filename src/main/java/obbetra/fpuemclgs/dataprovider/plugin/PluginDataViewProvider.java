/*
 * Renders the plugin list page from a PluginDataProvider, looking up each row by position. Every
 * row shows the plugin's name and a fixed APK icon. List rows also get a state line chosen from
 * the provider's state code, while grid rows leave it out. The path bar is turned off and the menu
 * bar id is 0, so the readable path and tab name act only as labels.
 */
package obbetra.fpuemclgs.dataprovider.plugin;

import android.view.View;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;

/**
 * Rows of the plugin list: name and state (not installed, cannot be used, version).
 */
public class PluginDataViewProvider extends LegacyDataViewProviderBase {

	/**
	 * The cast holds only while the data source set on this view provider is a PluginDataProvider;
	 * any other source throws ClassCastException on the first row drawn.
	 */
	private PluginDataProvider provider() {
		return (PluginDataProvider) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return provider().getReadablePath();
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.plugin_list);
	}

	@Override
	public boolean shouldShowPath() {
		return false;
	}

	@Override
	public int getMenuBarId() {
		return 0;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		holder.tv.setText(provider().getName(position));
		holder.iv.setImageResource(R.drawable.img_class_apk_icon);
		// List rows reuse holders, so the info line is made visible each time rather than trusting
		// the holder's last state.
		holder.tv_file_info.setVisibility(View.VISIBLE);
		holder.tv_file_info.setText(getStateText(position));
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		holder.tv.setText(provider().getName(position));
		holder.iv.setImageResource(R.drawable.img_class_apk_icon);
	}

	/**
	 * Any state other than missing or illegal falls to the installed text with the provider's
	 * version, so a new state code added to the provider would show as installed.
	 */
	private String getStateText(int position) {
		switch (provider().getState(position)) {
		case PluginDataProvider.STATE_MISSING:
			return getLister().getString(R.string.plugin_not_installed);
		case PluginDataProvider.STATE_ILLEGAL:
			return getLister().getString(R.string.plugin_illegal_short);
		default:
			return getLister().getString(R.string.plugin_installed, provider().getVersion(position));
		}
	}
}
