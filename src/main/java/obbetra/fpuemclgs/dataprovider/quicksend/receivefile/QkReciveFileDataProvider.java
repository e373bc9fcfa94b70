package obbetra.fpuemclgs.dataprovider.quicksend.receivefile;

import com.valvolio.quicksend.QuickSend;

import java.util.Set;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.quicksend.QkFilesDataProviderBase;
import obbetra.fpuemclgs.dialog.QuickSendDownloadDlg;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The files sent to the user by quick send (mode 55), with their senders. Download saves the
 * selected ones into a folder (QuickSendDownloadDlg); delete removes them from the box.
 */
public class QkReciveFileDataProvider extends QkFilesDataProviderBase {

	public QkReciveFileDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp, R.menu.toolbar_qk_received, QuickSend.BOX_RECEIVED, "From");
	}

	@Override
	public int getHandleMode() {
		return Mode.QUICK_SEND_RECIVE_MODE;
	}

	@Override
	protected void onToolbarItemClick(int id) {
		if (id == R.id.toolbar_item_download) {
			Set<Object> items = getSelectedDataSnapshot();
			if (!items.isEmpty())
				new QuickSendDownloadDlg(this, getLister(), items);
		} else {
			super.onToolbarItemClick(id);
		}
	}
}
