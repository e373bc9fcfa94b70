package obbetra.fpuemclgs.dataprovider.recyclebin;

import android.view.View;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of the recycle bin: icon, name, and the folder it was deleted from | when (with the size
 * for a file).
 */
public class RecycleBinViewProvider extends LegacyDataViewProviderBase {

	private RecycleBinDataProvider provider() {
		return (RecycleBinDataProvider) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return provider().getReadablePath();
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.recycle_bin);
	}

	@Override
	public int getMenuBarId() {
		return R.menu.toolbar_recycle_bin;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		holder.tv.setText(file.getName());
		holder.iv.setImageResource(icon(file));
		if (isSimpleList()) {
			holder.tv_file_info.setVisibility(View.GONE);
			return;
		}
		String info = provider().getOriginalFolder(position) + " | "
				+ FeUtil.getLastModifiedString(file.lastModified());
		if (file.getType() != 1)
			info = FeUtil.getPrettyFileSize(file.length()) + " | " + info;
		holder.tv_file_info.setVisibility(View.VISIBLE);
		holder.tv_file_info.setText(info);
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		holder.tv.setText(file.getName());
		holder.iv.setImageResource(icon(file));
	}

	private static int icon(FeLogicFile file) {
		return file.getType() == 1 ? R.drawable.img_folder_icon : R.drawable.img_file_icon;
	}
}
