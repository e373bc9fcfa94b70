/*
 * Keeps process-wide static licence state for paid features: five on/off flags, a user tier and an
 * extra download-thread count, all cleared together by resetFunction. checkProkey resets that
 * state, probes the key plugin through hasProkey, then loads cached purchases and the signed-in
 * user's auth data. parseAuth turns a server JSON reply into tier and flags by way of
 * setUserRating and openFun. checkFunctionAvailable answers a feature query from the plugin key
 * first, then cached purchases, then those flags, and goToOpenFuns opens the matching screen. The
 * limit getters derive tag, thread and task caps from the tier.
 */
package com.valvolio.functionswitchcenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.AbsListView;

import com.valvolio.inappbuilling.FeIAPUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.MemoryManagerActivity;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxLoginPageData;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.plugin.PluginDetector;
import obbetra.fpuemclgs.plugin.PluginManager;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.statistics.StatisticsHelper;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;

public class FeFunctionSwitch {
    
	private static boolean isSafeEnable = false;
	
	private static boolean isRootEnable = false;
	
    private static boolean isMemoryMrgEnable = false;
	
	private static boolean isRecylebinEnable = false;
	
	private static boolean isRemoveAdEnable = false;
	
	/**
	 * Holds 0, matching no TYPE_ constant, until resetFunction or setUserRating runs; the limit
	 * getters treat 0 like a free user.
	 */
	private static int userType;
	
	public static final int TYPE_FREE_USER = 1;
	
	public static final int TYPE_PROFESSIONAL_USER = 2;
	
	public static final int TYPE_ULTIMATE_USER = 3;
	
	/**
	 * Feature codes 0 to 4 passed as feature to checkFunctionAvailable and goToOpenFuns;
	 * FEATUTRE_NONE (-1) matches no case and falls to their default branches.
	 */
	public static final int FEATUTRE_SAFEBOX = 0;
	
	public static final int FEATUTRE_ROOT_FUNCS = 1;
	
	public static final int FEATUTRE_RECYLE_BIN = 2;
	
	public static final int FEATUTRE_MEMORY_MGR = 3;
	
	public static final int FEATUTRE_REMOVE_AD = 4;
	
	public static final int FEATUTRE_NONE = -1;
	
	// the free user's limit (getLimitDownTaskNums), so that a reset never leaves more than it
	public static final int DOWNLOAD_TASK_DEFULT_NUMS = 2;
	
	/**
	 * Equals the free user's base in getLimitThreadNums, so the value written on a downgrade
	 * matches the free base.
	 */
	public static final int DOWNLOAD_THREAD_DEFULT_NUMS = 2;

	public static final String Google_SAFEBOX_SKU = "google_safebox";
	
	public static final String Google_ROOT_FUNCS_SKU = "google_rootexplore";
	
	public static final String Google_RECYLE_BIN_SKU = "google_recylebin";
	
	public static final String Google_MEMORY_MGR_SKU = "google_memorymanager";
	
	public static final String Google_REMOVE_AD_SKU = "google_removead";
	
	public static final String Google_HD_SAFEBOX_SKU = "hd_google_safebox";
	
	public static final String Google_HD_ROOT_FUNCS_SKU = "hd_google_rootexplore";
	
	public static final String Google_HD_RECYLE_BIN_SKU = "hd_google_recylebin";
	
	public static final String Google_HD_MEMORY_MGR_SKU = "hd_google_memorymanager";
	
	public static final String Google_HD_REMOVE_AD_SKU = "hd_google_removead";
	
	/**
	 * Matched by setUserRating after upper-casing, so "ultimate" and "Ultimate" both select
	 * ULTIMATE; Enum.valueOf throws IllegalArgumentException for any other text, including the
	 * empty string optString gives for a missing key.
	 */
	public enum FE_USER_LEVEL{
		FREE,
		PROFESSIONAL,
		ULTIMATE
	}
	
	/**
	 * Matched upper-cased against server function names in openFun and lower-cased as substrings
	 * of cached purchase names in checkFunctionAvailable.
	 */
	public enum FE_FUNCTION_NAME{
		ROOT,
		SAFEBOX,
		MEMORYMANAGER,
		RECYLEBIN,
		DOWNLOADTHREAD,
		REMOVEAD
	}
	
