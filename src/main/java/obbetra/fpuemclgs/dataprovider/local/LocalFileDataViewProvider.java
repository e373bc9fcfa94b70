package obbetra.fpuemclgs.dataprovider.local;

import android.view.View;

import java.io.File;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of a folder page: icon, name, and size | date (folders: date only).
 */
public class LocalFileDataViewProvider extends LegacyDataViewProviderBase {

	private LocalNormalFileDataProvider provider() {
		return (LocalNormalFileDataProvider) getDataSource();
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
		return 456;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		holder.tv.setText(file.getName());
		holder.iv.setImageResource(icon(file));
		if (isSimpleList()) {
			holder.tv_file_info.setVisibility(View.GONE);
		} else {
			holder.tv_file_info.setVisibility(View.VISIBLE);
			String date = FeUtil.getLastModifiedString(file.lastModified());
			holder.tv_file_info.setText(file.getType() == 1 ? date : FeUtil
					.getPrettyFileSize(file.length()) + " | " + date);
		}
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
