/*
 * Shows and edits three download options: a checkbox saved through setDownloadWifiLimit, the
 * number of download threads and the number of download tasks. onCreate loads the preference
 * screen, creates a fresh FileExpertSettings and a default SharedPreferences editor, and publishes
 * itself and the settings object through static fields. initView must run before initViewData,
 * because the latter uses the preferences the former looks up. Clicking a count opens a
 * number-entry dialog for threads or a single-choice list for tasks. A count above a positive cap
 * from FeFunctionSwitch is not saved; showInfo instead offers to close the settings and open a web
 * page.
 */
package obbetra.fpuemclgs.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.valvolio.functionswitchcenter.FeFunctionSwitch;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.pagertab.pagedata.PageData;
import obbetra.fpuemclgs.pagertab.pagedata.webbrowser.WebBrowserPageData;
import obbetra.fpuemclgs.util.ServerAddress;

public class DownloadSettings extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private CheckBoxPreference check_wifiLimit;
	private Preference threadsNums;

	private SharedPreferences sprs;
	private SharedPreferences.Editor editor;
	private Preference list_TasksNums;

	/**
	 * Overwritten by every onCreate, so getInstance and the thread dialog's dismiss listener see
	 * the most recently created activity.
	 */
	private static DownloadSettings INSTANCE;

	/**
	 * Static and replaced on each onCreate, so getSettingUtil hands out the settings object of the
	 * latest instance.
	 */
	public static FileExpertSettings feSetting;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_layout);
		addPreferencesFromResource(R.xml.download_setting);

		feSetting = new FileExpertSettings(this);
		sprs = PreferenceManagerHelper.getDefaultSharedPreferences(this);
		editor = sprs.edit();
		INSTANCE = this;

		initView();
		initViewData();
	}

	public static FileExpertSettings getSettingUtil() {
		return feSetting;
	}

	public static DownloadSettings getInstance() {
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

	private ActionBar mActionBar;

	private void initView() {

		check_wifiLimit = (CheckBoxPreference) findPreference("FeDownloadWIFILimit");

		threadsNums = findPreference("FeDownloadThreadsNums");
		list_TasksNums = findPreference("FeDownloadTasksNums");

		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.download_setting);
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}

	}

	private void initViewData() {

		// The checkbox state comes from feSetting rather than from the preference's own stored
		// value.
		check_wifiLimit.setChecked(feSetting.getDownloadWifiLimit());
		check_wifiLimit.setOnPreferenceChangeListener(this);

		threadsNums.setOnPreferenceClickListener(this);
		list_TasksNums.setOnPreferenceClickListener(this);

		// The value is ignored for this key; its summary is always the fixed info string.
		initListPreferenceView("FeDownloadWIFILimit", "");
		initListPreferenceView("FeDownloadThreadsNums", feSetting.getDownloadThreadsNums() + "");
		initListPreferenceView("FeDownloadTasksNums", feSetting.getDownloadTasksNums() + "");
	}

	private void initListPreferenceView(String key, String value) {

		// Unknown keys fall through and change nothing.
		if (key.equals("FeDownloadWIFILimit")) {
			check_wifiLimit.setSummary(R.string.fedownload_limit_info);
		} else if (key.equals("FeDownloadTasksNums")) {
			list_TasksNums.setSummary(value);
		} else if (key.equals("FeDownloadThreadsNums")) {
			threadsNums.setSummary(value);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		final String key = preference.getKey();
		if (key.equals("FeDownloadThreadsNums")) {
			showThreadDialog(key);

		} else if (key.equals("FeDownloadTasksNums")) {

			// The preselected item is the stored count minus one, so list item i means i + 1
			// tasks; a stored 3 preselects the third item.
			new AlertDialog.Builder(this)
					.setTitle(R.string.download_tasks_numbers)
					.setSingleChoiceItems(R.array.download_nums, feSetting.getDownloadTasksNums() - 1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The choice dialog closes first, so a tip raised below is the
									// only dialog left on screen.
									dialog.dismiss();
									final int taskNums = (which + 1);
									final int limitTasks = FeFunctionSwitch.getLimitDownTaskNums();
									
									// A cap of zero or less means no cap. For example, with a cap
									// of 2, picking the third item gives taskNums 3 > 2, so the
									// tip is shown and nothing is saved.
									if (limitTasks > 0 && taskNums > limitTasks) {
										
										showInfo(FileLister.getInstance().getCurrentPageData(), R.string.tip,
												R.string.fe_download_tasks_tip);
									} else {
										// The task count is written straight to the default shared
										// preferences under the preference key and committed at
										// once, while the thread count goes through feSetting.
										editor.putInt(key, which + 1);
										editor.commit();
										initListPreferenceView(key,
												(which + 1) + "");
									}
								}
							}).create().show();
		}
		// Returning true marks every click as handled.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		String key = preference.getKey();
		if (key.equals("FeDownloadWIFILimit")) {
			// The method returns false, so the framework does not apply the new value itself; the
			// checkbox is set by hand here and the value is saved through feSetting.
			check_wifiLimit.setChecked((Boolean) newValue);
			feSetting.setDownloadWifiLimit((Boolean) newValue);
			initListPreferenceView("FeDownloadWIFILimit", "");
		}
		return false;
	}

	private void showThreadDialog(final String key) {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_extra_edittext, null);
		final EditText edit = (EditText) view
				.findViewById(R.id.extra_edittext);
		// The numeric keyboard limits typing to digits, but the field can still be left empty,
		// which the pattern below rejects.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		String title = getString(R.string.download_threads_number);
		edit.setText(feSetting.getDownloadThreadsNums() + "");
		// Selecting the current value lets the first keystroke replace it.
		edit.selectAll();

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(view)
				.setPositiveButton(R.string.Okay,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dia, int id) {
								String newStr = edit.getText().toString();
								
								// Empty input, 0 and numbers of more than nine digits keep the old value.
								if (newStr != null && newStr.matches("0*[1-9][0-9]{0,8}")) {
									// The pattern allows at most nine significant digits, so the
									// largest value, 999,999,999, stays below Integer.MAX_VALUE
									// and parseInt cannot overflow; "007" parses to 7.
									int threadNumes = Integer.parseInt(newStr);
									final int limitNums = FeFunctionSwitch.getLimitThreadNums();
									// A cap of zero or less means no cap. For example, with a cap
									// of 3, typing 5 shows the tip and the old thread count stays.
									if (limitNums > 0 && threadNumes > limitNums ) {
										showInfo(FileLister.getInstance().getCurrentPageData(), R.string.tip,
												R.string.fe_download_threadnum_tip);
									} else {
										feSetting.setDownloadThreadsNums(threadNumes);
										initListPreferenceView(key,threadNumes + "");
									}
								}
								
							}
						}).setNegativeButton(R.string.cancel, null).create();

		// Shows the keyboard as soon as the dialog opens and pans the window so the field stays
		// visible.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				// getWindow here is the activity's window, not the dialog's. The focus flags are
				// cleared only while the activity is not finishing.
				if (INSTANCE != null && !INSTANCE.isFinishing()) {
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				}
				
			}
			
		});
		dialog.show();
	}
	
/**
 * Cancel only closes the tip. Confirm finishes this activity and the current FileGeneralSetting
 * instance, then pushes a WebBrowserPageData for the address from ServerAddress.getIapAddress onto
 * the fragment of the page data that was current when the tip was raised.
 */
private void showInfo(final PageData mPageData, int title, int message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.donate_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				if (!isFinishing()) {
					finish();
				}
				
				if (!FileGeneralSetting.getInstance().isFinishing()) {
					FileGeneralSetting.getInstance().finish();
				}
				
				mPageData.getFragment().pushPageData(new WebBrowserPageData(ServerAddress.getIapAddress(FileLister.getInstance())));
			}
		});
		
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
}