	/**
	 * Extra download threads granted by a DOWNLOADTHREAD entry, added on top of the tier base in
	 * getLimitThreadNums.
	 */
	private static int tempDownThreadNums = 0;
	
	public static void resetFunction(){
		isSafeEnable = false;
		
		isRootEnable = false;
		
	    isMemoryMrgEnable = false;
		
		isRecylebinEnable = false;
    	
		isRemoveAdEnable = false;
		
		userType = TYPE_FREE_USER;
		
		tempDownThreadNums = 0;
	}
	
	/**
	 * Minimum version of plugin 1 that hasProkey accepts before it launches licence validation.
	 */
	private static final int PROKEY_VERSION = 4;
	
	public static void checkProkey(Activity act) {
		// Clears flags and tier before any check, so a feature enabled by an earlier auth file is
		// gone unless this pass sets it again.
		resetFunction();
		
		boolean hasProkey = false;
		// hasProkey can show dialogs and start the validation activity, so it is called only when
		// plugin 1 is present.
		if (PluginManager.hasPlugin(1)) {
			hasProkey = hasProkey(act);
		}
		
		checkAndReportProkey(act, hasProkey);
	}
	
	/**
	 * Returns true when the account manager lists at least one account of type "com.google"; with
	 * none, or a null list, the result is false.
	 */
	private static boolean hasGoogleCount(Context context){
		// check google count
		boolean result = false;
		AccountManager mgr = AccountManager.get(context);
		if(mgr !=null ){
			Account[] list = mgr.getAccountsByType("com.google");
			if (list != null && list.length > 0) {
				result = true;
			}
		}
		
		return result;
	}
	
	private static void runProkeyAndValidate(Activity act){
		final Intent intent = new Intent();
		intent.setClassName(
				"com.valvolio.filexpert.donate",
				"com.valvolio.filexpert.donate.MainActivity");
		// The validation result comes back to act's onActivityResult under request code 320.
		act.startActivityForResult(intent, 320);
	}
	
	public static void checkAndReportProkey(Activity act, boolean hasProkey){

		// Loads the purchase cache first, so checkFunctionAvailable can later read it through
		// getPurchasedata.
		FeIAPUtil.getPurchasedCacheData(act);
		
		if (FeLoginProcess.isUserSignIn(act)) {
			// Passes false, so a device mismatch found while reading the auth file here raises no
			// bind dialog.
			int fileVersion = FeIAPUtil.checkAndParseAuthFile(act, false);
			FeIAPUtil.reportPorkey(act, hasProkey,fileVersion);
		}
		
	}
	
	/**
	 * Returns the reply's Version field as an int, or -1 when the reply is null, is not valid
	 * JSON, or belongs to another account; Integer.parseInt throws NumberFormatException if that
	 * field is not numeric.
	 */
	public static int parseAuth(Context context, String respStr, boolean isShowDeviceLagDialog){
		int verCode = -1;
		if (respStr != null) {
			JSONObject respJson = null;

			try {
				respJson = new JSONObject(respStr);
			} catch (JSONException e) {
				e.printStackTrace();
				return verCode;
			}

			String account = respJson.optString(FeIAPUtil.FE_JSON_KEY.Account
					.toString());

			// A reply for a different user name leaves every flag and the tier untouched.
			if (FeApp.getSettings().getUsername().equals(account)) {

				String level = respJson.optString(FeIAPUtil.FE_JSON_KEY.Level
						.toString());
				Integer endService = respJson.optInt(FeIAPUtil.FE_JSON_KEY.EndService
						.toString());
				// Runs before the device check, so the tier applies even when the device is later
				// found unbound.
				setUserRating(level, endService);

				String version = respJson.optString(FeIAPUtil.FE_JSON_KEY.Version
						.toString());
				if (!TextUtils.isEmpty(version)) {
					verCode = Integer.parseInt(version);
				}

				JSONArray deviceArray = respJson
						.optJSONArray(FeIAPUtil.FE_JSON_KEY.Device.toString());
				// The device check runs only when the list is non-empty and this device's id is
				// non-empty; then an id found in the list lets parsing go on to the function list,
				// while a missing id returns early with no feature switched on.
				if (deviceArray != null && deviceArray.length() > 0) {
					boolean needBindDialog = true;
					
					String thisId = FeUtil.getSendToServerDeviceId(context);
					if(!TextUtils.isEmpty(thisId)){
						for (int index = 0; index < deviceArray.length(); index++) {
							String id = deviceArray.optString(index);
							if (!TextUtils.isEmpty(id) && id.equals(thisId)) {
								needBindDialog = false;
								break;
							}
						}
						if(needBindDialog){
							if(isShowDeviceLagDialog){
								endSubsFunction();	
							}
							
							return verCode;
						}	
					}
				}

				JSONArray funArray = respJson
						.optJSONArray(FeIAPUtil.FE_JSON_KEY.Fun.toString());
				if (funArray != null && funArray.length() > 0) {
					// Each entry is opened in its own try block, so one bad function name shows a
					// toast and the loop goes on with the next entry.
					for (int i = 0; i < funArray.length(); i++) {
						String funName = funArray.optJSONObject(i).optString(
								FeIAPUtil.FE_JSON_KEY.FunName.toString());

						String status = funArray.optJSONObject(i).optString(
								FeIAPUtil.FE_JSON_KEY.Status.toString());

						int threadNum = funArray.optJSONObject(i)
								.optInt(FeIAPUtil.FE_JSON_KEY.Num.toString());

						try {
							openFun(funName, status, threadNum);
						} catch (Exception e) {
							e.printStackTrace();
							FeUtil
									.showToastSafeWay(R.string.fe_parse_authfile_fail_tip);
						}
					}
				}
			}
		}
		return verCode;
	}
	
