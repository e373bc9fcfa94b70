package obbetra.fpuemclgs.dataprovider.GCloud.type;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.GCloud;
import obbetra.fpuemclgs.dataprovider.GCloud.GCloudNetWork;
import obbetra.fpuemclgs.dataprovider.GCloud.vo.VOCloudBackUpType;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataProviderBase;
import obbetra.fpuemclgs.dialog.FileDialog;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The backups of one GCloud folder (mode 84; the url is the folder: pic, video, audio, doc, zip,
 * or "other" for files from the folder pages), as the server lists them. The toolbar restores
 * the selected backups into a folder the user picks (FileDialog calls restoreFile) or deletes
 * them on the server.
 */
public class TypeDataProvider extends ItemListDataProviderBase<VOCloudBackUpType> {

	/** The backups a restore or a delete is working on. */
	private Set<Object> mPending;

	public TypeDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		this(pageData, vp, R.menu.toolbar_gcloud_type);
	}

	protected TypeDataProvider(LegacyPageData<?> pageData, DataViewProvider vp, int menuId) {
		super(pageData, vp, menuId);
	}

	/**
	 * The list entry as a backup of this page's kind.
	 */
	protected VOCloudBackUpType createItem(JSONObject json) {
		return new VOCloudBackUpType(json);
	}

	/**
	 * The GCloud folder of the page.
	 */
	public String getFolder() {
		return mUrl == null ? "" : mUrl;
	}

	@Override
	protected List<VOCloudBackUpType> loadItems(String folder) {
		String token = GCloud.getToken();
		if (TextUtils.isEmpty(token))
			return null;
		try {
			JSONObject result = GCloudNetWork.getList(token, folder == null ? "" : folder);
			if (result == null) {
				FeUtil.showToast(getLister(), R.string.gcloud_list_fail);
				return null;
			}
			List<VOCloudBackUpType> items = new ArrayList<VOCloudBackUpType>();
			JSONArray list = result.optJSONArray("List");
			for (int i = 0; list != null && i < list.length(); i++)
				items.add(createItem(list.getJSONObject(i)));
			return items;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getItemName(VOCloudBackUpType item) {
		return item.getName();
	}

	@Override
	public long getItemSize(VOCloudBackUpType item) {
		return item.getSize();
	}

	@Override
	public long getItemTime(VOCloudBackUpType item) {
		return item.getTime();
	}

	@Override
	public int getHandleMode() {
		return Mode.CLOUDBACKUPType;
	}

	@Override
	protected void onToolbarItemClick(int id) {
		if (id == R.id.toolbar_item_restore) {
			mPending = getSelectedDataSnapshot();
			if (mPending.isEmpty())
				return;
			Intent intent = new Intent(getLister(), FileDialog.class);
			intent.putExtra(FileDialog.START_PATH, FeUtil.getStartDir());
			intent.putExtra(FileDialog.selectFilePathMode, FileDialog.selectCloudRestoreDir);
			getLister().startActivity(intent);
		} else if (id == R.id.toolbar_item_delete) {
			confirmDelete();
		}
	}

	/**
	 * Downloads the backups chosen for the restore into dir.
	 */
	public void restoreFile(String dir) {
		Set<Object> items = takeRestoreItems();
		if (items.isEmpty())
			return;
		GCloud.restoreFile(items, dir, getLister());
		deselectAll();
		getLister().refresh();
	}

	/**
	 * The backups chosen for the restore (the selection when none were noted).
	 */
	protected Set<Object> takeRestoreItems() {
		Set<Object> items = mPending != null ? mPending : getSelectedDataSnapshot();
		mPending = null;
		return items;
	}

	/**
	 * Asks, then deletes the selected backups on the server on a worker thread.
	 */
	private void confirmDelete() {
		final Set<Object> items = getSelectedDataSnapshot();
		if (items.isEmpty())
			return;
		new AlertDialog.Builder(getLister()).setTitle(R.string.delete)
				.setMessage(R.string.gcloud_delete_confirm)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete(items);
					}
				}).show();
	}

	private void delete(Set<Object> items) {
		final String token = GCloud.getToken();
		if (TextUtils.isEmpty(token))
			return;
		mPending = new HashSet<Object>(items);
		final ArrayList<String> ids = new ArrayList<String>();
		for (Object item : items)
			ids.add(((VOCloudBackUpType) item).getId());
		final String folder = getFolder();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GCloudNetWork.delete(token, ids, folder, TypeDataProvider.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Called by GCloudNetWork once the server deleted the backups: they leave the list.
	 */
	public void deleteCurrentData() {
		removeItems(mPending);
		mPending = null;
		refreshOnUiThread();
	}
}
