/*
 * A tab page with a start/stop button and an address line for each of the two shares, HTTP and
 * FTP. refresh fills these from ServerController's current state, so code that starts or stops a
 * server can reach the open page through getInstance and call refresh. A failed start writes the
 * port from settings into the address line in red; that colour lasts until a later start from this
 * page succeeds or settingTextColorUserDefault runs.
 */
package obbetra.fpuemclgs.pagertab.pagedata.shares;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.pagertab.pagedata.AbstractPageData;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.settings.FtpSetting;
import obbetra.fpuemclgs.settings.HttpSetting;
import obbetra.fpuemclgs.util.ServerController;

/**
 * The page that starts and stops the web share and the FTP share and shows, for each, the
 * address to open and the folder shared. A share that fails to start is shown in red until the
 * user comes back from its settings screen.
 */
public class WebSharePageData extends AbstractPageData implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this page, so
	 * destroying an older page cannot clear a newer one.
	 */
	private static WebSharePageData sInstance;

	private TextView mHttpAddr;
	private TextView mFtpAddr;
	private Button mHttpBtn;
	private Button mFtpBtn;
	/**
	 * The layout's own text colour, read right after inflation before any failure turns a text
	 * red, so it can be restored.
	 */
	private int mDefaultColor;

	/** The page while it is open, else null. */
	public static WebSharePageData getInstance() {
		return sInstance;
	}

	@Override
	public String getTitle() {
		return mLister.getString(R.string.web_share_page_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sInstance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.web_share_page, container, false);
		mHttpAddr = (TextView) root.findViewById(R.id.web_share_http_addr);
		mFtpAddr = (TextView) root.findViewById(R.id.web_share_ftp_addr);
		mHttpBtn = (Button) root.findViewById(R.id.web_share_http_btn);
		mFtpBtn = (Button) root.findViewById(R.id.web_share_ftp_btn);
		mHttpBtn.setOnClickListener(this);
		mFtpBtn.setOnClickListener(this);
		root.findViewById(R.id.web_share_http_setting).setOnClickListener(this);
		root.findViewById(R.id.web_share_ftp_setting).setOnClickListener(this);
		mDefaultColor = mHttpAddr.getCurrentTextColor();
		// Fills the texts at once, so a page opened while a share runs shows its address.
		refresh();
		return root;
	}

	@Override
	public void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
	}

	/** Shows each share's state: its address and folder while it runs. */
	@Override
	public void refresh() {
		// Callers can reach the page through getInstance before its view exists; the views are
		// null then and there is nothing to update.
		if (mHttpAddr == null) {
			return;
		}
		if (ServerController.isHttpServerStarted()) {
			mHttpAddr.setText(mLister.getString(R.string.share_running_at,
					ServerController.getHttpServerAddress(), ServerController.getHttpShareRoot()));
			mHttpBtn.setText(R.string.share_stop);
		} else {
			mHttpAddr.setText(R.string.share_stopped);
			mHttpBtn.setText(R.string.share_start);
		}
		if (ServerController.isFtpServerStarted()) {
			mFtpAddr.setText(mLister.getString(R.string.share_running_at,
					ServerController.getFtpServerAddress(), ServerController.getFtpShareRoot()));
			mFtpBtn.setText(R.string.share_stop);
		} else {
			mFtpAddr.setText(R.string.share_stopped);
			mFtpBtn.setText(R.string.share_start);
		}
	}

	/**
	 * Called when a share's settings screen closes: the texts take their usual colour again and
	 * show the current state.
	 */
	public void settingTextColorUserDefault() {
		if (mHttpAddr == null) {
			return;
		}
		mHttpAddr.setTextColor(mDefaultColor);
		mFtpAddr.setTextColor(mDefaultColor);
		refresh();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.web_share_http_btn) {
			if (ServerController.isHttpServerStarted()) {
				ServerController.shutdownHttpServer(true);
				refresh();
			} else if (ServerController.startHttpServer(mLister)) {
				// A previous failed start may have left this text red; refresh then replaces the
				// failure message with the address.
				mHttpAddr.setTextColor(mDefaultColor);
				refresh();
			} else {
				// The failure message replaces the state text until the next refresh.
				showFailure(mHttpAddr, new FileExpertSettings(mLister).getHttpPort());
			}
		} else if (id == R.id.web_share_ftp_btn) {
			if (ServerController.isFtpServerStarted()) {
				ServerController.shutdownFtpServer(true);
				refresh();
			} else if (ServerController.startFtpServer(mLister)) {
				mFtpAddr.setTextColor(mDefaultColor);
				refresh();
			} else {
				showFailure(mFtpAddr, new FileExpertSettings(mLister).getFtpPort());
			}
		} else if (id == R.id.web_share_http_setting) {
			mLister.startActivity(new Intent(mLister, HttpSetting.class));
		} else if (id == R.id.web_share_ftp_setting) {
			mLister.startActivity(new Intent(mLister, FtpSetting.class));
		}
	}

	private void showFailure(TextView addr, int port) {
		addr.setText(mLister.getString(R.string.share_start_failed, port));
		addr.setTextColor(Color.RED);
	}
}
