/*
 * Runs in-app purchases against a backend server. A purchase URL's query string is parsed, and
 * then either a points purchase is confirmed with the server after a dialog, or a market purchase
 * is started through PurchaseFactroy under a random UUID payload whose product data and function
 * name are kept in static maps. When the market reports back, purchaseByMarket posts a
 * confirmation; any confirmation that does not get a success status is appended to a "&&"-joined
 * cache in settings and resent later by getPurchasedCacheData. Successful purchases open the named
 * functions and fetch an auth file, which is stored privately, checked against its signature and
 * handed to FeFunctionSwitch.parseAuth. Network work runs in BackgroudTask.doWork, whose tag
 * carries the outcome to onEnd.
 */
package com.valvolio.inappbuilling;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.inappbuilling.amazon.AmazonObserver;
import com.valvolio.java.BackgroudTask.BackgroudCallbacks;
import com.valvolio.java.BackgroudTask.BackgroudTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.pagertab.pagedata.webbrowser.WebBrowserPageData;
import obbetra.fpuemclgs.plugin.PluginManager;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.Des3;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FunctionSign;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.ServerAddress;

/**
 * In app purchase util
 * 
 */
public class FeIAPUtil {

	/** product type of in app */
	public static final String TYPE_INAPP = "inapp";
	/** product type of points */
	public static final String TYPE_POINTS = "points";
	/** product type of subscription */
	public static final String  TYPE_SUBS= "subs";

	/**
	 * Compared against the Status field of server responses; RESP_POINT_SHORTAGE is only acted on
	 * in the points flow, where it selects the shortage dialog.
	 */
	public static final String RESP_OK = "Success";
	public static final String RESP_FAIL = "fail";
	public static final String RESP_POINT_SHORTAGE = "PNE";

	// store the pruchase data by payload as key
	public static Map<String, FePruchaseData> pruchaseCacheMap = new HashMap<String, FePruchaseData>();
	/**
	 * Keyed by the same UUID payload as pruchaseCacheMap and written together with it in
	 * preparaPurchase; purchaseByMarket reads it back through the payload the market returns, and
	 * removes the entry only on the failure path, so a confirmed purchase leaves its entry in
	 * place.
	 */
	public static Map<String, String> funNameMap = new HashMap<String, String>();

	/** store the authfile name */
	public static final String authFile = "itcast";
	/**
	 * Matched against the market query parameter; only the google and amazon values start a market
	 * purchase, and any other value (or none) does nothing unless the type is points.
	 */
	public static final String MARKET_TYPE_NONE = "NONE";
	public static final String MARKET_TYPE_AMAZON = "amazon";
	public static final String MARKET_TYPE_GOOGLE = "google";

	/**
	 * Passed through unchanged from the URL to FePruchaseData and requestPurchase; nothing in this
	 * class branches on them.
	 */
	public static final String CONSUME_TYPE_ONE = "ONE";
	public static final String CONSUME_TYPE_MANY = "MANY";
	public static final String CONSUME_TYPE_SUB = "SUB"; // subscribe

	/**
	 * json key
	 */
	public static enum FE_JSON_KEY {
		/**
		 * Constant names are used verbatim through toString() as JSON keys, and lowercased as URL
		 * query keys in preparaPurchase, so renaming a constant changes the wire format; for
		 * example ConsumeType is sent as "ConsumeType" in JSON but read from the URL as
		 * "consumetype".
		 */
		Account, RID, ProductID, Type, ConsumeType, St, Code, Data, Status, id, 
		Channel, StartDate, EndDate, Paytype, ServerNO, ServerOther, Level, EndService, 
		Version, Fun, FunName,Num, Token, Market, PID, Prokey, Signature, KeyContent, KeySign, Device; 
	}

	/**
	 * Activity used for strings, dialogs and the purchase handler; only the instance methods rely
	 * on it, the static methods take their own context.
	 */
	private Activity mContext;
	
	public FeIAPUtil(Activity context) {
		mContext = context;
		
	}

	public static void initPurchaseHandle(Activity context) {
		PurchaseFactroy.initPurchases(context);
	}
	
	public static void destroyPurchaseHandle() {
		PurchaseFactroy.destoryPurchase();
	}

