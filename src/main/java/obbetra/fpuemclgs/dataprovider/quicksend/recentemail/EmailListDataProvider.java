package obbetra.fpuemclgs.dataprovider.quicksend.recentemail;

import android.view.View;
import android.widget.AdapterView;

import com.valvolio.quicksend.QuickSend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataProviderBase;
import obbetra.fpuemclgs.dataprovider.quicksend.QkHandleSendPageData;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The addresses the user has sent files to (mode 56), newest first, taken from the sent box.
 * Opened from the send page: a tap adds the address to the page's recipients and goes back.
 */
public class EmailListDataProvider extends ItemListDataProviderBase<String> {

	/** The time the user last sent to each address. */
	private final Map<String, Long> mLastSent = new LinkedHashMap<String, Long>();

	public EmailListDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp, 0);
		setSortMode(R.string.sort_by_last_modify);
		setOrderMode(1);
	}

	@Override
	protected List<String> loadItems(String url) {
		JSONObject reply = QuickSend.getBox(getLister(), QuickSend.BOX_SENT);
		if (reply == null) {
			FeUtil.showToast(getLister(), R.string.quick_send_list_fail);
			return null;
		}
		if (reply.optInt("Status") == QuickSend.STATUS_TOKEN) {
			FeDialog.showQkLoginDialog(getLister());
			return null;
		}
		mLastSent.clear();
		JSONArray files = reply.optJSONArray("Files");
		for (int i = 0; files != null && i < files.length(); i++) {
			JSONObject f = files.optJSONObject(i);
			for (String address : f.optString("Dest").split("[;,]")) {
				address = address.trim();
				if (address.length() == 0)
					continue;
				Long last = mLastSent.get(address);
				if (last == null || last < f.optLong("Time"))
					mLastSent.put(address, f.optLong("Time"));
			}
		}
		return new ArrayList<String>(mLastSent.keySet());
	}

	@Override
	public String getItemName(String item) {
		return item;
	}

	@Override
	public long getItemSize(String item) {
		return 0;
	}

	@Override
	public long getItemTime(String item) {
		Long time = mLastSent.get(item);
		return time == null ? 0 : time;
	}

	@Override
	public int getHandleMode() {
		return Mode.QUICK_SEND_EMAIL_LIST_MODE;
	}

	@Override
	protected void onToolbarItemClick(int id) {
	}

	/**
	 * Adds the address to the send page's recipients and returns to it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		String address = getItem(pos);
		if (address == null || !QkHandleSendPageData.isOpen())
			return;
		QkHandleSendPageData.setEmailText(address + ";");
		getLister().getCurrentFragment().popPageData();
	}
}
