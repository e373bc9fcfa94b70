/*
 * Preference screen for the tab bar: one switch that shows or hides tabs and three checkboxes
 * choosing which tabs appear. Checkbox states come from a FileExpertSettings made in onCreate, and
 * each change is applied by hand while the framework's own save is refused. The main switch also
 * toggles the live tab display on the FileLister instance. For the three tab boxes, a change to
 * one is answered by keeping it checked whenever the other two are off, so at least one tab stays
 * enabled, and a dialog is shown.
 */
package obbetra.fpuemclgs.settings;

import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;

public class TabSetting extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	public static FileExpertSettings feSetting;
	/**
	 * The most recently created instance, set in onCreate and used as the context for the warning
	 * dialogs.
	 */
	private static TabSetting INSTANCE;
	private CheckBoxPreference check_fe_show_tabs_tool;
	private CheckBoxPreference check_show_tabs_filedir;
	private CheckBoxPreference check_show_tabs_mydoc;

	private CheckBoxPreference check_showTabs;

	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.setup_layout);
		addPreferencesFromResource(R.xml.tab_setting);
		feSetting = new FileExpertSettings(this);
		// Set before any preference change can fire, because the warning dialogs are built on
		// getInstance().
		INSTANCE = this;

		initView();
		initViewData();
	}

	public static TabSetting getInstance() {
		return INSTANCE;
	}

	private void initView() {
		check_showTabs = (CheckBoxPreference) findPreference("FileExpertShowTabs");
		check_show_tabs_mydoc = (CheckBoxPreference) findPreference("FileExpertTabForDoc");
		check_show_tabs_filedir = (CheckBoxPreference) findPreference("FileExpertTabForFileDoc");
		check_fe_show_tabs_tool = (CheckBoxPreference) findPreference("FileExpertTabForTool");
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setTitle(R.string.tab_manager_setting);
		}
	}

	private void initViewData() {
		check_showTabs.setChecked(feSetting.isTabsShow());
		check_show_tabs_mydoc.setChecked(feSetting.isTabsShowForMydoc());
		check_show_tabs_filedir.setChecked(feSetting.isTabsShowForFiledir());
		check_fe_show_tabs_tool.setChecked(feSetting.isTabsShowForMyTool());

		check_showTabs.setOnPreferenceChangeListener(this);
		check_show_tabs_mydoc.setOnPreferenceChangeListener(this);
		check_show_tabs_filedir.setOnPreferenceChangeListener(this);
		check_fe_show_tabs_tool.setOnPreferenceChangeListener(this);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String key = preference.getKey();

		if (key.equals("FileExpertShowTabs")) {
			check_showTabs.setChecked((Boolean) newValue);
			feSetting.setShowTabsState((Boolean) newValue);
			// Flips the live FileLister flag rather than copying newValue, then shows or hides the
			// tab bar from the flipped value.
			FileLister.getInstance().mTabDisplay = !FileLister.getInstance().mTabDisplay;
			FileLister.getInstance().showTabs(
					FileLister.getInstance().mTabDisplay);
		} else if (key.equals("FileExpertTabForDoc")) {
			// The other two tab flags are read from FeApp's settings object, not from feSetting.
			boolean tabForFiledir = FeApp.getSettings()
					.isTabsShowForFiledir();
			boolean tabForTool = FeApp.getSettings().isTabsShowForMyTool();
			// Both other tabs are off, so this one is forced back on whatever newValue says, and
			// the warning dialog is shown. For example, with Filedir and Tool off, trying to
			// uncheck Doc leaves Doc checked.
			if (!tabForFiledir && !tabForTool) {
				check_show_tabs_mydoc.setChecked(true);
				FeApp.getSettings()
						.setShowTabsForMyDocState(true);
				new AlertDialog.Builder(getInstance()).setTitle(R.string.init_tabs)
						.setMessage(R.string.tabs_little)
						.setNegativeButton(R.string.cancel, null).show();
			} else {
				// At least one other tab is on, so the requested state is applied and saved.
				check_show_tabs_mydoc.setChecked((Boolean) newValue);
				feSetting.setShowTabsForMyDocState((Boolean) newValue);
			}
		} else if (key.equals("FileExpertTabForFileDoc")) {
			boolean tabForMyDoc = FeApp.getSettings()
					.isTabsShowForMydoc();
			boolean tabForTool = FeApp.getSettings().isTabsShowForMyTool();
			// The same guard for the Filedir box, keyed on the Doc and Tool flags.
			if (!tabForMyDoc && !tabForTool) {
				check_show_tabs_filedir.setChecked(true);
				FeApp.getSettings()
						.setShowTabsForFiledirState(true);
				new AlertDialog.Builder(getInstance()).setTitle(R.string.init_tabs)
						.setMessage(R.string.tabs_little)
						.setNegativeButton(R.string.cancel, null).show();
			} else {
				check_show_tabs_filedir.setChecked((Boolean) newValue);
				feSetting.setShowTabsForFiledirState((Boolean) newValue);
			}

		} else if (key.equals("FileExpertTabForTool")) {
			boolean tabForFiledir = FeApp.getSettings()
					.isTabsShowForFiledir();
			boolean tabForMyDoc = FeApp.getSettings().isTabsShowForMydoc();
			// The same guard for the Tool box, keyed on the Filedir and Doc flags.
			if (!tabForFiledir && !tabForMyDoc) {
				check_fe_show_tabs_tool.setChecked(true);
				FeApp.getSettings().setShowTabsForMyToolState(true);
				new AlertDialog.Builder(getInstance()).setTitle(R.string.init_tabs)
						.setMessage(R.string.tabs_little)
						.setNegativeButton(R.string.cancel, null).show();
			} else {
				check_fe_show_tabs_tool.setChecked((Boolean) newValue);
				feSetting.setShowTabsForMyToolState((Boolean) newValue);
			}
		}
		// false keeps the framework from persisting newValue; every accepted state was already
		// written through the settings calls above.
		return false;
	}
}
