/*
 * Builds each sent-file row's info line by putting the recipients in front of the size and date
 * text from ItemListDataViewProviderBase.
 */
package obbetra.fpuemclgs.dataprovider.quicksend.sentfile;

import com.valvolio.quicksend.QkRemoteFile;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;

/**
 * Rows of the sent files: the name, then the recipients and size | date.
 */
public class QkSendFilesDataViewProvider extends ItemListDataViewProviderBase {

	public QkSendFilesDataViewProvider() {
		super(R.string.quick_send_sent_files, R.drawable.img_qk_sent,
				MenuListenerManager.MenuId.QUICKSEND_FILES_MENU);
	}

	@Override
	protected String getItemInfo(int position) {
		// The data source must be a QkSendFilesDataProvider. A null item gives an empty recipient,
		// and the base info still follows " | ".
		QkRemoteFile item = ((QkSendFilesDataProvider) getDataSource()).getItem(position);
		return getLister().getString(R.string.quick_send_to, item == null ? "" : item.getPeer())
				+ " | " + super.getItemInfo(position);
	}
}
