/*
 * Builds each received-file row's info line by putting the sender in front of the size and date
 * text from ItemListDataViewProviderBase.
 */
package obbetra.fpuemclgs.dataprovider.quicksend.receivefile;

import com.valvolio.quicksend.QkRemoteFile;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;

/**
 * Rows of the received files: the name, then the sender and size | date.
 */
public class QkReciveFileDataViewProvider extends ItemListDataViewProviderBase {

	public QkReciveFileDataViewProvider() {
		super(R.string.quick_send_received_files, R.drawable.img_qk_received,
				MenuListenerManager.MenuId.QUICKSEND_FILES_MENU);
	}

	@Override
	protected String getItemInfo(int position) {
		// The data source must be a QkReciveFileDataProvider. A null item gives an empty sender,
		// but the base info is still appended after " | ".
		QkRemoteFile item = ((QkReciveFileDataProvider) getDataSource()).getItem(position);
		return getLister().getString(R.string.quick_send_from, item == null ? "" : item.getPeer())
				+ " | " + super.getItemInfo(position);
	}
}
