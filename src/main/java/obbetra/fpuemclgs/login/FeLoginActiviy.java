/*
 * Hosts a login page in a WebView and hands the caller's request codes back once the server
 * signals success. onCreate reads a flag, a URL and a data integer from the starting intent. It
 * falls back to the configured login address when no URL is given, configures the WebView and
 * loads the page. MyWebViewClient checks each finished page. When the page URL equals the
 * configured success address, it passes the page title to FeLoginProcess.loginProcess; if that
 * parses, it marks the user logged in and returns flag and data with RESULT_OK. Load errors swap
 * in a bundled error page.
 */
package obbetra.fpuemclgs.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.ServerAddress;

@SuppressLint("SetJavaScriptEnabled")
public class FeLoginActiviy extends org.holoeverywhere.app.Activity {

	// 综合关于key的作用；
	public static final int CHECK_PROKEY_KEYVALUE = 1; // check Pro key
	public static final int CHECK_FEATURE_KEYVALUE = 2; // check feature
	public static final int SHOP_LOGIN_KEYVALUE = 3; // shop login
	public static final int GCLOUD_LOGIN_KEYVALUE = 4; // Gcloud Login

	// 综合intent的key值
	public static String KEY_FLAG = "key";
	public static String KEY_URL = "url";
	public static String KEY_DATA = "data";

	private ActionBar mActionBar;

	private WebView mWebView;

	private String mUrlString;

	/**
	 * Both stay -1 only when the intent carries no extras at all; a bundle lacking the key yields
	 * 0 from getInt.
	 */
	private int key = -1;
	private int keyData = -1;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.login_webview);

		mWebView = (WebView) findViewById(R.id.show_webview);
		// deal with intent
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				key = bundle.getInt(KEY_FLAG);
				mUrlString = bundle.getString(KEY_URL);
				keyData = bundle.getInt(KEY_DATA);
			}
		}
		// A missing or empty URL extra falls back to the server's login page.
		if (TextUtils.isEmpty(mUrlString))
			mUrlString = ServerAddress.getLoginAddress(this);

		// Settings must exist before onPageFinished calls FeApp.getSettings().setLoggedIn, which
		// has no null check.
		if (FeApp.getSettings() == null) {
			FeApp.setSettings(this);// 初始化配置信息
		}

		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		// No cache, no saved form data and no saved passwords, so each visit fetches the login
		// page fresh and nothing typed into it is kept by the WebView.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.getSettings().setSavePassword(false);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The title reads like "Loading 40%"; setProgress is scaled by 100 because the
				// window progress range is 0 to 10000, so 40 becomes 4000.
				FeLoginActiviy.this.setTitle(getString(R.string.loading)
						+ newProgress + "%");
				FeLoginActiviy.this.setProgress(newProgress * 100);
				if (newProgress == 100) {
					FeLoginActiviy.this
							.setTitle(getString(R.string.loading_over));
				}
			}

		});
		mWebView.loadUrl(mUrlString);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The Up button closes without setting a result, so the caller receives the default
		// RESULT_CANCELED.
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	class MyWebViewClient extends WebViewClient {

		/**
		 * Returning false keeps every navigation inside this WebView, so redirects reach
		 * onPageFinished where the success address is detected.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		/*
		 * 一旦页面加载结束（url参数值是当前正在加载的完整的地址）
		 * 
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
		 * java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The comparison ignores case and uses the view's current URL; on a match the page
			// title is expected to carry the user name and token.
			if (ServerAddress.getSuccessAddress(FeLoginActiviy.this)
					.equalsIgnoreCase(view.getUrl())) {
				// If the title cannot be parsed, the activity stays open on the success page with
				// no result set.
				if (FeLoginProcess.loginProcess(view.getTitle())) {
					FeApp.getSettings().setLoggedIn(true);
					FeUtil.showToastSafeWay(R.string.login_success);

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Echoing the original flag and data lets the caller resume whatever action
					// needed the login.
					bundle.putInt(KEY_FLAG, key);
					bundle.putInt(KEY_DATA, keyData);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();// finish
				}
			}
		}

		/*
		 * 页面开始载入地址是调用，在过程中一次（url是当前正在加载的完整的地址，包括锚记）
		 * 
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
		 * java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Keeps mUrlString at the address now loading, replacing the one loaded in onCreate.
			mUrlString = url;
		}

		/**
		 * 接受错误代码；
		 * 
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView
		 *      , int, java.lang.String, java.lang.String)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The failing page is replaced by a bundled asset; loading it triggers the page
			// callbacks again, but its URL will not match the success address.
			view.loadUrl("file:///android_asset/html/404_white.htm");// android中这样对本地HTML资源的引用
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// refuse pages with invalid certificates
			handler.cancel();
		}

	}

}