	/**
	 * Call the method to begin another purchase progress
	 * 
	 * @param url
	 *            the url of purchase which contains paramaters
	 */
	public void preparaPurchase(String url) {
		// Collects every query parameter of the URL; a repeated key keeps its last value.
		Map<String, String> mQueryMap = new HashMap<String, String>();
		
		// A URL with no "?" has no parameters, so the method returns without doing anything.
		if (url.contains("?")) {
			String qstr = url.substring(url.indexOf("?") + 1);
			String[] keyvalue = qstr.split("&");
			if (keyvalue != null && keyvalue.length > 0) {
				for (String pair : keyvalue) {
					// Each pair is split at its first "=", so later "=" characters stay in the
					// value; for example "funname=ab==" gives key "funname" and value "ab==".
					String key = pair.substring(0, pair.indexOf("="));
					String value = pair.substring(pair.indexOf("=") + 1);
					mQueryMap.put(key, value);
				}
				
				// Lookups use the lowercased enum name, e.g. FE_JSON_KEY.RID becomes "rid"; a
				// parameter missing from the URL yields null.
				String rid = mQueryMap.get(FE_JSON_KEY.RID.toString()
						.toLowerCase());
				String tempFunName = mQueryMap.get(FE_JSON_KEY.FunName
						.toString().toLowerCase());
				String market = mQueryMap.get(FE_JSON_KEY.Market.toString()
						.toLowerCase());
				String id = mQueryMap.get(FE_JSON_KEY.id.toString()
						.toLowerCase());
				String type = mQueryMap.get(FE_JSON_KEY.Type.toString()
						.toLowerCase());
				String token = mQueryMap.get(FE_JSON_KEY.Token.toString()
						.toLowerCase());
				String consumeType = mQueryMap.get(FE_JSON_KEY.ConsumeType
						.toString().toLowerCase());
				// The "st" parameter is carried as the years value, sent later as the St field of
				// the confirmation.
				String year = mQueryMap.get(FE_JSON_KEY.St
						.toString().toLowerCase());
				
				String funName = null;
				// The function name is decoded with Des3.des3DecodeCBC only when present;
				// otherwise it stays null, which later makes the success paths skip
				// parseAndOpenFun.
				if(!TextUtils.isEmpty(tempFunName)) {
					funName = Des3.des3DecodeCBC(tempFunName);
				}

				// A points type always goes to the confirmation dialog, whatever the market
				// parameter says.
				if (type.equals(TYPE_POINTS)) {
					// 询问使用积分还是通过市场购买
					showPurchaseByPointDialog(url, id, rid, funName, year);
				} else if (MARKET_TYPE_GOOGLE.equals(market)
						|| MARKET_TYPE_AMAZON.equals(market)) {// 此处相当于处理内购,google, amazon
					// The random UUID becomes the developer payload; the market hands it back
					// through getDeveloperPayload so purchaseByMarket can find the cached product
					// data and function name.
					String payloadStr = UUID.randomUUID().toString();
					FePruchaseData data = new FePruchaseData(null);
					data.setProductId(id);
					data.setConsumeType(consumeType);
					data.setYears(year);
					pruchaseCacheMap.put(payloadStr, data);
					funNameMap.put(payloadStr, funName);
					// For the amazon market the same payload is also given to AmazonObserver
					// through setPayloadStr.
					if (MARKET_TYPE_AMAZON.equals(market))
						AmazonObserver.setPayloadStr(payloadStr);
					
					// When no purchase handler exists yet, one is created and the caller's thread
					// sleeps 500 ms once; if there is still none, the method returns and the
					// entries just put into both maps remain.
					if(PurchaseFactroy.getPurchase(mContext) == null) {
						PurchaseFactroy.initPurchases(mContext);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(PurchaseFactroy.getPurchase(mContext) == null) {
							return;
						}
					}
					// Any exception from requestPurchase is dropped, so the caller gets no signal
					// and the map entries stay.
					try {
						PurchaseFactroy.getPurchase(mContext).requestPurchase(id, type, payloadStr, consumeType);
					} catch (Exception e) {
					}
					
				}
			}
		}
	}

