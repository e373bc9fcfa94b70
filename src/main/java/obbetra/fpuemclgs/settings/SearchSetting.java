/*
 * Preference screen for search options: a hidden-files checkbox and a retrieval-mode entry, both
 * read from and written back through a FileExpertSettings built in onCreate. The checkbox change
 * is saved through feSetting, and the framework's own save is refused. The retrieval mode is
 * picked in a single-choice dialog and committed as a 1-based int. A real change of mode sets a
 * reload flag and closes both this screen and the general settings screen.
 */
package obbetra.fpuemclgs.settings;

import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.holoeverywhere.preference.SharedPreferences;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.search_engine.SearchEngineFactory;

public class SearchSetting extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Static and replaced on each onCreate, so it holds the settings object of the most recently
	 * created instance.
	 */
	public static FileExpertSettings feSetting;

	private CheckBoxPreference check_search_hidden_files;
	private Preference retrieval_setting;
	/**
	 * Editor on the default shared preferences; the retrieval dialog commits through it directly,
	 * under the clicked preference's key.
	 */
	private SharedPreferences.Editor editor;

	private ActionBar mActionBar;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_layout);
		addPreferencesFromResource(R.xml.search_setting);
		feSetting = new FileExpertSettings(this);
		editor = PreferenceManagerHelper.getDefaultSharedPreferences(this)
				.edit();
		// initView must run first, because initViewData dereferences the preferences it looks up.
		initView();
		initViewData();
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.search_setting);
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}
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

	private void initView() {
		check_search_hidden_files = (CheckBoxPreference) findPreference("search_hidden_files");
		retrieval_setting = findPreference("retrievalSetting");
	}

	private void initViewData() {
		check_search_hidden_files.setOnPreferenceChangeListener(this);
		check_search_hidden_files.setChecked(feSetting.needSearchHiddenFile());
		
		retrieval_setting.setOnPreferenceClickListener(this);
		retrieval_setting.setTitle(R.string.retrieval_mode);
		// Stored modes are 1-based constants; a value matching none of them leaves the summary as
		// set in the XML.
		switch (feSetting.getRetrievalSetting()) {
		case SearchEngineFactory.retrieval_sql:
			retrieval_setting.setSummary(R.string.retrieval_speed);
			break;
		case SearchEngineFactory.retrieval_general:
			retrieval_setting.setSummary(R.string.retrieval_general);
			break;
		case SearchEngineFactory.retrieval_preload:
			retrieval_setting.setSummary(R.string.retrieval_preload);
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("search_hidden_files")) {
			check_search_hidden_files.setChecked((Boolean) newValue);
			feSetting.setSearchHiddenFiles((Boolean) newValue);
		}
		// Returning false stops the framework from saving newValue itself; the checkbox and
		// feSetting were already updated above.
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Read before the commit below, so it compares against the old stored mode; the
				// dialog index is 0-based, so picking the second row (which 1) means mode 2.
				boolean changed = feSetting.getRetrievalSetting()==(which+1)?false:true;
				dialog.dismiss();
				editor.putInt(key, which + 1);
				editor.commit();

				if (key.equals("retrievalSetting")) {
					if(changed){
						feSetting.setReloadFilexpertFlag(true);
						SearchSetting.this.finish();
						FileGeneralSetting.getInstance().finish();
					}
				}
			}
		};
		if (key.equals("retrievalSetting")) {
			// Preselects row getRetrievalSetting() - 1; for example, stored mode 3 checks the
			// third row.
			new AlertDialog.Builder(this)
					.setTitle(R.string.retrieval_mode)
					.setSingleChoiceItems(R.array.retrieval_items,
							feSetting.getRetrievalSetting() - 1, ocl).show();
		}
		return true;
	}
}
