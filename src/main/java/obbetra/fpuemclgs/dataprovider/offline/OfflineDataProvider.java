package obbetra.fpuemclgs.dataprovider.offline;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.GCloud;
import obbetra.fpuemclgs.dataprovider.GCloud.type.TypeDataProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.vo.VOCloudBackUpType;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The offline downloads (mode 86): links the server fetches into the user's GCloud (sent from
 * DownloaderActivity) and the other files of the GCloud "download" folder, each with its state.
 * Restoring downloads the finished ones into a folder the user picks; delete removes them from
 * the server.
 */
public class OfflineDataProvider extends TypeDataProvider {

	/**
	 * The keys of the offline-download requests and replies.
	 */
	public enum FE_OFFLINE_JSON_KEY {
		Status, Token, Id, Name, Url, Size, List, State
	}

	/** The State of a download the server has finished. */
	public static final String STATE_DONE = "done";

	public OfflineDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp);
	}

	@Override
	public String getFolder() {
		return GCloud.folderDownload;
	}

	@Override
	protected List<VOCloudBackUpType> loadItems(String url) {
		return super.loadItems(getFolder());
	}

	@Override
	public int getHandleMode() {
		return Mode.OFFLINE_DOWNLOAD_MODE;
	}

	/**
	 * Downloads the chosen downloads the server has finished into dir; the others are left out.
	 */
	@Override
	public void restoreFile(String dir) {
		Set<Object> done = new LinkedHashSet<Object>();
		for (Object item : takeRestoreItems()) {
			if (STATE_DONE.equals(((VOCloudBackUpType) item).getState()))
				done.add(item);
		}
		if (done.isEmpty()) {
			FeUtil.showToast(getLister(), R.string.offline_not_finished);
			return;
		}
		GCloud.restoreFile(done, dir, getLister());
		deselectAll();
		getLister().refresh();
	}
}
