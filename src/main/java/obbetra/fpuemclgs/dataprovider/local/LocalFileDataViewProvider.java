package obbetra.fpuemclgs.dataprovider.local;

import android.view.View;

import java.io.File;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of a folder page: icon, name, and size | date (folders: date only). The base of the rows
 * of the other pages of files (archive, recycle bin, safebox, remote places), which change the
 * name, icon or detail a row shows.
 */
public class LocalFileDataViewProvider extends LegacyDataViewProviderBase {

	private FeLogicFileDataProvider<?> provider() {
		return (FeLogicFileDataProvider<?>) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return provider().getReadablePath();
	}

	@Override
	public String getTabName() {
		return new File(provider().getReadablePath()).getName();
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.FILE_DIR;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		holder.tv.setText(getRowName(file, position));
		holder.iv.setImageResource(getIcon(file));
		if (isSimpleList()) {
			holder.tv_file_info.setVisibility(View.GONE);
		} else {
			holder.tv_file_info.setVisibility(View.VISIBLE);
			String detail = getDetail(file, position);
			holder.tv_file_info.setText(file.getType() == 1 ? detail : FeUtil
					.getPrettyFileSize(file.length()) + " | " + detail);
		}
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		holder.tv.setText(getRowName(file, position));
		holder.iv.setImageResource(getIcon(file));
	}

	/**
	 * The text of the row at position: the file's name.
	 */
	protected String getRowName(FeLogicFile file, int position) {
		return file.getName();
	}

	/**
	 * The row's line under the name, after a file's size (a folder's alone): the date.
	 */
	protected String getDetail(FeLogicFile file, int position) {
		return FeUtil.getLastModifiedString(file.lastModified());
	}

	protected int getIcon(FeLogicFile file) {
		return file.getType() == 1 ? R.drawable.img_folder_icon : R.drawable.img_file_icon;
	}
}
