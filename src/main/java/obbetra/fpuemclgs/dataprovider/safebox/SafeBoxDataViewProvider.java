/*
 * Supplies the rows of the safebox list pages on top of the local-file rows: the tab name and each
 * row's name come from the safebox data provider, the toolbar is the safebox menu, and the icon is
 * picked from the file's type and extension.
 */
package obbetra.fpuemclgs.dataprovider.safebox;

import java.util.Locale;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.local.LocalFileDataViewProvider;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * Rows of the safebox pages: icon by kind, real name, and size | date (folders: date only). The
 * base of the box pages' view providers.
 */
public class SafeBoxDataViewProvider extends LocalFileDataViewProvider {

	private SafeBoxDataProvider provider() {
		return (SafeBoxDataProvider) getDataSource();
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
	protected String getRowName(FeLogicFile file, int position) {
		// The name is looked up by position in the provider, not taken from file, so position must
		// index the provider's current list.
		return provider().getDisplayName(position);
	}

	@Override
	protected int getIcon(FeLogicFile file) {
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
