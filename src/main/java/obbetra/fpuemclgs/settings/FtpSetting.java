/*
 * Edits the FTP share options: a wakelock checkbox, the user name, password, port and text
 * encoding. onCreate clears fullscreen, loads the preference screen, creates a new
 * FileExpertSettings and stores it and this activity in static fields, then initView looks up the
 * preferences and initViewData fills summaries and wires listeners. Name, password and port are
 * typed into a text dialog and saved through feSetting. The encoding is picked from the
 * ftp_encodings array and written straight to the default SharedPreferences. When the activity is
 * destroyed, an existing WebSharePageData is told to reset its text color.
 */
package obbetra.fpuemclgs.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.valvolio.java.L;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.pagertab.pagedata.shares.WebSharePageData;
import obbetra.fpuemclgs.util.FeDialog;

public class FtpSetting extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private CheckBoxPreference check_ftpWakelock;
	
	private SharedPreferences sprs;
	private SharedPreferences.Editor editor;
	private static FtpSetting INSTANCE;
	/**
	 * Replaced on every onCreate; getSettingUtil returns the latest one.
	 */
	public static FileExpertSettings feSetting;

	private Preference ftpUserName, ftpUserPassword;
	private Preference ftpPortString, ftpEncoding;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No WebSharePageData may exist at this point, so the reset is skipped when getInstance
		// returns null.
		WebSharePageData wsp = WebSharePageData.getInstance();
		
		if (wsp != null) {
			wsp.settingTextColorUserDefault();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fullscreen is cleared before the content view is set, so the screen appears with the
		// status bar.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.setup_layout);
		addPreferencesFromResource(R.xml.ftp_share_setting);
		feSetting = new FileExpertSettings(this);
		sprs = PreferenceManagerHelper.getDefaultSharedPreferences(FtpSetting.this);
		editor = sprs.edit();
		INSTANCE = this;
		initView();
		initViewData();
	}

	private ActionBar mActionBar;

	private void initView() {
		
		check_ftpWakelock = (CheckBoxPreference) findPreference("FileExpertFtpWakelockCk");
		ftpUserName = findPreference("FileExpertFtpUserName");
		ftpUserPassword = findPreference("FileExpertFtpUserPassword");
		ftpPortString = findPreference("FileExpertFtpPort");
		ftpEncoding=findPreference("FileExpertFtpEncoding");
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setTitle(R.string.ftp_setting);
		}
		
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

	private void initViewData() {
		// The checkbox state is read from feSetting, not from the preference's own stored value.
		check_ftpWakelock.setChecked(feSetting.getFtpWakelock());
		check_ftpWakelock.setOnPreferenceChangeListener(this);
		initListPreferenceView("FileExpertFtpUserName",feSetting.getFtpUserName()+"");
		initListPreferenceView("FileExpertFtpUserPassword",feSetting.getFtpPassword()+"");
		initListPreferenceView("FileExpertFtpPort",feSetting.getFtpPort()+"");
		initListPreferenceView("FileExpertFtpEncoding",feSetting.getFtpEncoding()+"");
		ftpUserName.setOnPreferenceClickListener(this);
		ftpUserPassword.setOnPreferenceClickListener(this);
		ftpPortString.setOnPreferenceClickListener(this);
		ftpEncoding.setOnPreferenceClickListener(this);
		
	}

	private void initListPreferenceView(String key, String value) {
		// the password is never written to the log
		L.d("--sg", key + "..." + ("FileExpertFtpUserPassword".equals(key) ? "***" : value));
		// Null or empty values leave the current summary as it was; saving an empty user name
		// keeps the old name on screen.
		if (value!=null&&!value.equals("")) {
			if(key.equals("FileExpertFtpUserName")){
				ftpUserName.setSummary(value);
			}else if(key.equals("FileExpertFtpUserPassword")){
				ftpUserPassword.setSummary(value);
			}else if(key.equals("FileExpertFtpPort")){
				ftpPortString.setSummary(value);
			} else if(key.equals("FileExpertFtpEncoding")){
				ftpEncoding.setSummary(value);
			}
		}
	}

	public static FileExpertSettings getSettingUtil() {
		return feSetting;
	}
	
	
	public static FtpSetting getInstance() {
		return INSTANCE;
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();
		if (key.equals("FileExpertFtpEncoding")) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which indexes the same array the dialog lists, so the summary and the stored
					// string both match the tapped item.
					initListPreferenceView(key,getResources().getStringArray(R.array.ftp_encodings)[which]);
					editor.putString(key, getResources().getStringArray(R.array.ftp_encodings)[which]);
					editor.commit();				
					dialog.dismiss();
				}
			};
			// Index of the saved encoding in the array, or 0 when nothing matches. The loop does
			// not break, so the last matching entry wins.
			int ftpencode = 0;
			String[] encodings= getResources().getStringArray(R.array.ftp_encodings);
			String encoding = SharedPrefUtils.getString(sprs, key, encodings[0]);
			for (int i=0; i<encodings.length; i++) {
				if (encodings[i].equals(encoding)) {
					ftpencode = i;
				}
			}
			new AlertDialog.Builder(this).setTitle(R.string.ftp_encoding)
					.setSingleChoiceItems(R.array.ftp_encodings, ftpencode, listener).show();
		} else {
			// Every other key that has this click listener (user name, password, port) goes to the
			// text dialog.
			showEditDialog(key);
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	public void showEditDialog(final String key) {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_extra_edittext, null);
		final EditText edit = (EditText) view
				.findViewById(R.id.extra_edittext);
		// For a key not listed below, the title stays empty and the field blank.
		String title = "";
		if(key.equals("FileExpertFtpUserName")){
			title = getString(R.string.ftp_user);
			edit.setText(feSetting.getFtpUserName()+"");
		}else if(key.equals("FileExpertFtpUserPassword")){
			title = getString(R.string.ftp_pass);
			edit.setText(feSetting.getFtpPassword()+"");
		}else if(key.equals("FileExpertFtpPort")){
			// Only the port field is limited to digits.
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			title= getString(R.string.ftp_port);
			edit.setText(feSetting.getFtpPort()+"");
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(view)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					String newStr =edit.getText().toString();
					if(key.equals("FileExpertFtpPort")){
						try{
						int port=Integer.parseInt(newStr);
						// Ports below 1024 (negatives included) and 4000 through 4199 bring up a
						// warning and are replaced by 2211; 21 becomes 2211, 4100 becomes 2211,
						// 5000 is kept.
						if(port<1024 || (port>=4000 &&port<=4199)){
							FeDialog.showTipDialog(FtpSetting.this, R.string.warning, R.string.port_root_warning);
							port=2211;
						}
						
						// Negatives are already replaced above, so this check only catches values
						// above 65535; 70000 becomes 2211.
						if(port<0 || port>65535){
							FeDialog.showTipDialog(FtpSetting.this, R.string.warning, R.string.illegal_port);
							port=2211;
						}
						
						if(!edit.getText().equals(port+"")){
							edit.setText(port+"");
						}
							// The saved port and the summary both use the value after any
							// replacement.
							feSetting.setFtpPort(port);
							initListPreferenceView(key, String.valueOf(port));
						}catch(Exception e){
							// Empty or non-numeric text, or a number beyond int range, makes
							// parseInt throw, and the port falls back to 2211.
							FeDialog.showTipDialog(FtpSetting.this, R.string.warning, R.string.input_correct_value);
							if(!edit.getText().equals("2211")){
								edit.setText("2211");
							}
							feSetting.setFtpPort(2211);
							initListPreferenceView(key, "2211");
						}
						
					} else if(key.equals("FileExpertFtpUserName")){
						// The name and password are saved as typed, even when empty; an empty
						// value leaves the summary unchanged.
						feSetting.setFtpUserName(newStr);
						initListPreferenceView(key, newStr);
					}else if(key.equals("FileExpertFtpUserPassword")){
						feSetting.setFtpPassword(newStr);						initListPreferenceView(key, newStr);
					}
					
				}
				}).setNegativeButton(R.string.cancel, null).show();

		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals("FileExpertFtpWakelockCk")) {
			check_ftpWakelock.setChecked((Boolean) newValue);
			feSetting.setFtpWakelock((Boolean) newValue);
		}
		// Returning false stops the framework from applying the value, so the checkbox is set by
		// hand and the value is saved through feSetting.
		return false;
	}

}
