package obbetra.fpuemclgs.dataprovider.tag.tagitem;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataViewProviderBase;

/**
 * Rows of a tag's files; the tab shows the tag name.
 */
public class TagItemDataViewProvider extends FileListDataViewProviderBase {

	public TagItemDataViewProvider() {
		super(R.string.tag_list, R.drawable.img_file_icon);
	}

	@Override
	public String getTabName() {
		String name = ((TagItemDataProvider) getDataSource()).getTagName();
		return name != null ? name : super.getTabName();
	}

	@Override
	protected int getIconRes(int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		return file != null && file.getType() == 1 ? R.drawable.img_folder_icon : super
				.getIconRes(position);
	}
}
