/*
 * Backs the quick-send root page with two fixed rows from ROWS, each giving a title string, an
 * icon and the mode it opens. gotoDir calls QuickSend.getStorage only when a user is signed in and
 * a network is connected, and it reports the row count either way. A tap checks sign-in and
 * network again before opening the row's mode through the page data, so the boxes are never
 * entered signed out or offline.
 */
package obbetra.fpuemclgs.dataprovider.quicksend;

import android.view.View;
import android.widget.AdapterView;

import com.valvolio.quicksend.QuickSend;

import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.NetworkUtil;

/**
 * The quick-send root (mode 53): the sent box (mode 54) and the received box (mode 55). Entering
 * asks the server for the space used, which the path shows. The boxes need a signed-in user and
 * a network.
 */
public class QuickSendDataProvider extends LegacyDataProviderBase {

	/** Rows: title, icon, mode. */
	private static final int[][] ROWS = {
			{ R.string.quick_send_sent_files, R.drawable.img_qk_sent, Mode.QUICK_SEND_SENT_MODE },
			{ R.string.quick_send_received_files, R.drawable.img_qk_received,
					Mode.QUICK_SEND_RECIVE_MODE } };

	/**
	 * The cast requires the view provider to be a LegacyDataViewProviderBase, or construction
	 * fails.
	 */
	public QuickSendDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// Skipped when signed out or offline, so the root still opens; the result of getStorage is
		// not used here.
		if (FeLoginProcess.isUserSignIn(getLister()) && NetworkUtil.isConnectedToNetwork(getLister()))
			QuickSend.getStorage(getLister());
		// The row count comes from ROWS and never from the server.
		return ROWS.length;
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		// Asks for gotoDir to run in the background, since it may make the getStorage network
		// call.
		return true;
	}

	@Override
	public int getHandleMode() {
		return Mode.QUICK_SEND_MODE;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ROWS.length; i++)
			names.add(getName(i));
		return names;
	}

	@Override
	public String getName(int pos) {
		// pos must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException, and the same
		// holds for getDrawableId.
		return getLister().getString(ROWS[pos][0]);
	}

	public int getDrawableId(int pos) {
		return ROWS[pos][1];
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Sign-in is checked before the network, so a signed-out user sees the login dialog even
		// when offline.
		if (!FeLoginProcess.isUserSignIn(getLister())) {
			FeDialog.showQkLoginDialog(getLister());
			return;
		}
		// A false result from the network helper stops the tap before any box is opened.
		if (!NetworkUtil.showNetworkWarningIfPossibile(getLister(),
				getLister().getString(R.string.network_no_connection), null, null))
			return;
		// The box pages load by mode alone, so the path is empty.
		mPageData.gotoDirGeneric("", ROWS[pos][2]);
	}
}
