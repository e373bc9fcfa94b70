package obbetra.fpuemclgs.dataprovider.fav;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataViewProviderBase;

/**
 * Rows of the favourites page: folder or file icon, name, and size | date.
 */
public class FavDataViewProvider extends FileListDataViewProviderBase {

	public FavDataViewProvider() {
		super(R.string.favorites, R.drawable.img_file_icon);
	}

	@Override
	protected int getIconRes(int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		return file != null && file.getType() == 1 ? R.drawable.img_folder_icon : super
				.getIconRes(position);
	}
}
