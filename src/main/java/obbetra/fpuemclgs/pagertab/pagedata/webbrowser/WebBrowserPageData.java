package obbetra.fpuemclgs.pagertab.pagedata.webbrowser;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvolio.inappbuilling.FeIAPUtil;

import obbetra.fpuemclgs.pagertab.pagedata.AbstractPageData;

/**
 * A web page shown in a tab, such as the server's shop and feature pages. Links open in the same
 * page. A purchase link of the shop, a URL whose query has an id and a type, is not loaded but
 * handed to FeIAPUtil.preparaPurchase, which starts the purchase.
 */
public class WebBrowserPageData extends AbstractPageData {

	/** The page created last; cleared when it is destroyed. */
	private static WebBrowserPageData sShownPage;

	private final String mUrl;
	private WebView mWebView;

	public WebBrowserPageData(String url) {
		mUrl = url;
	}

	/**
	 * The web page shown last, or null when none is open.
	 */
	public static WebBrowserPageData getWebView() {
		return sShownPage;
	}

	/**
	 * True for the shop's purchase links, which FeIAPUtil.preparaPurchase reads.
	 */
	static boolean isPurchaseUrl(String url) {
		Uri uri = Uri.parse(url);
		return uri.isHierarchical() && uri.getQueryParameter("id") != null
				&& uri.getQueryParameter("type") != null;
	}

	@Override
	public String getTitle() {
		String title = mWebView == null ? null : mWebView.getTitle();
		return TextUtils.isEmpty(title) ? mUrl : title;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mWebView = new WebView(mLister);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isPurchaseUrl(url)) {
					new FeIAPUtil(mLister).preparaPurchase(url);
					return true;
				}
				return false;
			}
		});
		mWebView.loadUrl(mUrl);
		sShownPage = this;
		return mWebView;
	}

	/**
	 * Loads the page again, so that it shows what was just bought.
	 */
	public void reloadWeb() {
		if (mWebView != null) {
			mWebView.reload();
		}
	}

	@Override
	public boolean onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		if (sShownPage == this) {
			sShownPage = null;
		}
		if (mWebView != null) {
			mWebView.destroy();
		}
	}
}
