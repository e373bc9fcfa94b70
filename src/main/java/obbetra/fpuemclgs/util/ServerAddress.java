/*
 * Builds the URLs the app uses to reach its backend: login, signup, logout, in-app purchase,
 * update log, recommendations, help and guide pages. Each getter joins one of the mutable static
 * base fields with a path and query parameters, often the language string resource, the device id
 * from FeUtil and a fixed pid. setServerBase rewrites all of those bases at once, so it has to run
 * before any address is built; strings built earlier keep the old base. getGuideAddress and
 * getHelpAddress use literal hosts, so setServerBase does not affect them.
 */
package obbetra.fpuemclgs.util;

import android.content.Context;
import android.text.TextUtils;

import com.valvolio.iShareSDK.iShareUtil;
import com.valvolio.inappbuilling.FeIAPUtil;
import com.valvolio.inappbuilling.google.GooglePurchaseHandle;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.settings.FileExpertSettings;

public class ServerAddress {
	//SERVER_CHINA: server used for the Simplified Chinese language
	//SERVER_FOREIN: server used for all other languages
	
	private static String QK_SERVER        = "https://login.backend.example/quicksend";
	
	/**
	 * Read only by getClassPinUrlAddress.
	 */
	private static String SERVER           = "http://web.portal.example";
	private static String SERVER_CHINA     = "http://cn.portal.example:8866";
	private static String SERVER_FOREIN    = "http://intl.backend.example:8866";
	
	// https地址
	private static String SERVER_HTTPS_BASE = "https://login.backend.example";
	/**
	 * Derived once at class initialisation, so reassigning SERVER_HTTPS_BASE alone would leave it
	 * on the old host; setServerBase therefore sets it again explicitly.
	 */
	private static String SERVER_IAP 		 = SERVER_HTTPS_BASE + "/client";
	
	/**
	 * Points every server above, and iShareUtil's file-share server (base + "/fileshare/"), at one
	 * base such as "http://127.0.0.1:8080"; the addresses above are the defaults.
	 */
	public static void setServerBase(String base) {
		QK_SERVER = base + "/quicksend";
		SERVER = base;
		SERVER_CHINA = base;
		SERVER_FOREIN = base;
		SERVER_HTTPS_BASE = base;
		SERVER_IAP = base + "/client";
		iShareUtil.setServer(base + "/fileshare/");
	}
	
	
	public static String getGCloudBase(){
        return SERVER_HTTPS_BASE + File.separator + "gcloud";
    }
	
	public static String getAppTjAddress(){
        return SERVER_IAP + File.separator + "service";
    }
	
	public static String getServerAddress(Context context){
		String language = context.getString(R.string.language);
		String path;
		
		 // Only the exact resource value "SimpChinese" picks the China server; every other
		 // language, including other Chinese variants, gets SERVER_FOREIN.
		 if(language.equals("SimpChinese")){  path = SERVER_CHINA; }
		 else { path = SERVER_FOREIN; }
		 
		return path;
	}
	
	public static String getQkServerBaseAddress(){
        return QK_SERVER;
    }
	
	public static String getServiceAddress(Context context){
		String language = context.getString(R.string.language);
		String serviceAddress;
		
		 if(language.equals("SimpChinese")){  serviceAddress = SERVER_CHINA + "/service.ashx";  }
		 else { serviceAddress = SERVER_FOREIN + "/service.ashx";  }
		 
		return serviceAddress;
	}
	
	public static String getSuccessAddress(Context context){
		return SERVER_HTTPS_BASE + "/Account/Success";
	}
	
	public static String getLoginAddress(Context context){
		String language = context.getString(R.string.language);
		// mc carries the device id from FeUtil, and lang carries the language resource as it is,
		// without URL encoding.
		String id = FeUtil.getSendToServerDeviceId(context);
		String codeId = "YOUR_PID";
		return SERVER_HTTPS_BASE + "/Account?lang=" + language + "&pid=" + codeId + "&mc=" + id;
	}
	
	public static String getLogOutAddress(Context context){
		FileExpertSettings settings = FeApp.getSettings();
		// FeApp.getSettings() can return null, so a fresh FileExpertSettings is built from the
		// context; the token still comes from stored settings.
		if (settings == null) {
			settings = new FileExpertSettings(context);
		}
		return SERVER_HTTPS_BASE + "/Account/Logout?token=" + settings.getFeToken();
	}
	
	public static String getRegisterAddress(Context context){
		String language = context.getString(R.string.language);
		String id = FeUtil.getSendToServerDeviceId(context);
		String codeId = "YOUR_PID";
		return SERVER_HTTPS_BASE + "/Account/signup?lang=" + language + "&pid=" + codeId + "&mc=" + id;
	}
	
	public static String getOpenAppAddress(Context context,String extension){
		String language = context.getString(R.string.language);
		String id = FeUtil.getSendToServerDeviceId(context);
		String codeId = "YOUR_PID";
		String address = "";
		// Only ext is URL-encoded, so extensions with spaces or symbols stay a single query value.
		try {
			address = SERVER_HTTPS_BASE + "/list/openapp?ext=" + URLEncoder.encode(extension, "utf-8") + "&lang=" + language + "&pid=" + codeId + "&mc=" + id;
		} catch (UnsupportedEncodingException e) {
			// Falls back to the deprecated one-argument encode, which uses the platform default
			// charset.
			address = SERVER_HTTPS_BASE + "/list/openapp?ext=" + URLEncoder.encode(extension) + "&lang=" + language + "&pid=" + codeId + "&mc=" + id;
		}
		return address;
	}
	
