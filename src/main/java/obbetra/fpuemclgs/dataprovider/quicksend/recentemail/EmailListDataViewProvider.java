package obbetra.fpuemclgs.dataprovider.quicksend.recentemail;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of the recent addresses: the address and when the user last sent to it.
 */
public class EmailListDataViewProvider extends ItemListDataViewProviderBase {

	public EmailListDataViewProvider() {
		super(R.string.quick_send_recent, R.drawable.img_qk_address,
				MenuListenerManager.MenuId.QUICKSEND_EMAIL_LIST);
	}

	@Override
	protected String getItemInfo(int position) {
		return FeUtil.getLastModifiedString(provider().getTime(position));
	}
}