	/***
	 * Purchase through points
	 * 
	 * @param url
	 * @param id
	 * @param rid
	 * @param funName
	 */
	protected void purchaseByPoint(final String url, final String id,
			final String rid, final String funName, final String year) {

		// The return value of the warning call is not used, and the task below is started in
		// either case.
		NetworkUtil.showNetworkWarningIfPossibile(
				FileLister.getInstance(), mContext.getString(R.string.network_no_connection), null, null);
			// onStart sets the progress dialog text, doWork posts the points request on the
			// background side, and onEnd reads the response that doWork stored as the task tag.
			BackgroudTask task = new BackgroudTask(new BackgroudCallbacks() {
				@Override
				public void onStart(BackgroudTask task) {
					task.setDlgTitle(mContext.getString(R.string.tip), mContext);
					task.setText(mContext.getString(R.string.fe_purchase_point_holdon), mContext);
				}
				
				@Override
				public void onEnd(BackgroudTask task) {
					// A null tag means postJsonThenGetResultJson returned null, because doWork
					// stores the response as the tag directly.
					if (task.getTag() == null) {
						FeUtil.showToastSafeWay(R.string.fe_pursh_netfail_tip);
					} else {
						JSONObject responseJson = (JSONObject) task.getTag();
						if (responseJson != null) {
							String status = responseJson
									.optString(FE_JSON_KEY.Status.toString());
							// On success the current web page is reloaded and a fresh auth file is
							// fetched before the success dialog shows.
							if (RESP_OK.equals(status)) {
								// 成功提示
								WebBrowserPageData webPage = WebBrowserPageData.getWebView();
								if(webPage != null) {
									webPage.reloadWeb();
								}
								FeIAPUtil.getAuthFileByServer(mContext);
								FeDialog.showTipDialog(mContext, R.string.tip,
										R.string.fe_purchase_success);
							} else if (RESP_POINT_SHORTAGE
									.equals(status)) {
								// 积分不足
								FeDialog.showTipDialog(mContext, R.string.tip,
										R.string.fe_purchase_point_shortage);
							} else {
								// 购买失败提示
								FeDialog.showTipDialog(mContext, R.string.tip,
										R.string.fe_purchase_failed);
							}
						}
					}
					
				}
				
				@Override
				public void onCancel(BackgroudTask task) {
					
				}
				
				@Override
				public void doWork(BackgroudTask task) {
					
					// The body has the shape {Type:"points", Code:"", Data:{Account, RID,
					// ProductID}, St, Token, FunName?}, posted to the same purchase-success
					// address as market confirmations.
					String serverAds = ServerAddress.getPurchaseSuccessAds();
					JSONObject dataJson = null;
					try {
						JSONObject data = new JSONObject();
						data.put(FE_JSON_KEY.Account.toString(),
								FeApp.getSettings().getUsername());
						data.put(FE_JSON_KEY.RID.toString(), rid);
						data.put(FE_JSON_KEY.ProductID.toString(), id);
						dataJson = new JSONObject();
						dataJson.put(FE_JSON_KEY.Type.toString(), TYPE_POINTS);
						dataJson.put(FE_JSON_KEY.Code.toString(), "");
						dataJson.put(FE_JSON_KEY.Data.toString(), data);
						// A missing year is sent as an empty string rather than omitted.
						dataJson.put(FE_JSON_KEY.St.toString(), year == null? "":year);
						dataJson.put(FE_JSON_KEY.Token.toString(),
								getToken(mContext));
						if (funName != null)
							dataJson.put(FE_JSON_KEY.FunName.toString(),
									funName);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONObject responseJson =NetworkUtil
							.postJsonThenGetResultJson(serverAds, null,
									dataJson, true);
					
					// The tag is set before the status is checked, so onEnd receives the raw
					// response and decides its own dialog.
					task.setTag(responseJson);
					
					if (responseJson != null) {
						String status = responseJson
								.optString(FE_JSON_KEY.Status.toString());
						
						if (RESP_OK.equals(status)) {
							// Functions are opened here in doWork, before onEnd runs, and only
							// when the server answered with Success.
							if (!TextUtils.isEmpty(funName)) {
								try {
									parseAndOpenFun(funName);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return;
						} 
					}
					// Every outcome other than Success, including a null response and the
					// point-shortage status, appends this request to the retry cache that
					// getPurchasedCacheData resends.
					setPurchasedCacheData(dataJson.toString());
					
				}
			});
			task.start(mContext);
	}

	/***
	 * Confirm the purchase through the market
	 * 
	 * @param context
	 */
	public static void purchaseByMarket(final Context context,
			final FePruchaseData pruchaseData, final String marketType) {
		// Without a connection nothing is posted and nothing is cached, so the market purchase is
		// not confirmed to the server by this call.
		if (NetworkUtil.isConnectedToNetwork(context)) {
			BackgroudTask task = new BackgroudTask(new BackgroudCallbacks() {
				
				@Override
				public void onStart(BackgroudTask task) {
					task.setDlgTitle(context.getString(R.string.tip), context);
					task.setText(context.getString(R.string.fe_purshed_communicate_server), context);
				}
				
				@Override
				public void onCancel(BackgroudTask task) {
					
				}
				
				@Override
				public void onEnd(BackgroudTask task) {
					
					// doWork sets the tag to false after the post and to true only on Success, so
					// onEnd reads a Boolean.
					boolean result = (Boolean) task.getTag();
					if(result) {
						// The web reload and auth-file download happen only for a signed-in user;
						// the success dialog shows either way.
						if(FeLoginProcess.isUserSignIn(context)) {
							WebBrowserPageData webPage = WebBrowserPageData.getWebView();
							if(webPage != null) {
								webPage.reloadWeb();
							}
							getAuthFileByServer(context);
						}
						
						FeDialog.showTipDialog(context, R.string.tip,
								R.string.fe_purchase_success);
					} else {
						FeDialog.showTipDialog(context, R.string.tip,
								R.string.fe_purchase_failed);
					}
					
				}
				
				@Override
				public void doWork(BackgroudTask task) {
					
					String serverAds = ServerAddress.getPurchaseSuccessAds();
					JSONObject dataJson = null;
					String funName = null;
					try {
						JSONObject data = new JSONObject();
						data.put(FE_JSON_KEY.Channel.toString(),
								FeUpdater.DIS_CHANNEL);

						data.put(FE_JSON_KEY.ProductID.toString(),
								pruchaseData.getProductId());

						// A start or end time of 0 is replaced by the current time in
						// milliseconds.
						data.put(FE_JSON_KEY.StartDate.toString(),
								pruchaseData.getPurchaseStartTime() == 0 ? System
										.currentTimeMillis() : pruchaseData
										.getPurchaseStartTime());

						data.put(FE_JSON_KEY.EndDate.toString(), pruchaseData
								.getPurchaseEndTime() == 0 ? System
								.currentTimeMillis() : pruchaseData
								.getPurchaseEndTime());

						data.put(FE_JSON_KEY.Paytype.toString(), 
								marketType);

						data.put(FE_JSON_KEY.ServerNO.toString(),
								pruchaseData.getOrderId());

						// ServerOther carries the whole purchase object as produced by its
						// toString().
						data.put(FE_JSON_KEY.ServerOther.toString(),
								pruchaseData.toString());
						
						data.put(FE_JSON_KEY.PID.toString(),
								"YOUR_PID");

						dataJson = new JSONObject();
						// "buy" marks a market confirmation, in contrast to the "points" type sent
						// by purchaseByPoint.
						dataJson.put(FE_JSON_KEY.Type.toString(),
								"buy");
						dataJson.put(FE_JSON_KEY.Code.toString(), "");
						dataJson.put(FE_JSON_KEY.Data.toString(), data);
						dataJson.put(FE_JSON_KEY.St.toString(), pruchaseData.getYears() == null? "":pruchaseData.getYears());
						
						// The payload links back to the entry made in preparaPurchase; with no
						// payload, or no stored name, no FunName is sent and no function is
						// opened.
						String payId = pruchaseData.getDeveloperPayload();
						if (payId != null) {
							funName = funNameMap.get(payId);
							if (!TextUtils.isEmpty(funName)) {
								dataJson.put(FE_JSON_KEY.FunName.toString(),
										funName);
							}
						}

						// A signed-in user is identified by username and token; otherwise
						// getTmpAccout is called twice, and because each call makes a new UUID,
						// Account and Token get different values.
						if (FeLoginProcess.isUserSignIn(context)) {
							data.put(FE_JSON_KEY.Account.toString(),
									FeApp.getSettings().getUsername());
							dataJson.put(FE_JSON_KEY.Token.toString(), getToken(context));
						} else {
							// 设置本地临时账号
							data.put(FE_JSON_KEY.Account.toString(),getTmpAccout());
							dataJson.put(FE_JSON_KEY.Token.toString(),getTmpAccout());
							// For a user who is not signed in, the product and function name are
							// recorded locally before the post, so the record is kept whether or
							// not the server accepts the confirmation.
							JSONObject localItemData = new JSONObject();
							localItemData
									.put(FE_JSON_KEY.ProductID.toString(),
											pruchaseData.getProductId());
							localItemData.put(
									FE_JSON_KEY.FunName.toString(), funName);
							setPurchasedataToLocal(localItemData);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONObject responseJson = NetworkUtil
							.postJsonThenGetResultJson(serverAds, null,
									dataJson, true);
					// Defaults to failure so that a null response or a non-Success status both
					// reach the failure dialog.
					task.setTag(false);
					if (responseJson != null) {
						String status = responseJson
								.optString(FE_JSON_KEY.Status.toString());
						if (RESP_OK.equals(status)) {
							if (!TextUtils.isEmpty(funName)) {
								try {
									parseAndOpenFun(funName);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							task.setTag(true);
							return;
						}
					}
					
					// 请求失败, cache the purchase data
					setPurchasedCacheData(dataJson.toString());
					// Removed only here, after caching; the cached JSON already holds FunName, so
					// a later resend does not need the map.
					funNameMap.remove(pruchaseData.getDeveloperPayload());
				}
			});
			task.start(context);
		}
	}

	/**
	 * Produces "Tmp_" followed by the UUID without hyphens; for example a UUID of
	 * 123e4567-e89b-12d3-a456-426614174000 gives "Tmp_123e4567e89b12d3a456426614174000".
	 */
	public static String getTmpAccout() {
		return ("Tmp_" + UUID.randomUUID().toString()).replace("-", "");
	}

	/***
	 * Store the pruchase data to json array
	 * 
	 * @param object
	 */
	public static void setPurchasedataToLocal(JSONObject object) {
		// A null object is ignored; if the stored text does not parse as a JSON array, a new empty
		// array replaces it, so earlier records in that text are lost.
		if (object != null) {
			String localData = FeApp.getSettings().getPurchaseTagData();
			JSONArray array = null;
			try {
				array = new JSONArray(localData);
			} catch (JSONException e) {
				e.printStackTrace();
				array = new JSONArray();
			}

			array.put(object);
			FeApp.getSettings().setPurchaseTagData(array.toString());
		}
	}

	/***
	 * get the pruchase data
	 * 
	 * @return
	 */
	public static JSONArray getPurchasedata() {
		// Unlike setPurchasedataToLocal, this returns null when the stored text is empty or does
		// not parse, so callers must handle null.
		String localData = FeApp.getSettings().getPurchaseTagData();
		JSONArray array = null;
		if (!TextUtils.isEmpty(localData)) {
			try {
				array = new JSONArray(localData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * upload information of the pro key
	 * 
	 * @param context
	 * @param hasProkey
	 *            whether the user has the pro key
	 * @param fileVerson
	 *            the version of the authfile locally
	 */
	public static void reportPorkey(final Context context,
			final boolean hasProkey, final int fileVerson) {
		// Reports whether the user holds the pro key; when the server's Version differs from the
		// local auth-file version, onEnd fetches a new auth file.
		if (NetworkUtil.isConnectedToNetwork(context)) {
			BackgroudTask task = new BackgroudTask(new BackgroudCallbacks() {
				@Override
				public void onStart(BackgroudTask task) {
				}
				
				@Override
				public void onEnd(BackgroudTask task) {
					boolean result = (Boolean) task.getTag();
					if(result) {
						getAuthFileByServer(context);
					}
					
				}
				
				@Override
				public void onCancel(BackgroudTask task) {
					
				}
				
				@Override
				public void doWork(BackgroudTask task) {
					
					String serverAds = ServerAddress.getRegProKeyAds();
					JSONObject data;
					try {
						data = new JSONObject();
						data.put(FE_JSON_KEY.Account.toString(),
								FeApp.getSettings().getUsername());
						// With the pro key the value is the plugin version from
						// PluginManager.getPluginVersion(context, 1) as a string; without it the
						// value is "NONE".
						data.put(FE_JSON_KEY.Prokey.toString(), hasProkey ? ""
								+ PluginManager.getPluginVersion(context,
										Integer.valueOf(1))
								: "NONE");
						data.put(FE_JSON_KEY.PID.toString(),
								"YOUR_PID");
						data.put(FE_JSON_KEY.Market.toString(),
								ServerAddress.getMarketStr(context));
						data.put(FE_JSON_KEY.Channel.toString(),
								FeUpdater.DIS_CHANNEL);
						data.put(FE_JSON_KEY.Code.toString(), "");
						data.put(FE_JSON_KEY.Token.toString(),
								getToken(context));
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}

					/* retry several to get results */
					JSONObject responseJson = null;
					task.setTag(false);
					// Up to three posts are made, sleeping 500 ms after each null response (after
					// the third as well), so at most about 1.5 s is spent sleeping.
					for (int mretryTimes = 0; mretryTimes < 3; mretryTimes++) {
						responseJson = NetworkUtil.postJsonThenGetResultJson(
								serverAds, null, data, true);
						if (responseJson != null)
							break;
						else {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
						}
					}

					if (responseJson != null) {
						// optInt yields 0 when Version is missing, which fails the "> 0" test; for
						// example server 5 with local 3 triggers a download, while server 5 with
						// local 5 does not.
						Integer serVersion = responseJson
								.optInt(FE_JSON_KEY.Version.toString());
						if (serVersion != null && serVersion > 0
								&& serVersion != fileVerson) {
							task.setTag(true);
						}
					}
					
				}
			}, false);
			task.start(context);
		}
	}

	/**
	 * retrieves the auth file from the server
	 * 
	 */
	public static void getAuthFileByServer(final Context ctx) {

		// After the connection check, the warning helper's return decides the path: true downloads
		// at once, while the first Runnable handed to it checks the connection again and then
		// downloads; the second Runnable does nothing.
		if (NetworkUtil.isConnectedToNetwork(ctx)) {
			
			boolean isConnect = NetworkUtil.showNetworkWarningIfPossibile(FileLister.getInstance(),
					FileLister.getInstance().getString(R.string.ajaxerror),
					new Runnable() {

						@Override
						public void run() {

							if (NetworkUtil.isConnectedToNetwork(ctx)) {
								downloadLicenseFile(ctx);
							}
						}
					}, new Runnable() {
						@Override
						public void run() {
						}
					});
			if(isConnect) {
				downloadLicenseFile(ctx);
			}
		}
	}
	
	/**
	 * Posts the token, saves the raw response text as the auth file, parses it without the device
	 * dialog, and reports the outcome through the task tag.
	 */
	private static void downloadLicenseFile(final Context ctx) {
		BackgroudTask task = new BackgroudTask(new BackgroudCallbacks() {
			@Override
			public void onStart(BackgroudTask task) {
				task.setDlgTitle(R.string.tip, ctx);
				task.setText(R.string.fe_download_authfile_tip, ctx);
			}
			
			@Override
			public void onEnd(BackgroudTask task) {
				if (task.getTag() == null) {
					FeDialog.showTipDialog(ctx, R.string.tip,
							R.string.fe_download_authfile_fail_tip);
				}
				// The tag is false unless a non-empty response was saved and parsed, so an empty
				// response or a failed save both show the failure dialog.
				boolean result = (Boolean) task.getTag();
				if(!result) {
					FeDialog.showTipDialog(ctx, R.string.tip,
							R.string.fe_download_authfile_fail_tip);
				}
				
			}
			
			@Override
			public void onCancel(BackgroudTask task) {
				
			}
			
			@Override
			public void doWork(BackgroudTask task) {
				String serverAds = ServerAddress.getPurshaseAuthAds();
				JSONObject data = null;
				try {
					data = new JSONObject();
					data.put(FE_JSON_KEY.Token.toString(), getToken(ctx));
					data.put(FE_JSON_KEY.Code.toString(), "");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String response = NetworkUtil
						.postJsonThenGetResultString(serverAds, null, data, true);
				task.setTag(false);
				if (!TextUtils.isEmpty(response)) {
					try {
						// A failed save, whether reported or thrown, shows a toast and returns
						// with the tag still false.
						if (!saveAuthFile(ctx, response)) {
							FeUtil.showToastSafeWay(R.string.fe_save_authfile_fail_tip);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						FeUtil.showToastSafeWay(R.string.fe_save_authfile_fail_tip);
						return;
					}
					
					// The parse result is not checked, so the tag becomes true once the file is
					// saved, even if signature verification later fails.
					checkAndParseAuthFile(ctx, false);
					
					task.setTag(true);
				}
			}
		}, true);
		task.start(ctx);	
	}

	/***
	 * Store the authentication files locally
	 * 
	 * @param context
	 * @param content
	 * @return
	 */
	public static boolean saveAuthFile(Context context, String content) {
		// openFileOutput in MODE_PRIVATE replaces any earlier file; ok turns true only after write
		// returns, and the bytes use the platform default charset.
		FileOutputStream outStream = null;
		boolean ok = false;
		try {
			outStream = context.openFileOutput(authFile, Context.MODE_PRIVATE);
			outStream.write(content.getBytes());
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ok;
	}

	/***
	 * Get the local authentication file content
	 * 
	 * @param context
	 * @return auth file content
	 */
	public static String readAuthFile(Context context) {
		FileInputStream inStream = null;
		// Returns an empty string when the file is missing or cannot be read, which
		// checkAndParseAuthFile treats as no auth file.
		String content = "";
		try {
			inStream = context.openFileInput(authFile);
			content = FeUtil.convertStreamToString(inStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null)
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return content;
	}

	/***
	 * get the local auth file and handle it
	 * 
	 * @param context
	 * @return
	 */
	public static int checkAndParseAuthFile(final Context context, boolean isShowDeviceLagDialog) {
		// Returns -1 for a null context, an empty file, a missing KeyContent or KeySign (the null
		// access throws and is caught), a failed signature check or any other exception; otherwise
		// it returns whatever FeFunctionSwitch.parseAuth returns.
		int version = -1;
		if (context != null) {
			String fileContent, tempContent, sign;
			fileContent = readAuthFile(context);
			if (!TextUtils.isEmpty(fileContent)) {
				JsonObject jo;
				try {
					// verify the signature
					JsonParser jp = new JsonParser();
					JsonElement je = jp.parse(fileContent);
					jo = je.getAsJsonObject();
					tempContent = jo.get(FE_JSON_KEY.KeyContent.toString())
							.getAsString();
					sign = jo.get(FE_JSON_KEY.KeySign.toString()).getAsString();
					if (!TextUtils.isEmpty(tempContent)
							&& !TextUtils.isEmpty(sign)) {
						// The signature is checked over the trimmed Base64 text itself, using the
						// two fixed strings passed here, before any decoding takes place.
						if (FunctionSign.verifySignature("vMxpOq28cJ8SrkRCsO9yqkl4Ae0yXUFUFaIjCRUmjHnCm8+L8QyVhTnKyIcUQ45/wkhverOal0UDTzB3xKXvtjGZHyKFOzphFR7jsiQ4Dzt7kDVlm68rhJP736I8UJPuFEdkFx7amoD7eQp/i0M5EfkdPshHzTax8VDWwyPfI28=", "AQAB",
								tempContent.trim(), 
								sign.trim())) {
							// Only verified content is decoded: Base64 first, then
							// Des3.des3DecodeCBC on the resulting text, and then it goes to
							// parseAuth.
							byte[] bytes = Base64.decode(tempContent.trim(),Base64.DEFAULT);
							String content = Des3.des3DecodeCBC(new String(bytes));
							version = FeFunctionSwitch.parseAuth(context,
									content, isShowDeviceLagDialog);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return version;
	}

	/**
	 * Store cache data locally to prevent the failure of network purchase
	 */
	public static void setPurchasedCacheData(String cacheData) {
		// Entries are joined with "&&"; for example an existing "A" plus a new "B" is stored as
		// "A&&B".
		String cData = FeApp.getSettings().getPurchasedCacheData();
		if (!TextUtils.isEmpty(cData)) {
			cData += "&&" + cacheData;
		} else {
			cData = cacheData;
		}
		FeApp.getSettings().setPurchasedCacheData(cData);
	}

	/**
	 * Clear the cache purchase data, reset it to the value given
	 */
	public static void reSetCacheData(String cacheData) {
		// A null value is stored as an empty string, which clears the cache.
		cacheData = cacheData == null ? "" : cacheData;
		FeApp.getSettings().setPurchasedCacheData(cacheData);
	}
	
	/**
	 * Collects the entries that fail during one upload pass in getPurchasedCacheData; each is
	 * appended with a trailing "&&" so the result can be stored back in the same format.
	 */
	private static StringBuilder cDataBuilder = null;
	private static void addDataToBuilder(String cacheData) {
		if(cDataBuilder == null) {
			cDataBuilder = new StringBuilder();
		}
		cDataBuilder.append(cacheData + "&&");
	}

	/**
	 * parse the specified feature name
	 * 
	 * @param tFunName
	 */
	public static void parseAndOpenFun(String tFunName) throws Exception {
		// The name is split on "|" (escaped, since split takes a regex), and each non-empty part
		// is opened in order; for example "root|safebox" opens root and then safebox, and "a||b"
		// skips the empty middle part.
		String[] funList = null;
		if (tFunName.contains("|")) {
			funList = tFunName.split("\\|");
		} else {
			funList = new String[1];
			funList[0] = tFunName;
		}
		for (String name : funList) {
			if (!TextUtils.isEmpty(name)) {
				FeFunctionSwitch.openFun(name, "on", 1);
			}
		}
	}

	/**
	 * upload the cached data of purchase
	 * 
	 * @param context
	 */
	public static void getPurchasedCacheData(final Context context) {
		// Clears any buffer left from an earlier pass so that only this pass's failures are
		// written back; a missing buffer is created later on demand.
		if(cDataBuilder != null) {
			cDataBuilder = new StringBuilder();
		}
		
		final String cacheData = FeApp.getSettings().getPurchasedCacheData();
		if (!TextUtils.isEmpty(cacheData)) {
			String valueStr = cacheData;
			// split drops trailing empty strings, so "A" becomes "A&&" and yields ["A"], and
			// "A&&B" yields ["A","B"]; empty items are skipped below.
			if(!valueStr.contains("&&")) {
				valueStr = valueStr + "&&";
			}
			String[] value = valueStr.split("&&");
			final List<String> valueList = new ArrayList<String>();
			for (String item : value) {
				if (!TextUtils.isEmpty(item)) {
					valueList.add(item);
				}
			}

			if (valueList != null && valueList.size() > 0) {
				// Entries are posted one by one on a plain thread; an entry that does not parse as
				// JSON is skipped and is not kept for another try.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String serverAds = ServerAddress
								.getPurchaseSuccessAds();

						for (int i = 0; i < valueList.size(); i++) {
							String str = valueList.get(i);
							JSONObject dataJson = null;
							try {
								dataJson = new JSONObject(str);
							} catch (JSONException e) {
								e.printStackTrace();
								continue;
							}
							// a confirmation without FunName (a shop purchase) is sent too; it opens nothing
							String tFunName = dataJson
									.optString(FE_JSON_KEY.FunName.toString());
							JSONObject responseJson = NetworkUtil
									.postJsonThenGetResultJson(serverAds, null,
											dataJson, true);
							// A null response and a non-Success status are both kept for the next
							// pass; only a Success opens the stored functions.
							if (responseJson != null) {
								String status = responseJson
										.optString(FE_JSON_KEY.Status.toString());
								if (!RESP_OK.equals(status)) {
									addDataToBuilder(dataJson.toString());
								} else {
									try {
										parseAndOpenFun(tFunName);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								addDataToBuilder(dataJson.toString());
							}
						}
						
						if(cDataBuilder == null) {
							cDataBuilder = new StringBuilder();
						}
						// The stored cache is replaced by the failures of this pass; for example
						// with entries A and B where only B fails, "B&&" is stored.
						reSetCacheData(cDataBuilder.toString());
					}

				}).start();
			}
		}
	}

	/**
	 * consum the purchase item
	 * 
	 * @param context
	 * @param token
	 */
	public static void consumPurchase(final Activity context, final String token) {
		// Does nothing without a connection or with an empty token; the consume request runs in
		// doWork and its outcome is not reported back.
		if (NetworkUtil.isConnectedToNetwork(context)
				&& !TextUtils.isEmpty(token)) {
			BackgroudTask task = new BackgroudTask(new BackgroudCallbacks() {
				@Override
				public void onStart(BackgroudTask task) {
				}
				
				@Override
				public void onEnd(BackgroudTask task) {
				}
				
				@Override
				public void onCancel(BackgroudTask task) {
				}
				
				@Override
				public void doWork(BackgroudTask task) {
					if(PurchaseFactroy.getPurchase(context) != null) {
						PurchaseFactroy.getPurchase(context).requestConsumePurchase(token);
					}
					
				}
			}, false);
			task.start(context);
		}
	}

	/***
	 * get the cspell token
	 * 
	 * @param context
	 * @return
	 */
	public static String getToken(Context context) {
		// Falls back to a new FileExpertSettings when the app has none, and maps a null token to
		// an empty string so it can be put into JSON directly.
		FileExpertSettings setting = FeApp.getSettings();
		if (setting == null)
			setting = new FileExpertSettings(context);
		return setting.getFeToken() == null ? "" : setting.getFeToken();
	}

	/***
	 * Display the dialog to inquire user want to purchase through market or
	 * points
	 * 
	 * @param url
	 * @param id
	 * @param rid
	 * @param funName
	 */
	public void showPurchaseByPointDialog(
			final String url, final String id,
			final String rid, final String funName, final String year) {
		// OK starts purchaseByPoint with the same arguments; Cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.fe_purchase_bypoint_tip);
		builder.setPositiveButton(R.string.Okay,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						purchaseByPoint(url, id, rid, funName, year);
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	public static void queryPurchasedByGoogle(final Activity context) {
		if (NetworkUtil.isConnectedToNetwork(context)) {
			BackgroudTask task = new BackgroudTask(new BackgroudCallbacks() {
				@Override
				public void onStart(BackgroudTask task) {
				}
				
				@Override
				public void onEnd(BackgroudTask task) {
				}
				
				@Override
				public void onCancel(BackgroudTask task) {
				}
				
				@Override
				public void doWork(BackgroudTask task) {
					
					// Waits for the purchase handler for up to four rounds, checking before and
					// after each 500 ms sleep, so about 2 s at most.
					int getPurchaseTimes = 0;
					do {
						getPurchaseTimes++;
						if(PurchaseFactroy.getPurchase(context) != null) {
							break;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(PurchaseFactroy.getPurchase(context) != null) {
							break;
						}
						
					} while(getPurchaseTimes < 4);
					
					
					if(PurchaseFactroy.getPurchase(context) != null) {
						
						int retyTimes = 0;
						List<FePruchaseData> junk = null;
						// Up to three queries for in-app items are made, with exceptions dropped
						// and 500 ms between tries; junk stays null if every try fails.
						do {
							try {
								junk = PurchaseFactroy.getPurchase(context).queryPurchasedItems(TYPE_INAPP);
							} catch (Exception e) {
							}
							if(junk != null)
							break;
							
							retyTimes++;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
						} while(retyTimes < 3);
						
						if(junk != null && junk.size() > 0) {
							// The local records are cleared first and rebuilt only from owned
							// items whose product ID matches a known feature, so any other product
							// is left out.
							FeApp.getSettings().setPurchaseTagData("");
							for (FePruchaseData fePruchaseData : junk) {
								String featureName = "";
								String sku = fePruchaseData.getProductId();
								if (sku.contains("google_memorymanager") || sku.contains("hd_google_memorymanager")) {
									// The feature name is the lowercased FE_FUNCTION_NAME
									// constant, for example ROOT becomes "root", which is stored
									// under FunName in the local record.
									featureName = FeFunctionSwitch.FE_FUNCTION_NAME.MEMORYMANAGER.toString().toLowerCase();
								} else if (sku.contains("google_recylebin") || sku.contains("hd_google_recylebin")) {
									featureName = FeFunctionSwitch.FE_FUNCTION_NAME.RECYLEBIN.toString().toLowerCase();
								} else if (sku.contains("google_rootexplore") || sku.contains("hd_google_rootexplore")) {
									featureName = FeFunctionSwitch.FE_FUNCTION_NAME.ROOT.toString().toLowerCase();
								} else if (sku.contains("google_safebox") || sku.contains("hd_google_safebox")) {
									featureName = FeFunctionSwitch.FE_FUNCTION_NAME.SAFEBOX.toString().toLowerCase();
								} else if (sku.contains("google_removead") || sku.contains("hd_google_removead")) {
									featureName = FeFunctionSwitch.FE_FUNCTION_NAME.REMOVEAD.toString().toLowerCase();
								} 
								
								if (!TextUtils.isEmpty(featureName)) {
									JSONObject itemData = new JSONObject();
									try {
										itemData.put(FE_JSON_KEY.ProductID
												.toString(), fePruchaseData.getProductId());
										itemData.put(FE_JSON_KEY.FunName
												.toString(), featureName);
										setPurchasedataToLocal(itemData);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						} else if (junk != null) {
							// the market answered that nothing is owned; a failed query keeps the records
							FeApp.getSettings().setPurchaseTagData("");
						}
						

					}
					
				}
			}, false);
			
			task.start(context);
		}
	}
	

}