	public static String getRecommendAddress(Context context,String type){
		String language = context.getString(R.string.language);
		String id = FeUtil.getSendToServerDeviceId(context);
		// market is 1 when the com.android.vending package is installed, otherwise 0;
		// getGuideAddress computes it the same way.
		boolean res = FePackage.isPackageInstalled("com.android.vending", context.getPackageManager());
		int result;
		if (res)
			result = 1; //market yes
		else
			result = 0;
		
		String codeId = "YOUR_PID";
		String address = "";
		
		// "get_new_app" maps to type=app and "get_new_game" to type=game; any other string maps to
		// type=plug. A null type throws a NullPointerException from equals.
		if(type.equals("get_new_app")){
		    address = SERVER_HTTPS_BASE + "/List/Index?type=app&lang=" + language + "&mc=" + id + "&market=" + result + "&pid=" + codeId;
		}else if(type.equals("get_new_game")){
		    address = SERVER_HTTPS_BASE + "/List/Index?type=game&lang=" + language + "&mc=" + id + "&market=" + result + "&pid=" + codeId;
		}else{
		    address = SERVER_HTTPS_BASE + "/List/Index?type=plug&lang=" + language + "&mc=" + id + "&market=" + result + "&pid=" + codeId;
		}
		
		return address;
	}
	
	public static String getGuideAddress(Context context){
		String language = context.getString(R.string.language);
		String id = FeUtil.getSendToServerDeviceId(context);
		boolean res = FePackage.isPackageInstalled("com.android.vending", context.getPackageManager());
		int result;
		if (res)
			result = 1; //market yes
		else
			result = 0;
		
		String codeId = "YOUR_PID";
		// The host is a literal here, so setServerBase does not change this address; id and m
		// carry the device id and market flag.
		return "http://web.portal.example" + "/home/index/" + language + "?id=" + id + "&m=" + result + "&pid=" + codeId;
	}
	
	public static String getHelpAddress(){
		String language;
		String theme;
		String address = "https://login.backend.example/help?language=";
		// Uses the FileLister instance and FeApp settings rather than a passed Context;
		// FeApp.getSettings() is dereferenced directly, without the null fallback used in
		// getLogOutAddress.
		if(FileLister.getInstance().getString(R.string.language).equals("SimpChinese")){
			language = "simpchinese";
		}else{
			language = "english";
		}
		address += language;
		// Theme mode 1 maps to "dark" and every other value to "light", so the result looks like
		// "...help?language=english&theme=light&pid=...".
		if(FeApp.getSettings().getFeThemeMode() == 1){
			theme = "dark";
		}else{
			theme = "light";
		}
		address += "&theme=" + theme;
		
		String codeId = "YOUR_PID";
		address += "&pid=" + codeId;
		
		return address;
	}
	
	public static String getClassPinUrlAddress(Context context,String node) {
		// node is inserted verbatim after the separator, and "&lang=" is appended directly after
		// it.
		return SERVER + File.separator + node + "&lang=" + context.getString(R.string.language);
	}
	
	public static String getNomalServer(){
		return SERVER_HTTPS_BASE;
	}
	
	public static String getMarketStr(Context context) {
		String marketStr;
		boolean res = FePackage.isPackageInstalled("com.android.vending", context.getPackageManager());
		// "google" requires the package to be installed and both GooglePurchaseHandle flags to be
		// true; if any one is false the result is "NONE".
		if (res && GooglePurchaseHandle.mBillingSupported && GooglePurchaseHandle.mSubscriptionsSupport) {
			marketStr = "google";
		}else{
			marketStr = "NONE";
		}
		return marketStr;
	}
	
	public static String getIapDetailAds(Context context,String fun){
		// TextUtils.isEmpty treats both null and "" as empty, so neither adds a fun parameter.
		if(TextUtils.isEmpty(fun)){
			return getIapAddress(context);
		} else {
			return getIapAddress(context) + "&fun=" + fun;
		}
	}
	
	/**
	 * Parameters always appear in this order: lang, market, pid, channel, mc, token, giving
	 * "<SERVER_IAP>?lang=...&market=google&pid=...&channel=...&mc=...&token=...".
	 */
	public static String getIapAddress(Context context){
		String id = FeUtil.getSendToServerDeviceId(context);
		
		//Lang
		String langParam = "?lang=" + context.getString(R.string.language);
		//Market
		String marketParam = "&market=" + getMarketStr(context);
		//Pid
		String idParam = "&pid=YOUR_PID";
		//Channel
		String channelParam = "&channel=" + FeUpdater.DIS_CHANNEL;
		//Mc
		String mcParam = "&mc=" + id;
		//token
		String tokenParam = "&token=" + FeIAPUtil.getToken(context);
		
		//Format the address
		String iapAddr = SERVER_IAP + langParam + marketParam + idParam + channelParam + mcParam + tokenParam;
		
		return iapAddr;
	}
	
	public static String getUpdataUrl(Context context,String version){
		// Parameter names here are capitalised (Version, Language, Pid), unlike the lowercase
		// names in the other builders.
		return SERVER_HTTPS_BASE +  "/client/updatelog"
				        + "?Version=" + version
				        + "&Language=" + context.getString(R.string.language)
				        + "&Pid=YOUR_PID";
	}
	
	public static String getPurchaseSuccessAds(){
		String add = SERVER_IAP + File.separator + "service";
		return add;
	}
	
	public static String getRegProKeyAds(){
		// Joined with File.separator like the other SERVER_IAP paths, so with the defaults on
		// Android this is ".../client/RegProKey".
		String add = SERVER_IAP + File.separator + "RegProKey";
		return add;
	}
	
	public static String getPurshaseAuthAds(){
		String add = SERVER_IAP + File.separator + "FEAuthorization";
		return add;
	}
}
