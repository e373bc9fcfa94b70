package obbetra.fpuemclgs.dataprovider.quicksend.sentfile;

import com.valvolio.quicksend.QuickSend;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.quicksend.QkFilesDataProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The files the user has sent by quick send (mode 54), with their recipients; delete withdraws
 * them.
 */
public class QkSendFilesDataProvider extends QkFilesDataProviderBase {

	public QkSendFilesDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp, R.menu.toolbar_qk_sent, QuickSend.BOX_SENT, "Dest");
	}

	@Override
	public int getHandleMode() {
		return Mode.QUICK_SEND_SENT_MODE;
	}
}
