/*
 * Draws each row of a FileListDataProviderBase page by looking up the row's FeLogicFile by
 * position and showing its name, an icon and, unless the list is simple, a size and date line. A
 * subclass passes the title and default icon resources. Pages with thumbnails override showIcon
 * and getThumb; here getThumb gives none.
 */
package obbetra.fpuemclgs.dataprovider.clss;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.base.ThumbDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of a FileListDataProviderBase page: the kind's icon (or a thumbnail), the name, and
 * size | date (folders: date only). The tab and path show the page's title.
 */
public abstract class FileListDataViewProviderBase extends ThumbDataViewProviderBase {

	private final int mTitleRes;
	private final int mIconRes;

	protected FileListDataViewProviderBase(int titleRes, int iconRes) {
		mTitleRes = titleRes;
		mIconRes = iconRes;
	}

	/**
	 * Casts the paired data source, so this provider works only when attached to a
	 * FileListDataProviderBase; any other source throws ClassCastException.
	 */
	protected FileListDataProviderBase provider() {
		return (FileListDataProviderBase) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return getTabName();
	}

	@Override
	public String getTabName() {
		return getLister().getString(mTitleRes);
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.CLASS_MODE;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		// A position past the end of the list gives null, and the recycled row is then left as it
		// was.
		if (file == null)
			return;
		holder.tv.setText(file.getName());
		if (isSimpleList()) {
			holder.tv_file_info.setVisibility(View.GONE);
		} else {
			holder.tv_file_info.setVisibility(View.VISIBLE);
			String date = FeUtil.getLastModifiedString(file.lastModified());
			// Type 1 is a folder, which shows the date only; a file shows e.g. "1.2 MB | "
			// followed by the date.
			holder.tv_file_info.setText(file.getType() == 1 ? date : FeUtil
					.getPrettyFileSize(file.length()) + " | " + date);
		}
		showIcon(holder.iv, position);
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		if (file == null)
			return;
		holder.tv.setText(file.getName());
		showIcon(holder.iv, position);
	}

	/**
	 * Shows the row's icon; pages with thumbnails show them through processThumbnails.
	 */
	protected void showIcon(ImageView iv, int position) {
		iv.setImageResource(getIconRes(position));
	}

	/**
	 * Every row gets the same icon unless a subclass picks one by position.
	 */
	protected int getIconRes(int position) {
		return mIconRes;
	}

	@Override
	public Drawable getThumb(String path) {
		return null;
	}
}
