/*
 * Preference screen for app-manager options: showing all apps, silent install and uninstall, cloud
 * backup of data, the APK install location, the backup folder and auto backup. onCreate loads the
 * XML screen and creates the shared FileExpertSettings and editor. initView then finds each
 * preference by key, and initViewData seeds the checkboxes from the settings and registers this
 * activity as listener. Clicks open the location chooser, the folder picker or AutoBackSettings.
 * Changes are handled in onPreferenceChange, which gates the silent options on a function switch
 * and root access and offers a purchase when the function is unavailable.
 */
package obbetra.fpuemclgs.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.inappbuilling.PurchaseFactroy;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dialog.FileDialog;
import obbetra.fpuemclgs.pagertab.pagedata.PageData;
import obbetra.fpuemclgs.pagertab.pagedata.webbrowser.WebBrowserPageData;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.RootShell;
import obbetra.fpuemclgs.util.ServerAddress;

public class AppSettings extends PreferenceActivity implements
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    /**
     * Replaced on every onCreate; getSettingUtil exposes it statically and it is null until the
     * first onCreate.
     */
    public static FileExpertSettings feSetting;
    /**
     * Editor used by the dialogs to write string values, which each write commits right away.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sprs;

    private ActionBar mActionBar;

    private CheckBoxPreference check_showAllApp;
    private CheckBoxPreference check_slientInstallApk;
    private CheckBoxPreference check_slientUninstallApk;
    private CheckBoxPreference gcloud_backup_data;
    private Preference list_installLocation;
    private Preference list_backUpAppDir;
    private Preference autoBackup;
    private final static String AUTO_BACKUP_KEY = "AutoBackUp";

    /**
     * Last created instance, read through getInstance; null before the first onCreate.
     */
    private static AppSettings INSTANCE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing the fullscreen flag keeps the status bar visible on this screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.setup_layout);
        addPreferencesFromResource(R.xml.app_setting);

        // Must exist before initViewData, which reads the current checkbox values from it.
        feSetting = new FileExpertSettings(this);

        sprs = PreferenceManagerHelper.getDefaultSharedPreferences(this);

        editor = sprs.edit();

        // Set before the views are initialised, so getInstance already returns this activity while
        // the screen is being built.
        INSTANCE = this;

        initView();
        initViewData();
    }

    public static FileExpertSettings getSettingUtil() {
        return feSetting;
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    private void initView() {
        // Keys must match those in R.xml.app_setting; a missing key gives null here and
        // initViewData then fails.
        check_showAllApp = (CheckBoxPreference) findPreference("FileExpertShowAllApp");
        check_slientInstallApk = (CheckBoxPreference) findPreference("FileExpertSlientInstallApkNew");
        check_slientUninstallApk = (CheckBoxPreference) findPreference("FileExpertSlientUninstallApkNew");
        gcloud_backup_data = (CheckBoxPreference) findPreference("GCloudBackUpData");
        list_installLocation = findPreference("FileExpertApkInstallLocation");
        list_backUpAppDir = findPreference("BackUpAppDir");
        autoBackup = findPreference(AUTO_BACKUP_KEY);

        // The action bar may be absent, so title and up arrow are set only when it exists.
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.app_manager_settings);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initViewData() {

        // Only the three checkboxes are seeded from settings; the cloud backup box shows whatever
        // the preference framework holds.
        check_showAllApp.setChecked(feSetting.isShowAllApp());
        check_slientInstallApk.setChecked(feSetting.isSlientInstallApk());
        check_slientUninstallApk.setChecked(feSetting.isSlientUninstallApk());
        gcloud_backup_data.setOnPreferenceChangeListener(this);
        check_showAllApp.setOnPreferenceChangeListener(this);
        check_slientInstallApk.setOnPreferenceChangeListener(this);
        check_slientUninstallApk.setOnPreferenceChangeListener(this);
        list_installLocation.setOnPreferenceClickListener(this);
        list_backUpAppDir.setOnPreferenceClickListener(this);
        autoBackup.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        if (key.equals("FileExpertApkInstallLocation")) {
            // The install location chooser opens only while silent install is checked; otherwise
            // the click does nothing.
            if (check_slientInstallApk.isChecked()) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (key.equals("FileExpertApkInstallLocation")) {
                            dialog.dismiss();
                            // Stores the text of the chosen entry, not its index, under the
                            // preference key; the preselection loop below matches against that
                            // text.
                            editor.putString(key,
                                    getResources().getStringArray(
                                            R.array.apk_location)[which])
                                    .commit();
                        }
                    }
                };
                String[] locations = getResources().getStringArray(
                        R.array.apk_location);
                int checkedLocation = 0;
                // Preselects the entry equal to the stored text, falling back to entry 0 when
                // unset or unmatched; stored text equal to locations[2] gives checkedLocation 2.
                String location = SharedPrefUtils.getString(sprs, key, locations[0]);
                for (int i = 0; i < locations.length; i++) {
                    if (locations[i].equals(location)) {
                        checkedLocation = i;
                    }
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.apk_location)
                        .setSingleChoiceItems(R.array.apk_location, checkedLocation,
                                listener).show();
            }
        } else if (key.equals("BackUpAppDir")) {
            // BackUpAppDir goes through showEditDialog, which opens the folder picker for that
            // key.
            showEditDialog(key);
        } else {
            if (key.equals(AUTO_BACKUP_KEY)) {
                // Auto backup options live on their own screen.
                Intent i = new Intent(this, AutoBackSettings.class);
                startActivity(i);
            }
        }

        // Returning true marks the click as handled for every key.
        return true;
    }

    /**
     * For BackUpAppDir, starts the FileDialog picker at the current backup folder in
     * folder-selection mode; the activity is started without waiting for a result, so this method
     * stores no path itself. Any other key gets a text field with an empty title whose text is
     * committed under that key on OK. onPreferenceClick calls it only with BackUpAppDir.
     */
    public void showEditDialog(final String key) {
        if (key.equals("BackUpAppDir")) {
            Intent intent = new Intent(AppSettings.this, FileDialog.class);
            intent.putExtra("START_PATH", feSetting.getBackUpAppDir());
            intent.putExtra("CAN_SELECT_DIR", true);
            intent.putExtra("IS_FILE_OPEN", false);
            intent.putExtra("selectFilePathMode", "selectAppBackupDir");
            startActivity(intent);
        } else {
            View view = LayoutInflater.from(AppSettings.this).inflate(
                    R.layout.dialog_extra_edittext, null);
            final EditText edit = (EditText) view
                    .findViewById(R.id.extra_edittext);
            String title = "";
            new AlertDialog.Builder(AppSettings.this)
                    .setTitle(title)
                    .setView(view)
                    .setPositiveButton(R.string.Okay,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    String newStr = edit.getText().toString();
                                    editor.putString(key, newStr).commit();
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow in the action bar closes this screen.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The listener runs before a checkbox applies its new value, so isChecked still gives the old
     * state: for the silent options, selected true means the user is turning the option off. Each
     * branch sets the checkbox itself, and the final false stops the framework from applying
     * newValue on its own.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        final String key = preference.getKey();
        if (key.equals("FileExpertShowAllApp")) {
            check_showAllApp.setChecked((Boolean) newValue);
            feSetting.setShowAllApp((Boolean) newValue);
        } else if (key.equals("FileExpertSlientInstallApkNew")) {
            boolean selected = check_slientInstallApk.isChecked();
            if (selected) {
                // Turning silent install off: in both outcomes the box ends unchecked and the
                // setting false; they differ in the root flag passed to RootShell and in whether
                // the purchase prompt appears.
                if (!FeFunctionSwitch.checkFunctionAvailable(AppSettings.this, 1)) {
                    check_slientInstallApk.setChecked(false);
                    feSetting.setSlientInstallApk(false);
                    RootShell.enableRoot(false);
                    showInfoIfNeed();
                } else {
                    check_slientInstallApk.setChecked(false);
                    feSetting.setSlientInstallApk(false);
                    RootShell.enableRoot(true);
                }
            } else {
                // Turning silent install on needs the function switch and working root; without
                // the function the purchase prompt appears, without root a toast does, and in both
                // cases the box stays unchecked.
                if (!FeFunctionSwitch.checkFunctionAvailable(AppSettings.this, 1)) {
                    showInfoIfNeed();
                } else {
                    if (!RootShell.canExecRoot()) {
                        FeUtil.showToastSafeWay(R.string.need_root_permission);
                    } else {
                        check_slientInstallApk.setChecked(true);
                        feSetting.setSlientInstallApk(true);
                        RootShell.enableRoot(true);
                    }
                }
            }
        } else if (key.equals("FileExpertSlientUninstallApkNew")) {
            // Same flow as the install option, driven by the uninstall checkbox. The checkbox stores
            // its own value, which isSlientUninstallApk reads.
            boolean selected = check_slientUninstallApk.isChecked();
            // Unlike the install branch, no feSetting call is made here; only the checkbox and the
            // root flag change.
            if (selected) {
                if (!FeFunctionSwitch.checkFunctionAvailable(AppSettings.this, 1)) {
                    check_slientUninstallApk.setChecked(false);
                    RootShell.enableRoot(false);
                    showInfoIfNeed();
                } else {
                    check_slientUninstallApk.setChecked(false);
                    RootShell.enableRoot(true);
                }
            } else {
                if (!FeFunctionSwitch.checkFunctionAvailable(AppSettings.this, 1)) {
                    showInfoIfNeed();
                } else {
                    if (!RootShell.canExecRoot()) {
                        FeUtil.showToastSafeWay(R.string.need_root_permission);
                    } else {
                        check_slientUninstallApk.setChecked(true);
                        RootShell.enableRoot(true);
                    }
                }
            }
        } else if (key.equals("GCloudBackUpData")) {
            // Cloud backup of data needs root as well; without it the toast is shown and the box
            // keeps its old value.
            if (!RootShell.canExecRoot()) {
                FeUtil.showToastSafeWay(R.string.need_root_permission);
            } else {
                gcloud_backup_data.setChecked((Boolean) newValue);
                feSetting.setGcloudBackupData((Boolean) newValue);
            }
        }
        // Because false is always returned, a key not matched above leaves its preference
        // unchanged.
        return false;
    }

    // Offers the root feature purchase, directly via Google when that market is usable.
    private void showInfoIfNeed() {
        // Defaults for the path without a usable Google market: the plain shop message and donate
        // button.
        boolean isGooglePurchase = false;
        String skuId = "google_rootexplore";
        int message = R.string.fe_shop_normal_tip;
        int btnName = R.string.donate_yes;
        // When Google purchases are usable the prompt offers a direct purchase, and HD builds use
        // the SKU with the hd_ prefix, e.g. hd_google_rootexplore.
        if (PurchaseFactroy.canUse("google", this)) {
            if (FeUpdater.isHD()) {
                skuId = "hd_google_rootexplore";
            }
            isGooglePurchase = true;
            message = R.string.fe_direct_root_tip;
            btnName = R.string.fe_purchase_root;
        }
        // The dialog is tied to FileLister's current page, which the non-Google button later
        // navigates to; the market passed on is "google" in both paths.
        showInfo(FileLister.getInstance().getCurrentPageData(), R.string.tip,
                message, isGooglePurchase, skuId,
                FeFunctionSwitch.FE_FUNCTION_NAME.ROOT.toString().toLowerCase(),
                "google", btnName);
    }

    /**
     * Builds the purchase prompt with cancel as the negative button. With a Google purchase, the
     * neutral button closes this screen and FileGeneralSetting and starts the in-app purchase,
     * while the positive button opens the web donation. Without it, the positive button closes
     * both screens and opens the root-function details page in a web browser page on the current
     * page's fragment. FileGeneralSetting.getInstance() is dereferenced directly, so that instance
     * must exist when a button is pressed.
     */
    private void showInfo(final PageData mPageData, int title, int message,
            final boolean isGooglePurchase, final String skuId,
            final String funName, final String market, int btnName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        int posiBtnTitle = R.string.donate_yes;
        if (isGooglePurchase) {
            posiBtnTitle = R.string.fe_purchase_prokey;
            builder.setNeutralButton(btnName,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // isFinishing guards keep finish from being called again on an
                            // activity that is already closing.
                            if (!isFinishing()) {
                                finish();
                            }
                            if (!FileGeneralSetting.getInstance().isFinishing()) {
                                FileGeneralSetting.getInstance().finish();
                            }
                            FeDialog.purchaseProgross(AppSettings.this, skuId,
                                    funName, market);
                        }
                    });
        }
        builder.setPositiveButton(posiBtnTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (isGooglePurchase) {
                            FeUtil.donateViaWeb(AppSettings.this);
                        } else {
                            if (!isFinishing()) {
                                finish();
                            }
                            if (!FileGeneralSetting.getInstance().isFinishing()) {
                                FileGeneralSetting.getInstance().finish();
                            }
                            // Pushes the page after both settings screens are asked to finish, so
                            // the browser page opens in the file lister underneath.
                            mPageData.getFragment().pushPageData(
                                    new WebBrowserPageData(ServerAddress
                                            .getIapDetailAds(
                                                    FileLister.getInstance(),
                                                    FeFunctionSwitch.FE_FUNCTION_NAME.ROOT
                                                            .toString()
                                                            .toLowerCase())));
                        }
                    }
                });
        // Cancel only dismisses the dialog, so the checkbox state set in onPreferenceChange stays.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
