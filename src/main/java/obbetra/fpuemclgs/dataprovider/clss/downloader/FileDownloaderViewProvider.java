/*
 * Draws the download list from FileDownloaderProvider: each row gets its DownloadMain and its
 * state from the provider, and the state picks both the icon and the state word. List rows add a
 * line with the progress or, for a finished download, the size and date. Grid rows add the percent
 * to the name of an unfinished download.
 */
package obbetra.fpuemclgs.dataprovider.clss.downloader;

import android.view.View;

import com.valvolio.downloader.DownloadMain;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of the download list: a state icon, the file name, and the progress (percent, done / total)
 * with the state; finished rows show size and date.
 */
public class FileDownloaderViewProvider extends LegacyDataViewProviderBase {

	/**
	 * Indexed by state, so the order must match STATE_DOWNLOADING (0) through STATE_FINISHED (4);
	 * any other order shows the wrong word.
	 */
	private static final int[] STATE_TEXTS = { R.string.download_state_downloading,
			R.string.download_state_waiting, R.string.download_state_paused,
			R.string.download_state_failed, R.string.download_state_finished };

	/**
	 * Same order as STATE_TEXTS, and a new state needs an entry in both arrays or the lookup goes
	 * out of bounds.
	 */
	private static final int[] STATE_ICONS = { R.drawable.img_download_running,
			R.drawable.img_download_waiting, R.drawable.img_download_paused,
			R.drawable.img_download_failed, R.drawable.img_download_finished };

	private FileDownloaderProvider provider() {
		return (FileDownloaderProvider) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return getTabName();
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.download_manager);
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.DOWNLOADFILE;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		DownloadMain m = provider().getRow(position);
		if (m == null)
			return;
		int state = provider().getState(position);
		holder.tv.setText(m.getFileName());
		holder.iv.setImageResource(STATE_ICONS[state]);
		holder.tv_file_info.setVisibility(View.VISIBLE);
		holder.tv_file_info.setText(getInfo(m, state));
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		DownloadMain m = provider().getRow(position);
		if (m == null)
			return;
		int state = provider().getState(position);
		holder.tv.setText(state == FileDownloaderProvider.STATE_FINISHED ? m.getFileName() : m
				.getFileName() + " " + getPercent(m) + "%");
		holder.iv.setImageResource(STATE_ICONS[state]);
	}

	/**
	 * "45% | 1.2 MB / 2.6 MB | Paused", or "2.6 MB | date | Finished".
	 */
	private String getInfo(DownloadMain m, int state) {
		String stateText = getLister().getString(STATE_TEXTS[state]);
		if (state == FileDownloaderProvider.STATE_FINISHED)
			return FeUtil.getPrettyFileSize(m.getTotalSize()) + " | "
					+ FeUtil.getLastModifiedString(m.getDownloadedTime()) + " | " + stateText;
		// With no known total (0 or less) only the bytes done are shown, e.g. "1.2 MB | Paused".
		if (m.getTotalSize() <= 0)
			return FeUtil.getPrettyFileSize(m.getFinishSize()) + " | " + stateText;
		return getPercent(m) + "% | " + FeUtil.getPrettyFileSize(m.getFinishSize()) + " / "
				+ FeUtil.getPrettyFileSize(m.getTotalSize()) + " | " + stateText;
	}

	private static int getPercent(DownloadMain m) {
		// With no known total there is no percent, which also avoids dividing by zero.
		if (m.getTotalSize() <= 0)
			return 0;
		// Multiplies before dividing so the integer result keeps its precision: 1,200,000 of
		// 2,600,000 bytes gives 120,000,000 / 2,600,000 = 46. If the bytes done exceed the total,
		// the result is capped at 100.
		return (int) Math.min(100, m.getFinishSize() * 100 / m.getTotalSize());
	}
}
