/*
 * Shows one checkbox for backing up data; its changes are saved through a FileExpertSettings
 * instance created in onCreate and exposed statically through getSettingUtil. When the screen
 * opens, the checkbox is cleared if RootShell reports that root is not enabled or cannot be
 * executed.
 */
package obbetra.fpuemclgs.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.RootShell;

/**
 * 云备份设置
 *
 */
public class GCloudBackSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private CheckBoxPreference check_backup_data; // 备份数据

	/**
	 * Replaced on every onCreate; getSettingUtil returns the latest one.
	 */
	public static FileExpertSettings feSetting;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.setup_layout);
		addPreferencesFromResource(R.xml.gcloud_backup_setting);
		feSetting = new FileExpertSettings(this);
		initView();
		initViewData();
	}

	public static FileExpertSettings getSettingUtil() {
		return feSetting;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private ActionBar mActionBar;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initView() {
		check_backup_data = (CheckBoxPreference) findPreference("GCloudBackUpData");
		//检查root权限
		if (!RootShell.isRootEnabled() || !RootShell.canExecRoot()) {
			check_backup_data.setChecked(false);
		}
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setTitle(R.string.auto_backup);
		}

	}

	private void initViewData() {

		check_backup_data.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		String key = preference.getKey();
		if (key.equals("GCloudBackUpData")) {
			// Returning false below stops the framework from applying the value, so the checkbox
			// is set by hand and the value is stored through setGcloudBackupData.
			check_backup_data.setChecked((Boolean) newValue);
			feSetting.setGcloudBackupData((Boolean) newValue);
		}
		return false;
	}
}
