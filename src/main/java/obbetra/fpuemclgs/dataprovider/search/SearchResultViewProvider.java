package obbetra.fpuemclgs.dataprovider.search;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataViewProviderBase;

/**
 * Rows of the search results page: folder or file icon, name, size | date. The tab shows the
 * keyword; the path bar shows the keyword and the folder searched.
 */
public class SearchResultViewProvider extends FileListDataViewProviderBase {

	public SearchResultViewProvider() {
		super(R.string.search_result, R.drawable.img_file_icon);
	}

	private SearchResultDataProvider search() {
		return (SearchResultDataProvider) getDataSource();
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.search_result_for, search().getKeyword());
	}

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.search_result_in, search().getKeyword(),
				search().getBase());
	}

	@Override
	protected int getIconRes(int position) {
		FeLogicFile file = provider().getWritableLogicFile(position);
		return file != null && file.getType() == 1 ? R.drawable.img_folder_icon
				: R.drawable.img_file_icon;
	}
}
