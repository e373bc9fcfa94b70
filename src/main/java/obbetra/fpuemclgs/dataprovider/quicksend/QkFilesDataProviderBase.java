/*
 * Lists one quick-send box from the server as QkRemoteFile rows, and those same objects serve as
 * the logic files that delete and copy work on. loadItems fetches the box, turns each entry of its
 * "Files" array into a file tagged with the subclass's peer key, and the base class keeps the
 * result in mItems. Path lookups walk mItems. The delete toolbar item starts the shared delete
 * flow, which ends by calling removeFromLocalData.
 */
package obbetra.fpuemclgs.dataprovider.quicksend;

import com.valvolio.quicksend.QkRemoteFile;
import com.valvolio.quicksend.QuickSend;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.base.FakeDirLogicFile;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * A quick-send box (sent or received) as the server lists it. Delete goes through the delete
 * task, which asks QuickSend to delete on the server and then removeFromLocalData.
 */
public abstract class QkFilesDataProviderBase extends ItemListDataProviderBase<QkRemoteFile>
		implements FeLogicFileDataProvider<Object> {

	/**
	 * Name of the box passed to QuickSend.getBox; fixed for the life of the provider by the
	 * subclass constructor.
	 */
	private final String mBox;
	/**
	 * Key of the peer field handed to every QkRemoteFile built from the reply; the subclass picks
	 * it.
	 */
	private final String mPeerKey;

	protected QkFilesDataProviderBase(LegacyPageData<?> pageData, DataViewProvider vp,
			int menuId, String box, String peerKey) {
		super(pageData, vp, menuId);
		mBox = box;
		mPeerKey = peerKey;
	}

	@Override
	protected List<QkRemoteFile> loadItems(String url) {
		JSONObject reply = QuickSend.getBox(getLister(), mBox);
		// Every failure returns null after its own feedback: a toast when no reply arrives, the
		// login dialog on a token status, and a toast on any other non-OK status.
		if (reply == null) {
			FeUtil.showToast(getLister(), R.string.quick_send_list_fail);
			return null;
		}
		// The token check comes before the generic status check; otherwise an expired login would
		// get only the failure toast.
		if (reply.optInt("Status") == QuickSend.STATUS_TOKEN) {
			FeDialog.showQkLoginDialog(getLister());
			return null;
		}
		if (reply.optInt("Status") != QuickSend.STATUS_OK) {
			FeUtil.showToast(getLister(), R.string.quick_send_list_fail);
			return null;
		}
		List<QkRemoteFile> items = new ArrayList<QkRemoteFile>();
		JSONArray files = reply.optJSONArray("Files");
		// A reply with no "Files" array gives an empty list rather than a failure, and a null
		// entry in the array is still handed to QkRemoteFile.
		for (int i = 0; files != null && i < files.length(); i++)
			items.add(new QkRemoteFile(files.optJSONObject(i), mPeerKey, this));
		return items;
	}

	@Override
	public String getItemName(QkRemoteFile item) {
		return item.getName();
	}

	@Override
	public long getItemSize(QkRemoteFile item) {
		return item.getSize();
	}

	@Override
	public long getItemTime(QkRemoteFile item) {
		return item.lastModified();
	}

	@Override
	protected void onToolbarItemClick(int id) {
		// Only delete is handled here; subclasses check their own ids first and pass the rest
		// down.
		if (id == R.id.toolbar_item_delete)
			FileOperator.deleteProcessFirstStep(this);
	}

	/**
	 * Called by the delete task once the server deleted the files.
	 */
	public void removeFromLocalData(Set<?> items) {
		removeItems(items);
	}

	@Override
	public String getPath(int pos) {
		QkRemoteFile item = getItem(pos);
		// A position with no item gives "" instead of null.
		return item == null ? "" : item.getPath();
	}

	@Override
	public String getReadablePath() {
		return getViewProvider().getReadablePath();
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		// Linear search by exact path. The first match wins, and null means no item has that path.
		for (QkRemoteFile item : mItems) {
			if (item.getPath().equals(path))
				return item;
		}
		return null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(int pos) {
		return getItem(pos);
	}

	@Override
	public FeLogicFile getWritableLogicFile(Object item) {
		// Assumes the item is one of this list's QkRemoteFile rows; anything else throws
		// ClassCastException.
		return (FeLogicFile) item;
	}

	@Override
	public FeLogicFile getCurrentPathLogicFile() {
		// A new list is built from mItems, so the fake folder keeps its contents when items are
		// later removed or reloaded.
		return new FakeDirLogicFile(new ArrayList<FeLogicFile>(mItems), getViewProvider()
				.getTabName());
	}
}
