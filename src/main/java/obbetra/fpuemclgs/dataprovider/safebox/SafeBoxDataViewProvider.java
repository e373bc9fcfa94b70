package obbetra.fpuemclgs.dataprovider.safebox;

import android.view.View;

import java.util.Locale;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * Rows of the safebox pages: icon by kind, real name, and size | date (folders: date only). The
 * base of the box pages' view providers.
 */
public class SafeBoxDataViewProvider extends LegacyDataViewProviderBase {

	private SafeBoxDataProvider provider() {
		return (SafeBoxDataProvider) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return provider().getReadablePath();
	}

	@Override
	public String getTabName() {
		return provider().getTabName();
	}

	@Override
	public int getMenuBarId() {
		return R.menu.toolbar_safebox;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		holder.tv.setText(provider().getDisplayName(position));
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
		holder.tv.setText(provider().getDisplayName(position));
		holder.iv.setImageResource(icon(file));
	}

	private static int icon(FeLogicFile file) {
		if (file.getType() == 1)
			return R.drawable.img_folder_icon;
		String ext = FileOperator.getExtendFileName(file).toLowerCase(Locale.US);
		if (FileOperator.isImageFile(file.getName()))
			return R.drawable.img_class_gallery_icon;
		if (FileOperator.getContentType(ext).startsWith("audio/"))
			return R.drawable.img_class_music_icon;
		if (FileOperator.getContentType(ext).startsWith("video/"))
			return R.drawable.img_class_video_icon;
		return R.drawable.img_file_icon;
	}
}
