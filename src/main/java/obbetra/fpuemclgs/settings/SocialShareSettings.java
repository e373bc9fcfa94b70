/*
 * Preference screen listing five social accounts and letting the user unbind one. onCreate builds
 * a FileExpertSettings and publishes it and the activity in static fields. initView then looks up
 * the preferences, and initViewData marks each one whose auth token is present as bound. A click
 * checks that token again. With no token, a notice dialog appears; otherwise a confirmation dialog
 * clears the token, calls SocialShareUtil.cleanServer for that service, shows a toast and switches
 * the summary to not bound. Two preference keys differ from their token keys: Sweibo uses WeiboV2
 * and Tweibo uses Tencent.
 */
package obbetra.fpuemclgs.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.socialshare.SocialShareUtil;
import obbetra.fpuemclgs.util.FeUtil;

public class SocialShareSettings extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	/**
	 * Set in onCreate to the most recently created instance and read through getInstance.
	 */
	private static SocialShareSettings INSTANCE;
	private Preference twitter;
	private Preference facebook;
	private Preference sweibo;
	private Preference tweibo;
	private Preference renren;
	/**
	 * Static so getSettingUtil can hand it out; each onCreate replaces it.
	 */
	public static FileExpertSettings feSetting;
	private ActionBar mActionBar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Drops full-screen mode for this window so the status bar is shown.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.setup_layout);
		addPreferencesFromResource(R.xml.social_share_settings);
		feSetting = new FileExpertSettings(this);
		// Published before initView, so getInstance returns this screen from here on.
		INSTANCE = this;
		initView();
		initViewData();
	}

	public static FileExpertSettings getSettingUtil() {
		return feSetting;
	}

	public static SocialShareSettings getInstance() {
		return INSTANCE;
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

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initView() {
		twitter = findPreference("Twitter");
		facebook = findPreference("Facebook");
		sweibo = findPreference("Sweibo");
		tweibo = findPreference("Tweibo");
		renren = findPreference("Renren");
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setTitle(R.string.set_share_account);
		}
	}

	private void initViewData() {
		twitter.setOnPreferenceClickListener(this);
		facebook.setOnPreferenceClickListener(this);
		sweibo.setOnPreferenceClickListener(this);
		tweibo.setOnPreferenceClickListener(this);
		renren.setOnPreferenceClickListener(this);

		// Summaries start from the XML; only accounts with a non-null token are overridden here as
		// bound.
		if (feSetting.getAuthToken("Twitter") != null) {
			twitter.setSummary(R.string.already_bound);
		}
		if (feSetting.getAuthToken("Facebook") != null) {
			facebook.setSummary(R.string.already_bound);
		}

		if (feSetting.getAuthToken("WeiboV2") != null) {
			sweibo.setSummary(R.string.already_bound);
		}

		if (feSetting.getAuthToken("Tencent") != null) {
			tweibo.setSummary(R.string.already_bound);
		}

		if (feSetting.getAuthToken("Renren") != null) {
			renren.setSummary(R.string.already_bound);
		}
	}

	/**
	 * needOpea true means a token exists, and the user is offered the choice to clear it; false
	 * only shows a notice with a single OK button. key is the preference key, not the token key.
	 */
	public void dialogInfo(boolean needOpea, final String key) {
		if (needOpea) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.tip)
					.setMessage(R.string.clear_account)
					.setPositiveButton(R.string.Okay,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Each branch nulls the token under its own token key and asks
									// SocialShareUtil to clean up that service by its name string.
									// It then toasts through FileLister's instance and updates the
									// summary, so the screen matches without reopening.
									if (key.equals("Twitter")) {
										feSetting
												.setAuthToken(
														"Twitter",
														null);
										SocialShareUtil
												.cleanServer(R.string.twitter);
										FeUtil.showToast(FileLister
												.getInstance(),
												R.string.clear_success);
										twitter.setSummary(R.string.not_bound);
									} else if (key.equals("Facebook")) {
										feSetting
												.setAuthToken(
														"Facebook",
														null);
										SocialShareUtil
												.cleanServer(R.string.facebook);
										FeUtil.showToast(FileLister
												.getInstance(),
												R.string.clear_success);
										facebook.setSummary(R.string.not_bound);
									} else if (key.equals("Sweibo")) {
										feSetting
												.setAuthToken(
														"WeiboV2",
														null);
										SocialShareUtil
												.cleanServer(R.string.sweibo);
										FeUtil.showToast(FileLister
												.getInstance(),
												R.string.clear_success);
										sweibo.setSummary(R.string.not_bound);
									} else if (key.equals("Tweibo")) {
										feSetting
												.setAuthToken(
														"Tencent",
														null);
										SocialShareUtil
												.cleanServer(R.string.tweibo);
										FeUtil.showToast(FileLister
												.getInstance(),
												R.string.clear_success);
										tweibo.setSummary(R.string.not_bound);
									} else if (key.equals("Renren")) {
										feSetting
												.setAuthToken(
														"Renren",
														null);
										SocialShareUtil
												.cleanServer(R.string.renren);
										FeUtil.showToast(FileLister
												.getInstance(),
												R.string.clear_success);
										renren.setSummary(R.string.not_bound);
									}
								}
							}).setNeutralButton(R.string.cancel, null).create()
					.show();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.tip)
					.setMessage(R.string.acount_not)
					.setPositiveButton(R.string.Okay, null).create().show();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The token is reread on each click, so the dialog shown follows the stored state rather
		// than the summary text.
		final String key = preference.getKey();

		if (key.equals("Twitter")) {
			String twitter = feSetting
					.getAuthToken("Twitter");
			if (twitter == null) {
				dialogInfo(false, key);
			} else {
				dialogInfo(true, key);
			}
		} else if (key.equals("Facebook")) {
			String facebook = feSetting
					.getAuthToken("Facebook");
			if (facebook == null) {
				dialogInfo(false, key);
			} else {
				dialogInfo(true, key);
			}
		} else if (key.equals("Sweibo")) {
			// Sweibo is stored under the token key WeiboV2.
			String sweibo = feSetting
					.getAuthToken("WeiboV2");

			if (sweibo == null) {
				dialogInfo(false, key);
			} else {
				dialogInfo(true, key);
			}
		} else if (key.equals("Tweibo")) {
			// Tweibo is stored under the token key Tencent.
			String tweibo = feSetting
					.getAuthToken("Tencent");
			if (tweibo == null) {
				dialogInfo(false, key);
			} else {
				dialogInfo(true, key);
			}
		} else if (key.equals("Renren")) {
			String renren = feSetting
					.getAuthToken("Renren");
			if (renren == null) {
				dialogInfo(false, key);
			} else {
				dialogInfo(true, key);
			}
		}
		// The click is reported as handled for every key; an unknown key does nothing.
		return true;
	}
}
