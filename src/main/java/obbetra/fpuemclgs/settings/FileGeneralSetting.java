/*
 * Shows the general settings screen: preferences are loaded from an XML resource, each one is
 * bound to this activity's own click or change listener, and their summaries are filled from a
 * FileExpertSettings object. Clicks open single-choice dialogs, an edit dialog or other settings
 * activities. Chosen values are written through one shared editor, and initListPreferenceView then
 * refreshes the summary. Checkbox changes are applied to the settings object by hand. The root and
 * recycle-bin features are gated by FeFunctionSwitch, and when one is unavailable a dialog offers
 * purchase or donation. onCreate publishes the settings object and the activity in static fields.
 */
package obbetra.fpuemclgs.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.inappbuilling.FeIAPUtil;
import com.valvolio.inappbuilling.PurchaseFactroy;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.login.FeLoginActiviy;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.pagertab.pagedata.PageData;
import obbetra.fpuemclgs.pagertab.pagedata.webbrowser.WebBrowserPageData;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.RootShell;
import obbetra.fpuemclgs.util.ServerAddress;
import obbetra.fpuemclgs.util.SysInfo;

/**
 * Listens to its own preferences: click events for list-style and navigation entries, change
 * events for the checkboxes.
 */
public class FileGeneralSetting extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	/* preference type */
	private CheckBoxPreference check_update;
	/**
	 * These fields are filled by key lookups in initView. check_update and list_main_view are
	 * null-checked before each use; the others are used directly, so their keys must exist in the
	 * XML.
	 */
	private Preference aboutInfo, helpTip, check_showTabs, list_main_view,
			list_simple_list, list_uncompressEncode, app_manager,
			smbStreamBufSize, ftpPassiveMode, language_setting,
			theme_setting, download_setting, follow_official, social_share,
			phoneInfo, search_setting, rateFilexpert, recycleBin_setting,
			my_fe_setting, pullToRefresh_setting, account_setting;
	private CheckBoxPreference check_thumbnails, check_notify_icon,
			check_enable_root, check_showHiddenDirs;
	/* preference type end */

	public static FileExpertSettings feSetting;
	private SharedPreferences sprs;
	/**
	 * Obtained once in onCreate and reused by every dialog listener, each of which commits right
	 * after putting its value.
	 */
	private SharedPreferences.Editor editor;
	private ActionBar mActionBar;
	/**
	 * Holds the most recently created activity and is overwritten on every onCreate.
	 */
	private static FileGeneralSetting INSTANCE;

	/**
	 * Stored theme values, 1-based: a dialog index of which maps to which + 1, so the first item
	 * is DARK_THEME.
	 */
	public static final int DARK_THEME = 1;
	public static final int LIGHT_THEME = 2;
	public static final int MIXED_THEME = 3;

	/**
	 * The lint warning is suppressed because the editor is kept in a field and committed later in
	 * the dialog listeners, not in this method.
	 */
	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.setup_layout);
		// Preferences must be added before initView calls findPreference, or every lookup would
		// return null.
		addPreferencesFromResource(R.xml.general_setting);
		// The settings object must exist before initViewData reads the initial states and
		// summaries from it.
		feSetting = new FileExpertSettings(this);
		sprs = PreferenceManagerHelper.getDefaultSharedPreferences(this);
		editor = sprs.edit();
		INSTANCE = this;
		initView();
		initViewData();
	}

	/**
	 * Returns null until the activity has been created at least once.
	 */
	public static FileExpertSettings getSettingUtil() {
		return feSetting;
	}

	public static FileGeneralSetting getInstance() {
		return INSTANCE;
	}

	/**
	 * 初始化view的显示
	 */
	private void initView() {

		// The key strings must match the keys in the general_setting XML; findPreference returns
		// null for a key with no match.
		check_update = (CheckBoxPreference) findPreference("FileExpertCheckUpdateOnStartup");
		check_thumbnails = (CheckBoxPreference) findPreference("FileExpertThumbnails");
		check_notify_icon = (CheckBoxPreference) findPreference("FileExpertNotifyIcon");
		check_enable_root = (CheckBoxPreference) findPreference("FileExpertEnableRootNew");
		check_showHiddenDirs = (CheckBoxPreference) findPreference("FileExpertShowHiddenDirs");
		check_showTabs = findPreference("tabsManagerSettings");
		list_main_view = findPreference("FeViewMode");
		list_simple_list = findPreference("FileExpertSimpleListShow");
		list_uncompressEncode = findPreference("UncompressEncode");
		ftpPassiveMode = findPreference("FtpClientPassiveModeShow");
		theme_setting = findPreference("ThemeSetting");
		smbStreamBufSize = findPreference("FileExpertSmbStreamBufSize");
		phoneInfo = findPreference("PhoneInfo");
		app_manager = findPreference("app_manager_settings");
		follow_official = findPreference("FollowFilexpertOfficial");
		social_share = findPreference("SocialShareSettings");
		helpTip = findPreference("help_tip");
		aboutInfo = findPreference("About_info");
		rateFilexpert = findPreference("RateFilexpert");
		language_setting = findPreference("LanguageSetting");
		download_setting = findPreference("DownloadSetting");
		search_setting = findPreference("fileSearchSetting");
		recycleBin_setting = findPreference("recycleBin");
		my_fe_setting = findPreference("myfeSetting");
		pullToRefresh_setting = findPreference("pullToRefresh");
		account_setting = findPreference("feAccountSetting");
		// The home-as-up arrow enabled here is handled in onOptionsItemSelected, which finishes
		// the activity.
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setTitle(R.string.settings);
		}
	}

	/**
	 * Sets the account preference's summary to the given text. Called from onActivityResult after
	 * a successful login; any exception is swallowed.
	 */
	public void setUsersLogout(String summary){
        try {
            if(account_setting != null){
                account_setting.setSummary( summary );
            }
        } catch (Exception e) {
        }
    }

	/**
	 * 为view添加相应的事件监听器
	 */
	private void initViewData() {

		if (check_update != null) {
			check_update.setOnPreferenceChangeListener(this);
		}
		// Checkboxes get change listeners; every other preference gets a click listener routed
		// through onPreferenceClick by key.
		check_thumbnails.setOnPreferenceChangeListener(this);
		check_notify_icon.setOnPreferenceChangeListener(this);
		check_enable_root.setOnPreferenceChangeListener(this);
		check_showHiddenDirs.setOnPreferenceChangeListener(this);
		check_showTabs.setOnPreferenceClickListener(this);
		if (list_main_view != null) {
			list_main_view.setOnPreferenceClickListener(this);
		}
		list_simple_list.setOnPreferenceClickListener(this);
		search_setting.setOnPreferenceClickListener(this);
		list_uncompressEncode.setOnPreferenceClickListener(this);
		smbStreamBufSize.setOnPreferenceClickListener(this);
		ftpPassiveMode.setOnPreferenceClickListener(this);
		phoneInfo.setOnPreferenceClickListener(this);
		app_manager.setOnPreferenceClickListener(this);
		follow_official.setOnPreferenceClickListener(this);
		social_share.setOnPreferenceClickListener(this);
		helpTip.setOnPreferenceClickListener(this);
		aboutInfo.setOnPreferenceClickListener(this);
		rateFilexpert.setOnPreferenceClickListener(this);
		language_setting.setOnPreferenceClickListener(this);
		download_setting.setOnPreferenceClickListener(this);
		theme_setting.setOnPreferenceClickListener(this);
		my_fe_setting.setOnPreferenceClickListener(this);
		account_setting.setOnPreferenceClickListener(this);
		recycleBin_setting.setOnPreferenceClickListener(this);
		pullToRefresh_setting.setOnPreferenceClickListener(this);
		// The restore-purchases entry is looked up here only and is not kept in a field.
		findPreference("restorePurchases").setOnPreferenceClickListener(this);

		// Checked states come from feSetting, not from what the preference library stored for the
		// checkbox.
		if (check_update != null) {
			check_update.setChecked(feSetting.isCheckUpdate());
		}
		check_thumbnails.setChecked(feSetting.isShowThumbnails());
		check_notify_icon.setChecked(feSetting.isShowNotifyIcon());
		check_enable_root.setChecked(feSetting.isRootEnabled());
		check_showHiddenDirs.setChecked(feSetting.isShowHiddenDirs());

		// Integer values are turned into strings with + "" because initListPreferenceView takes a
		// string and parses numeric keys back to int.
		initListPreferenceView("FeViewMode", feSetting
				.getFeViewMode() + "");
		initListPreferenceView("FileExpertSimpleListShow", feSetting
				.getSimpleListShow() + "");
		initListPreferenceView("UncompressEncode",
				feSetting.getUncompressEncode());
		initListPreferenceView("FileExpertSmbStreamBufSize",
				feSetting.getSmbStreamBufSize());
		initListPreferenceView("FtpClientPassiveModeShow",
				feSetting.getFtpPassiveModeInt() + "");
		initListPreferenceView("LanguageSetting",
				feSetting.getFeLanguageSetting() + "");
		initListPreferenceView("ListItemSizeShow",
				feSetting.getListItemSize() + "");
		initListPreferenceView("GridItemSizeShow",
				feSetting.getGridItemSize() + "");
		initListPreferenceView("ThemeSetting",
				feSetting.getFeThemeMode() + "");
		initListPreferenceView("pullToRefresh",
				feSetting.getPullToRefreshStatus() + "");
		// The account summary is replaced only when the user is signed in and a username is known;
		// otherwise the XML summary stays.
		if (FeLoginProcess.isUserSignIn(this)
				&& feSetting.getUsername() != null) {
			initListPreferenceView(
					"feAccountSetting",
					getString(R.string.fe_set_already_login) + "( "
							+ feSetting.getUsername() + " )");
		}
	}

	/**
	 * Chooses a summary by key. Numeric keys are read with Integer.parseInt, so their value must
	 * be a decimal integer string, or a NumberFormatException is thrown. Keys with no branch
	 * change nothing.
	 */
	private void initListPreferenceView(String key, String value) {
		if (key.equals("FeViewMode")) {
			if (list_main_view != null) {
				if (Integer.parseInt(value) == 1) {
					list_main_view.setSummary(R.string.view_list_mode);
				} else {
					list_main_view.setSummary(R.string.view_grid_mode);
				}
			}
		} else if (key.equals("FileExpertSimpleListShow")) {
			if (Integer.parseInt(value) == 1) {
				list_simple_list.setSummary(R.string.simple_list_defult);
			} else {
				list_simple_list.setSummary(R.string.simple_list_easy);
			}
		} else if (key.equals("UncompressEncode")) {
			list_uncompressEncode.setSummary(value + "");
		} else if (key.equals("FileExpertSmbStreamBufSize")) {
			smbStreamBufSize.setSummary(value);
		} else if (key.equals("FtpClientPassiveModeShow")) {
			// FTP mode is 0-based, unlike the other lists: 0 shows passive, any other value shows
			// the active-mode text.
			if (Integer.parseInt(value) == 0) {
				ftpPassiveMode.setSummary(R.string.settings_ftp_passive);
			} else {
				ftpPassiveMode.setSummary(R.string.settings_ftp_initiative);
			}
		} else if (key.equals("LanguageSetting")) {
			if (Integer.parseInt(value) == 1) {
				language_setting.setSummary(R.string.system_language);
			} else {
				language_setting.setSummary(R.string.language_type);
			}
			language_setting.setTitle(R.string.language_setting);
		} else if (key.equals("ThemeSetting")) {
			// For example, "2" shows the light summary; any value other than 1 or 2 falls through
			// to the mixed summary.
			if (Integer.parseInt(value) == DARK_THEME) {
				theme_setting.setSummary(R.string.dark_theme_setting);
			} else if (Integer.parseInt(value) == LIGHT_THEME) {
				theme_setting.setSummary(R.string.light_theme_setting);
			} else {
				theme_setting.setSummary(R.string.mixed_theme_setting);
			}
		} else if (key.equals("feAccountSetting")) {
			account_setting.setSummary(value);
		} else if (key.equals("pullToRefresh")) {
			if (Integer.parseInt(value) == 1) {
				pullToRefresh_setting.setSummary(R.string.refresh_auto);
			} else {
				pullToRefresh_setting.setSummary(R.string.refresh_new_index);
			}
		}
	}

	/**
	 * Only the home item is consumed; every other menu item is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isStop = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			isStop = true;
			break;
		default:
			break;
		}
		if (isStop) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();
		// Shared by every single-choice dialog that stores a 1-based int under the clicked key.
		// Picking the third item gives which = 2 and stores 3; for ThemeSetting that maps to
		// ThemeManager.MIXED. The summary is refreshed before the commit. Language and theme
		// changes set the reload flag and finish the activity.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				initListPreferenceView(key, (which + 1) + "");
				editor.putInt(key, which + 1);
				editor.commit();
				if (key.equals("LanguageSetting")) {
					feSetting.setReloadFilexpertFlag(true);
					feSetting.setFeLanguageSettingOrNot(true);
					finish();
				}
				if (key.equals("ThemeSetting")) {
					int theme;
					if ((which + 1) == DARK_THEME) {
						theme = ThemeManager.DARK;
					} else if ((which + 1) == LIGHT_THEME) {
						theme = ThemeManager.LIGHT;
					} else if ((which + 1) == MIXED_THEME) {
						theme = ThemeManager.MIXED;
					} else {
						// Any stored value outside 1 to 3 falls back to the dark theme.
						theme = ThemeManager.DARK;
					}
					ThemeManager.setDefaultTheme(theme);
					feSetting.setReloadFilexpertFlag(true);
					finish();
				}
			}
		};
		// Shows system information, and its positive button opens a web page in the browser.
		if (key.equals("PhoneInfo")) {
			new AlertDialog.Builder(this).setTitle(R.string.phoneInfo_title)
					.setMessage(SysInfo.getSysInfo())
					.setPositiveButton(R.string.go2web, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.vendor.example/"));
							startActivity(i);
						}
					}).setNegativeButton(R.string.Okay, null).show();
		} else if (key.equals("FeViewMode")) {
			// The checked item is the stored value minus one, so a stored 1 highlights the first
			// entry.
			new AlertDialog.Builder(this)
					.setTitle(R.string.show_mode_dialog_title)
					.setSingleChoiceItems(R.array.list_mode,
							feSetting.getFeViewMode() - 1, listener).show();
		} else if (key.equals("FileExpertSimpleListShow")) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.simple_list_dialog_title)
					.setSingleChoiceItems(R.array.simple_list,
							feSetting.getSimpleListShow() - 1, listener).show();
		} else if (key.equals("UncompressEncode")) {
			// The encoding name itself is stored as a string, not an index.
			DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					initListPreferenceView(
							key,
							getResources().getStringArray(R.array.ftp_encodings)[which]);
					editor.putString(
							key,
							getResources().getStringArray(R.array.ftp_encodings)[which]);
					editor.commit();
				}
			};
			// Finds the index of the stored encoding, with the first array entry passed as the
			// fallback value. If the name is not in the array, the index stays 0; if it occurs
			// twice, the last match wins.
			int ftpencode = 0;
			String[] ftpEncodings = getResources().getStringArray(
					R.array.ftp_encodings);
			String encoding = SharedPrefUtils.getString(sprs, key,
					ftpEncodings[0]);
			for (int i = 0; i < ftpEncodings.length; i++) {
				if (ftpEncodings[i].equals(encoding)) {
					ftpencode = i;
				}
			}
			new AlertDialog.Builder(this)
					.setTitle(R.string.settings_zip_view_encode_title)
					.setSingleChoiceItems(R.array.ftp_encodings, ftpencode,
							listener2).show();
		} else if (key.equals("app_manager_settings")) {
			Intent i = new Intent(this, AppSettings.class);
			startActivity(i);
		} else if (key.equals("SocialShareSettings")) {
			Intent i = new Intent(this, SocialShareSettings.class);
			startActivity(i);
		} else if (key.equals("RateFilexpert")) {
			FeDialog.showRateDialogDetil(this);
		} else if (key.equals("FileExpertSmbStreamBufSize")) {
			showEditDialog(key);
		} else if (key.equals("FtpClientPassiveModeShow")) {
			// The FTP mode is saved through feSetting as the raw 0-based index, not through the
			// shared editor.
			DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					feSetting.setFtpPassiveModeInt(which);
					initListPreferenceView(key,
							feSetting.getFtpPassiveModeInt() + "");
				}
			};
			int index = feSetting.getFtpPassiveModeInt();
			new AlertDialog.Builder(this)
					.setTitle(R.string.settings_ftp_con_mode)
					.setSingleChoiceItems(R.array.ftp_con_mode, index,
							listener2).show();
		} else if (key.equals("FollowFilexpertOfficial")) {
			FeDialog.ask4FollowFilexpert(this);
		} else if (key.equals("help_tip")) {
			// Sets the help-tip flag and closes the screen.
			feSetting.setHelpTipOrNot(true);
			finish();
		} else if (key.equals("About_info")) {
			FeDialog.showAboutInfo(this);
		} else if (key.equals("tabsManagerSettings")) {
			Intent i = new Intent(this, TabSetting.class);
			startActivity(i);
		} else if (key.equals("LanguageSetting")) {
			new AlertDialog.Builder(this).setTitle(R.string.language_setting)
					.setSingleChoiceItems(R.array.language_type,
							feSetting.getFeLanguageSetting() - 1, listener)
					.show();
		} else if (key.equals("DownloadSetting")) {
			Intent i = new Intent(this, DownloadSettings.class);
			startActivity(i);
		} else if (key.equals("retrievalSetting")) {
			new AlertDialog.Builder(this).setTitle(R.string.retrieval_mode)
					.setSingleChoiceItems(R.array.retrieval_items,
							feSetting.getRetrievalSetting() - 1, listener)
					.show();
		} else if (key.equals("ThemeSetting")) {
			new AlertDialog.Builder(this).setTitle(R.string.theme_setting)
					.setSingleChoiceItems(R.array.theme_mode,
							feSetting.getFeThemeMode() - 1, listener).show();
		} else if (key.equals("recycleBin")) {
			// Feature 2 is the recycle bin. When it is unavailable, the purchase prompt is shown
			// instead of the choice dialog.
			if (!FeFunctionSwitch.checkFunctionAvailable(this, 2)) {
				showInfoIfNeed(2);
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.recycleBin_setting)
				.setSingleChoiceItems(R.array.recycleBin_items,
						feSetting.getRecyclebinState() - 1, listener)
				.show();
			}
		} else if (key.equals("fileSearchSetting")) {
			Intent i = new Intent(this, SearchSetting.class);
			startActivity(i);
		} else if (key.equals("myfeSetting")) {
			Intent i = new Intent(this, MyFeSetting.class);
			startActivity(i);
		} else if (key.equals("feAccountSetting")) {
			// Without a network only a warning is shown. A signed-in user gets the logout dialog;
			// otherwise the login screen starts with request code 1, which onActivityResult
			// handles.
			if (!NetworkUtil.isConnectedToNetwork(this)) {
				NetworkUtil.showNetworkWarningIfPossibile(this,
						getString(R.string.network_no_connection), null, null);
			} else if (FeLoginProcess.isUserSignIn(this)) {
				FeLoginProcess.showLogoutDialog(this);
			} else {
				Intent intent = new Intent(this, FeLoginActiviy.class);
				startActivityForResult(intent, 1);
			}
		} else if (key.equals("restorePurchases")) {
			// The store's own purchases of this app become the local purchase records again.
			FeIAPUtil.initPurchaseHandle(this);
			FeIAPUtil.queryPurchasedByGoogle(this);
		} else if (key.equals("pullToRefresh")) {
			new AlertDialog.Builder(this).setTitle(R.string.pull_to_refresh_setting)
					.setSingleChoiceItems(R.array.pull_to_refresh,
							feSetting.getPullToRefreshStatus() - 1, listener)
					.show();
		}
		// Returns true for every key, so each click is reported as handled.
		return true;
	}

	/**
	 * Applies the new value to the checkbox and to feSetting by hand. It returns false, so the
	 * preference library does not apply or store the change itself.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals("FileExpertCheckUpdateOnStartup")) {
			if (check_update != null) {
				check_update.setChecked((Boolean) newValue);
				feSetting.setCheckupdateState((Boolean) newValue);
			}
		} else if (key.equals("FileExpertThumbnails")) {
			check_thumbnails.setChecked((Boolean) newValue);
			feSetting.setThumbnailsState((Boolean) newValue);
		} else if (key.equals("FileExpertNotifyIcon")) {
			check_notify_icon.setChecked((Boolean) newValue);
			feSetting.setShowNotifyIconState((Boolean) newValue);
			// The notification manager may be null, and then the icon change is skipped.
			if (FeApp.getNotifyMgr() != null)
				FeApp.getNotifyMgr().showAppIcon((Boolean) newValue);
		} else if (key.equals("FileExpertEnableRootNew")) {

			// newValue is not used here; the current checked state decides. A checked box is
			// always turned off, and the purchase prompt is also shown when feature 1 is
			// unavailable. An unchecked box is turned on only if the feature is available and a
			// root shell can run.
			boolean fe_enable_root = check_enable_root.isChecked();
			if (fe_enable_root) {
				if (!FeFunctionSwitch.checkFunctionAvailable(this, 1)) {
					check_enable_root.setChecked(false);
					feSetting.enableRootAccess(false);
					RootShell.enableRoot(false);
					showInfoIfNeed(1);
				} else {
					check_enable_root.setChecked(false);
					feSetting.enableRootAccess(false);
					RootShell.enableRoot(false);
				}
			} else {
				if (!FeFunctionSwitch.checkFunctionAvailable(this, 1)) {
					showInfoIfNeed(1);
				} else {
					// Without root access the box stays unchecked and a toast asks for root
					// permission.
					if (!RootShell.canExecRoot()) {
						FeUtil.showToastSafeWay(R.string.need_root_permission);
					} else {
						check_enable_root.setChecked(true);
						feSetting.enableRootAccess(true);
						RootShell.enableRoot(true);
					}
				}	
			}
		} else if (key.equals("FileExpertShowHiddenDirs")) {
			check_showHiddenDirs.setChecked((Boolean) newValue);
			feSetting.setShowHiddenDirs((Boolean) newValue);
		}
		return false;
	}

	/**
	 * Only the SMB buffer key configures the field; any other key gets an empty title and an
	 * unconfigured field, and its OK button does nothing.
	 */
	private void showEditDialog(final String key) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_extra_edittext, null);
		final EditText edit = (EditText) view
				.findViewById(R.id.extra_edittext);
		String title = "";
		if (key.equals("FileExpertSmbStreamBufSize")) {
			edit.setSingleLine(true);
			// Number-only input limited to 20 characters; the text is saved as a string exactly as
			// entered.
			edit.setInputType( InputType.TYPE_CLASS_NUMBER );
			title = getString(R.string.smb_buf);
			edit.setText(feSetting.getSmbStreamBufSize());
			edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(view)
				.setPositiveButton(R.string.Okay,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String newStr = edit.getText().toString();
								if (key.equals("FileExpertSmbStreamBufSize")) {
									feSetting.setSmbStreamBufSize(newStr);
									initListPreferenceView(key, newStr);
								}
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();

	}

	/*
	 * 显示提示信息，如果没有可用内购组件，则提示捐赠
	 */
	private void showInfoIfNeed(int feature) {
		// Feature 2 means the recycle bin and any other value means root. It defaults to a
		// donation prompt. When the "google" purchase channel is usable, it switches to a
		// direct-purchase message and SKU. For example, feature 1 in an HD build gives skuId
		// "hd_google_rootexplore".
		boolean isGooglePurchase = false;
		int message = R.string.fe_shop_normal_tip;
		int btnName = R.string.donate_yes;
		String skuId;
		String funName;
		if (feature == 2) {
			skuId = "google_recylebin";
			funName = FeFunctionSwitch.FE_FUNCTION_NAME.RECYLEBIN.toString().toLowerCase();
			if (PurchaseFactroy.canUse("google", this)) {
				if (FeUpdater.isHD()) {
					skuId = "hd_google_recylebin";
				}
				isGooglePurchase = true;
				message = R.string.fe_direct_recyle_tip;
				btnName = R.string.fe_purchase_recycle;
			}
		} else {
			skuId = "google_rootexplore";
			funName = FeFunctionSwitch.FE_FUNCTION_NAME.ROOT.toString().toLowerCase();
			if (PurchaseFactroy.canUse("google", this)) {
				if (FeUpdater.isHD()) {
					skuId = "hd_google_rootexplore";
				}
				isGooglePurchase = true;
				message = R.string.fe_direct_root_tip;
				btnName = R.string.fe_purchase_root;
			}
		}
		// Depends on FileLister.getInstance() returning an instance, since its current page data
		// is read here.
		showInfo(FileLister.getInstance().getCurrentPageData(),R.string.tip, message, isGooglePurchase, skuId, funName, "google", feature, btnName);
	}
	
	/**
	 * With a Google purchase, the neutral button closes this screen and starts the purchase, and
	 * the positive button donates via the web. Without one, the positive button closes this screen
	 * and opens the feature's detail page as a web page in the current page's fragment.
	 */
	private void showInfo(final PageData mPageData, int title, int message, final boolean isGooglePurchase, final String skuId, final String funName, final String market, final int feature, int btnName) {
	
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
							// finish is skipped if the activity is already finishing.
							if (!isFinishing()) {
								FileGeneralSetting.this.finish();
							}
							FeDialog.purchaseProgross(FileGeneralSetting.this, skuId,
									funName, market);
						}
					});
		}
		builder.setPositiveButton(posiBtnTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (isGooglePurchase) {
					FeUtil.donateViaWeb(FileGeneralSetting.this);
				} else {
					if (!isFinishing()) {
						FileGeneralSetting.this.finish();
					}
					// Recomputes the function name from feature: 1 gives root, 2 gives recycle
					// bin, and any other value leaves it empty.
					String funName = "";
					switch (feature) {
					case 1:
						funName = FeFunctionSwitch.FE_FUNCTION_NAME.ROOT.toString().toLowerCase();
						break;
					case 2:
						funName = FeFunctionSwitch.FE_FUNCTION_NAME.RECYLEBIN.toString().toLowerCase();
						break;
					}
					mPageData
							.getFragment()
							.pushPageData(
									new WebBrowserPageData(ServerAddress
											.getIapDetailAds(FileLister.getInstance(), funName)));
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A result without an Intent returns early, so the account summary is not updated.
		if (data == null) {
			return;
		}
		// Request code 1 is the login screen started from the account preference. On success, the
		// summary shows the username, and the pro-key check runs when a FileLister instance
		// exists.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				setUsersLogout(getString(R.string.fe_set_already_login) + "("
						+ " " + FeApp.getSettings().getUsername() + " )");
				if (FileLister.getInstance() != null) {
					FeFunctionSwitch.checkAndReportProkey(
							FileLister.getInstance(), false);
				}
			}
		}
	}
	
}