	public static void endSubsFunction(){
		// Shows the dialog only while the FileLister instance exists and is not finishing; any
		// exception from the dialog is dropped.
		if(FileLister.getInstance() != null && !FileLister.getInstance().isFinishing()){
			try {
				FeDialog.showEndSubs(FileLister.getInstance().getCurrentPageData(), FileLister.getInstance(), 
						R.string.tip, R.string.fe_bind_device_tip);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Any status other than exactly "on", null included, switches the feature off. A name that
	 * matches no FE_FUNCTION_NAME constant throws IllegalArgumentException to the caller.
	 */
	public static void openFun(String funName, String status, int threadNum) throws Exception{
		switch (FE_FUNCTION_NAME.valueOf(funName.toUpperCase())) {		
		case ROOT:
			if("on".equals(status)){
				isRootEnable = true;
			}else{
				isRootEnable = false;
			}
			break;
		case SAFEBOX:
			if("on".equals(status)){
				isSafeEnable = true;
			}else{
				isSafeEnable = false;
			}		
			break;
		case MEMORYMANAGER:
			if("on".equals(status)){
				isMemoryMrgEnable = true;
			}else{
				isMemoryMrgEnable = false;
			}		
			break;
		case RECYLEBIN:
			if("on".equals(status)){
				isRecylebinEnable = true;
			}else{
				isRecylebinEnable = false;
			}		
			break;
		case DOWNLOADTHREAD:
		    // Only a positive count replaces the extra threads, so 0 or a missing Num keeps the
		    // previous value; with several entries the last positive one wins.
		    if (threadNum > 0) {
				tempDownThreadNums = threadNum;
			}
			break;
		case REMOVEAD:
			if("on".equals(status)){
				isRemoveAdEnable = true;
			}else{
				isRemoveAdEnable = false;
			}
			break;
		default:
			setUserRating(funName);
			break;
		}
	}
	
	/**
	 * Passes -1 as endService, so this path never forces a downgrade.
	 */
	public static void setUserRating(String level){
		setUserRating(level, -1);
	}
	
	private static void setUserRating(String level, int endService){
		switch (FE_USER_LEVEL.valueOf(level.toUpperCase())) {
		case PROFESSIONAL:
			userType = TYPE_PROFESSIONAL_USER;
			break;
		case ULTIMATE:
			userType = TYPE_ULTIMATE_USER;
			break;
		default:
		    userType = TYPE_FREE_USER;
			break;
	    }	
		
		// An ended service drops a paid tier to free and writes the default task and thread counts
		// back to settings; a user already free keeps the settings as they are.
		if(endService == 1 && userType != TYPE_FREE_USER){
			userType = TYPE_FREE_USER;
			FeApp.getSettings().setDownloadTasksNums(DOWNLOAD_TASK_DEFULT_NUMS);
			FeApp.getSettings().setDownloadThreadsNums(DOWNLOAD_THREAD_DEFULT_NUMS);
		}
	}
	
	public static int getUserRating(){
		return userType;
	}
	
	public static boolean hasProkey(final Activity act) {
		// Stays true only on the Amazon channel branch, which also records the check as done with
		// a valid licence.
		boolean result = true;

		FileExpertSettings setting = FeApp.getSettings();
		if (setting == null) {
			setting = new FileExpertSettings(act);
		}
		
		PackageManager mgr = act.getPackageManager();
		
		if (PluginManager.isPluginUseable(1)) {
			if (FeUpdater.isDisChannelAmazon()) {
				setting.setCheckProkeyStatus(true);
				setting.setProkeyLicenseStatus(true);
			} else {
				if ((FePackage.isPackageInstalled(
						"com.android.vending", mgr))
						&& hasGoogleCount(act)) {
					if (PluginManager.getPluginVersion(
							act, 1) >= PROKEY_VERSION) {

						// Once a check has been recorded, the stored licence status is returned
						// without asking the network again.
						if (setting.getCheckProkeyStatus()) {
							return setting.getProkeyLicenseStatus();
						} else {
							// Both runnables go to the network warning; whatever the warning does,
							// the returned connection state decides here whether validation starts
							// at once or a toast is shown.
							boolean isConnected = NetworkUtil
									.showNetworkWarningIfPossibile(
											act,
											act
													.getString(R.string.verified_plug),
											new Runnable() {
												@Override
												public void run() {
													if (NetworkUtil
															.isConnectedToNetwork(act)) {
														runProkeyAndValidate(act);
													}
												}
											},
											new Runnable() {
												@Override
												public void run() {
													FeUtil
															.showToast(
																	act,
																	R.string.download_net_exception_tip);
												}
											});
							if (isConnected) {
								runProkeyAndValidate(act);
							} else {
								FeUtil.showToast(act,
										R.string.download_net_exception_tip);	
							}
							// Returns false while validation is pending, since the result arrives
							// later through the launched activity.
							return false;
						}
					} else {
						// The update dialog appears only once, because the check is then marked
						// done with a failed licence.
						if (!setting.getCheckProkeyStatus()) {
							PluginDetector
									.showPluginNeedUpdateDialog(
											act,
											1);
							setting
									.setCheckProkeyStatus(true);
							setting
							.setProkeyLicenseStatus(false);
						}
						return false;
					}
				}
				// Reached when the store app is missing or no Google account exists.
				result = false;
			}

		} else {
			// An unusable plugin shows the illegal-plugin dialog once and stores a failed licence.
			if (!setting.getCheckProkeyStatus()) {
				PluginDetector
						.showPluginIllegalDialog(
								act,
								1);
				setting.setCheckProkeyStatus(true);
				setting
				.setProkeyLicenseStatus(false);
			}
			result = false;
		}

		return result;
	}

	
	public static boolean checkFunctionAvailable(Activity activity, int feature){
		boolean result = true;
		// A valid key enables every feature; otherwise cached purchases, then the signed-in user's
		// auth data, decide.
		if(PluginManager.hasPlugin(1)
				&& hasProkey(activity)){
			
		}else{
			// check shop
			JSONArray array = FeIAPUtil.getPurchasedata();
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					if(array.optJSONObject(i) != null){
						String localName = array.optJSONObject(i).optString(
								FeIAPUtil.FE_JSON_KEY.FunName.toString());
						// a record without a feature name (a shop purchase) is passed over, not the end
						if(TextUtils.isEmpty(localName)){
							continue;
						}
						
						// The feature code becomes a lowercase enum name, e.g. FEATUTRE_ROOT_FUNCS
						// gives "root", so a purchase named "google_rootexplore" does not match it
						// but one named "hd_root" would.
						String funName = "";
						switch (feature) {
						case FEATUTRE_SAFEBOX:
							funName = FE_FUNCTION_NAME.SAFEBOX.toString().toLowerCase();
							break;
						case FEATUTRE_ROOT_FUNCS:
							funName = FE_FUNCTION_NAME.ROOT.toString().toLowerCase();
							break;
						case FEATUTRE_RECYLE_BIN:
							funName = FE_FUNCTION_NAME.RECYLEBIN.toString().toLowerCase();
							break;
						case FEATUTRE_MEMORY_MGR:
							funName = FE_FUNCTION_NAME.MEMORYMANAGER.toString().toLowerCase();
							break;
						case FEATUTRE_REMOVE_AD:
							funName = FE_FUNCTION_NAME.REMOVEAD.toString().toLowerCase();
							break;
						default:
							break;
						}
						
						if(localName.toLowerCase().contains(funName)){
							return result;
						}
					}					
				}				
			}
			
			if (FeLoginProcess.isUserSignIn(activity)) {
				// Passes true, so a device mismatch here may raise the bind dialog; a version
				// below 1 counts as no usable auth file.
				int fversion = FeIAPUtil.checkAndParseAuthFile(activity, true);
				if (fversion < 1) {
					result = false;
				} else {
					// The flags read here are set in this class only by openFun and cleared by
					// resetFunction.
					switch (feature) {
					case FEATUTRE_SAFEBOX:
						result = isSafeEnable;
						break;
					case FEATUTRE_ROOT_FUNCS:
						result = isRootEnable;
						break;
					case FEATUTRE_RECYLE_BIN:
						result = isRecylebinEnable;
						break;
					case FEATUTRE_MEMORY_MGR:
						result = isMemoryMrgEnable;
						break;
					case FEATUTRE_REMOVE_AD:
						result = isRemoveAdEnable;
						break;
					default:
						result = false;
						break;
					}
				}

			} else {
				result = false;
			}
			
		}
		return result;
	}
	
	public static void goToOpenFuns(FileLister act, LegacyPageData<? extends AbsListView> mPageData, 
			int feature){
		switch (feature) {
		case FEATUTRE_SAFEBOX:
			// On the old safebox the login page opens only after the update was recorded;
			// otherwise the updater dialog is shown.
			if(FeUtil.isOldsafebox()){
				if(FeApp.getSettings().isSafeBoxUpdated()){
					mPageData.getFragment().pushPageData(new SafeBoxLoginPageData());
				}else{
					FeDialog.showSafeboxUpdater(act);
				}
			}else{
			    mPageData.getFragment().pushPageData(new SafeBoxLoginPageData());
			}
			break;	
		// Root and remove-ad features have no screen to open, so these cases do nothing.
		case FEATUTRE_ROOT_FUNCS:
			
			break;
		case FEATUTRE_RECYLE_BIN:
			mPageData.gotoDirGeneric("/", 80);
			break;
		case FEATUTRE_MEMORY_MGR:
			Intent intent = new Intent();
			intent.setClass(act, MemoryManagerActivity.class);
			StatisticsHelper.recordMenuClick(50);
			act.startActivity(intent);
			break;
		case FEATUTRE_REMOVE_AD:
			
			break;
		default:
			break;
		}
	}

	/**
	 * Tag limit is 3 for free users (and for the unset tier 0), 10 for professional and -1 for
	 * ultimate.
	 */
	public static int getLimitTagNums(){
		int tagNumsLimit = 3;
		if (userType == TYPE_PROFESSIONAL_USER) {
			tagNumsLimit = 10;
		} else if (userType == TYPE_ULTIMATE_USER) {
			tagNumsLimit = -1;
		}
		return tagNumsLimit;
	}
	
	/**
	 * Tier base plus extra threads, e.g. a professional user with a DOWNLOADTHREAD Num of 2 gets 3
	 * + 2 = 5.
	 */
	public static int getLimitThreadNums(){
		int userHasNums = DOWNLOAD_THREAD_DEFULT_NUMS;
		if(userType == TYPE_PROFESSIONAL_USER){
			userHasNums = 3;
		}else if(userType == TYPE_ULTIMATE_USER){
			userHasNums = 5;
		}
		
		return tempDownThreadNums + userHasNums;
	}
	
	/**
	 * Task limit is 2 for free users (and the unset tier 0), 3 for professional and 7 for
	 * ultimate; DOWNLOADTHREAD entries do not change it.
	 */
	public static int getLimitDownTaskNums(){		
		int userHasNums = 2;
		if(userType == TYPE_PROFESSIONAL_USER){
			userHasNums = 3;
		}else if(userType == TYPE_ULTIMATE_USER){
			userHasNums = 7;
		}
		
		return userHasNums;
	}
}
