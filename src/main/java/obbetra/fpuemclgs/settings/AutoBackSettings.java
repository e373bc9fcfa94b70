/*
 * Preference screen with two auto-backup checkboxes, one for newly installed apps and one labelled
 * for old apps, reached from the auto backup entry in AppSettings. onCreate loads the XML screen,
 * creates the shared FileExpertSettings and records the static instance. It then looks up both
 * checkboxes and registers this activity as their change listener. Each change is copied into both
 * the checkbox and the settings object.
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

public class AutoBackSettings extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * Separate from AppSettings.feSetting, replaced on every onCreate and null before the first
     * one.
     */
    public static FileExpertSettings feSetting;

    private ActionBar mActionBar;

    private CheckBoxPreference check_autoBackupNewApp;
    private CheckBoxPreference check_autoBackupOldApp_icon;
    /**
     * Last created instance, returned by getInstance; null before the first onCreate.
     */
    private static AutoBackSettings INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.setup_layout);
        addPreferencesFromResource(R.xml.auto_backup_setting);

        // Must exist before any change event, since onPreferenceChange writes through it.
        feSetting = new FileExpertSettings(this);
        INSTANCE = this;

        initView();
        initViewData();
    }

    public static FileExpertSettings getSettingUtil() {
        return feSetting;
    }

    public static AutoBackSettings getInstance() {
        return INSTANCE;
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

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initView() {
        // Keys must match R.xml.auto_backup_setting; a missing key gives null and initViewData
        // then fails.
        check_autoBackupNewApp = (CheckBoxPreference) findPreference("AutoAppBackupNewApp");
        check_autoBackupOldApp_icon = (CheckBoxPreference) findPreference("AutoAppBackupOldApp");

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(R.string.auto_backup);
        }
    }

    private void initViewData() {
        check_autoBackupNewApp.setOnPreferenceChangeListener(this);
        check_autoBackupOldApp_icon.setOnPreferenceChangeListener(this);
    }

    /**
     * AutoAppBackupNewApp maps to setAutoAppBackup and AutoAppBackupOldApp to
     * setAutoAppBackup_uninstall; newValue is the checkbox Boolean. Each branch applies the value
     * itself, so returning false only stops the framework from applying it a second time, and
     * unknown keys change nothing.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        final String key = preference.getKey();
        if (key.equals("AutoAppBackupNewApp")) {
            check_autoBackupNewApp.setChecked((Boolean) newValue);
            feSetting.setAutoAppBackup((Boolean) newValue);
        } else if (key.equals("AutoAppBackupOldApp")) {
            check_autoBackupOldApp_icon.setChecked((Boolean) newValue);
            feSetting.setAutoAppBackup_uninstall((Boolean) newValue);
        }

        return false;
    }
}
