/*
 * Shows and edits the built-in web server's settings: a wake-lock checkbox and a port entry.
 * onCreate loads the preference XML, creates the shared FileExpertSettings, records itself as the
 * static instance and then wires the two preferences. A click on the port opens a numeric dialog
 * whose result is checked, saved through FileExpertSettings and copied into the preference
 * summary. When the screen is destroyed, the web-share page, if one exists, is asked to reapply
 * its text colors.
 */
package obbetra.fpuemclgs.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.pagertab.pagedata.shares.WebSharePageData;
import obbetra.fpuemclgs.util.FeDialog;

public class HttpSetting extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Both static handles are set in onCreate and returned by getInstance and getSettingUtil. They
	 * stay null until this screen has been created once, and afterwards hold the last created
	 * instance.
	 */
	static private HttpSetting INSTANCE = null;
	static public FileExpertSettings feSetting = null;
	private ActionBar mActionBar;

	private CheckBoxPreference check_webWakeLock;
	private Preference webPortString;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The web-share page may not exist, so the refresh is skipped when getInstance returns
		// null.
		WebSharePageData webSharePageData = WebSharePageData.getInstance();
		if (webSharePageData != null) {
			webSharePageData.settingTextColorUserDefault();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.setup_layout);
		addPreferencesFromResource(R.xml.web_share_settings);
		feSetting = new FileExpertSettings(this);
		INSTANCE = this;
		// initView must run before initViewData, because initViewData dereferences the two
		// preferences that initView looks up.
		initView();
		initViewData();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initView() {
		check_webWakeLock = (CheckBoxPreference) findPreference("FileExpertHttpWakelock");
		webPortString = findPreference("FileExpertHttpPort");

		mActionBar = getSupportActionBar();
		// The title and up arrow are set only when an action bar is present; the up arrow is
		// handled by onOptionsItemSelected.
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setTitle(R.string.http_setting);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Only the port preference opens a dialog, and returning true marks every click as
		// handled.
		if (key.equals("FileExpertHttpPort")) {
			showEditDialog(key);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initViewData() {
		check_webWakeLock.setOnPreferenceChangeListener(this);
		check_webWakeLock.setChecked(feSetting.getHttpWakelock());

		// The stored port is shown as the summary, so 8080 becomes the text "8080".
		initListPreferenceView("FileExpertHttpPort",
				new StringBuilder().append(feSetting.getHttpPort()).toString());

		webPortString.setOnPreferenceClickListener(this);
	}

	@SuppressWarnings("deprecation")
	private void initListPreferenceView(String preferenceKey,
			String preferenceValue) {
		// Null or empty values, and any key other than the port, leave the summary unchanged.
		if (preferenceValue == null || preferenceValue.equals("")
				|| !preferenceKey.equals("FileExpertHttpPort")) {
			return;
		}

		webPortString.setSummary(preferenceValue);
	}

	public static FileExpertSettings getSettingUtil() {
		return feSetting;
	}

	public static HttpSetting getInstance() {
		return INSTANCE;
	}

	public void showEditDialog(final String key) {

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View view = layoutInflater.inflate(R.layout.dialog_extra_edittext,
				null);
		final EditText edit = (EditText) view
				.findViewById(R.id.extra_edittext);
		String title = "";
		if (key.equals("FileExpertHttpPort")) {
			title = getString(R.string.http_port);
			// The numeric input type only shapes the keyboard. The text can still fail parseInt,
			// for example an empty field, and the catch below handles that.
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			edit.setText(new StringBuilder().append(feSetting.getHttpPort())
					.toString());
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
								if (key.equals("FileExpertHttpPort")) {
									try {
										int portNumber = Integer
												.parseInt(newStr);
										
										// Ports below 1024 fall back to 8080 after a warning. This
										// also covers negative numbers, so -5 becomes 8080 here,
										// and the range check below only acts on values above
										// 65535, such as 70000.
										if (portNumber < 1024) {
											FeDialog.showTipDialog(HttpSetting.this, R.string.warning, R.string.port_root_warning);
											portNumber = 8080;
										}
										
										if (portNumber < 0
												|| portNumber > 65535) {
											FeDialog.showTipDialog(HttpSetting.this, R.string.warning, R.string.illegal_port);
											portNumber = 8080;
										}

										if (!edit.getText()
												.equals(new StringBuilder()
														.append(portNumber)
														.toString())) {
											edit.setText(new StringBuilder()
													.append(portNumber)
													.toString());
										}

										// Only the final number is saved and shown, so after both
										// checks the stored port always lies between 1024 and
										// 65535.
										feSetting.setHttpPort(portNumber);
										initListPreferenceView(
												key,
												new StringBuilder().append(
														portNumber).toString());

									} catch (Exception e) {
										// Any parse failure, such as empty text or a number too
										// large for an int, shows a warning and resets the port to
										// 8080.
										FeDialog.showTipDialog(HttpSetting.this, R.string.warning, R.string.input_correct_value);
										if (!edit.getText().equals("8080")) {
											edit.setText("8080");
										}
										feSetting.setHttpPort(8080);
										initListPreferenceView(key, "8080");
									}
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		// Returning false tells the preference framework not to apply the change itself. That is
		// why the checkbox is set by hand and the value is stored through FileExpertSettings.
		if (key.equals("FileExpertHttpWakelock")) {
			check_webWakeLock.setChecked(((Boolean) newValue).booleanValue());
			feSetting.setHttpWakelock(((Boolean) newValue).booleanValue());
		}
		return false;
	}
}
