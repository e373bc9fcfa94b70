package obbetra.fpuemclgs.dataprovider.plugin;

import android.content.ActivityNotFoundException;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.clearcatch.utils;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.plugin.PluginDetector;
import obbetra.fpuemclgs.plugin.PluginManager;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The plugin list (mode 30): each plugin the app knows, whether it is installed and usable. A
 * row opens the plugin's market page when it is missing, tells why it can't be used when it is
 * not signed by the maker, and opens its app page otherwise.
 */
public class PluginDataProvider extends LegacyDataProviderBase {

	/** A plugin is not installed. */
	public static final int STATE_MISSING = 0;
	/** A plugin is installed but not signed by the maker of this app. */
	public static final int STATE_ILLEGAL = 1;
	/** A plugin is installed and usable. */
	public static final int STATE_USABLE = 2;

	/**
	 * The plugins: id (PluginManager), name, package.
	 */
	private static final Object[][] PLUGINS = { { PluginManager.PLUGIN_PROKEY,
			R.string.plugin_prokey, "com.valvolio.filexpert.donate" } };

	private final List<Object[]> mPlugins = new ArrayList<Object[]>();

	public PluginDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		mPlugins.clear();
		for (Object[] plugin : PLUGINS)
			mPlugins.add(plugin);
		return mPlugins.size();
	}

	private int getId(int pos) {
		return (Integer) mPlugins.get(pos)[0];
	}

	private String getPackage(int pos) {
		return (String) mPlugins.get(pos)[2];
	}

	/**
	 * STATE_MISSING, STATE_ILLEGAL or STATE_USABLE.
	 */
	public int getState(int pos) {
		int id = getId(pos);
		if (!PluginManager.hasPlugin(id))
			return STATE_MISSING;
		return PluginManager.isPluginUseable(id) ? STATE_USABLE : STATE_ILLEGAL;
	}

	/**
	 * The installed plugin's version code, or -1.
	 */
	public int getVersion(int pos) {
		return PluginManager.getPluginVersion(getLister(), getId(pos));
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.PLUGIN_MANAGER;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < mPlugins.size(); i++)
			names.add(getName(i));
		return names;
	}

	@Override
	public String getName(int pos) {
		return getLister().getString((Integer) mPlugins.get(pos)[1]);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		switch (getState(pos)) {
		case STATE_MISSING:
			try {
				getLister().startActivity(FePackage.openAppWithPackageName(getPackage(pos)));
			} catch (ActivityNotFoundException e) {
				FeUtil.showToast(getLister(), R.string.operate_failed);
			}
			break;
		case STATE_ILLEGAL:
			PluginDetector.showPluginIllegalDialog(getLister(), getId(pos));
			break;
		default:
			utils.openDetails(getLister(), getPackage(pos));
			break;
		}
	}

	public String getReadablePath() {
		return getLister().getString(R.string.plugin_list);
	}
}
