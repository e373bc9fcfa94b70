package obbetra.fpuemclgs.dataprovider.base;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of an ItemListDataProviderBase page: the item's icon, its name, and size | date. The tab
 * and the path show the page's title. Other pages of named rows (the network places, the
 * Bluetooth devices) use it with their own icon and line under the name.
 */
public abstract class ItemListDataViewProviderBase extends LegacyDataViewProviderBase {

	private final int mTitleRes;
	private final int mIconRes;
	private final int mMenuBarId;

	protected ItemListDataViewProviderBase(int titleRes, int iconRes, int menuBarId) {
		mTitleRes = titleRes;
		mIconRes = iconRes;
		mMenuBarId = menuBarId;
	}

	protected ItemListDataProviderBase<?> provider() {
		return (ItemListDataProviderBase<?>) getDataSource();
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
		return mMenuBarId;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		holder.tv.setText(getDataSource().getName(position));
		if (isSimpleList()) {
			holder.tv_file_info.setVisibility(View.GONE);
		} else {
			holder.tv_file_info.setVisibility(View.VISIBLE);
			holder.tv_file_info.setText(getItemInfo(position));
		}
		showIcon(holder.iv, position);
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		holder.tv.setText(getDataSource().getName(position));
		showIcon(holder.iv, position);
	}

	/**
	 * The line under the name: size | date.
	 */
	protected String getItemInfo(int position) {
		return FeUtil.getPrettyFileSize(provider().getSize(position)) + " | "
				+ FeUtil.getLastModifiedString(provider().getTime(position));
	}

	/**
	 * The row's own icon, or null for the page's icon.
	 */
	protected Drawable getItemIcon(int position) {
		return null;
	}

	/**
	 * The row's icon resource where getItemIcon gives none: the page's icon.
	 */
	protected int getItemIconRes(int position) {
		return mIconRes;
	}

	private void showIcon(ImageView iv, int position) {
		Drawable icon = getItemIcon(position);
		if (icon != null)
			iv.setImageDrawable(icon);
		else
			iv.setImageResource(getItemIconRes(position));
	}
}
