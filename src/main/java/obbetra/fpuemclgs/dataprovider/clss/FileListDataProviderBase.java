package obbetra.fpuemclgs.dataprovider.clss;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.SDCardScanner;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.FakeDirLogicFile;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.base.PasteboardDataProvider;
import obbetra.fpuemclgs.pagertab.client.search.DefaultSearchClient;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.toolbar.FileOperateToolbarClient;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * A page listing files gathered from the whole storage (a category, or search results). A subclass
 * names where its files come from; the base lists, sorts, selects and opens them, and gives them to
 * the file toolbar.
 */
public abstract class FileListDataProviderBase extends LegacyDataProviderBase implements
		FeLogicFileDataProvider<Object>, PasteboardDataProvider {

	protected List<FeLogicFile> files = new ArrayList<FeLogicFile>();

	public FileListDataProviderBase(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
		setSearchClient(new DefaultSearchClient(getLister(), this));
		setToolbarClient(new FileOperateToolbarClient(this, false));
	}

	/**
	 * The files of the page for url, or null when they can't be listed.
	 */
	protected abstract List<FeLogicFile> listFiles(String url);

	/**
	 * Called with the count of a new listing, e.g. to store it for the category root.
	 */
	protected void onListed(int count) {
	}

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode) {
		List<FeLogicFile> list = listFiles(url);
		if (list == null) {
			files = new ArrayList<FeLogicFile>();
			return -1;
		}
		files = new ArrayList<FeLogicFile>(list);
		onListed(files.size());
		return files.size();
	}

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode, boolean callFromPullToRefresh) {
		// Pull-to-refresh rebuilds the scanner index first, so new files appear.
		if (callFromPullToRefresh)
			SDCardScanner.refreshIndex();
		return gotoDir(url, mode);
	}

	@Override
	public void sortResultIfNeeded() {
		if (getOrderMode() == 1)
			Collections.sort(files, new ReverseComparator(getFeLogicFileComparator()));
		else
			Collections.sort(files, getFeLogicFileComparator());
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return true;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (FeLogicFile f : files)
			names.add(f.getName());
		return names;
	}

	@Override
	public String getName(int pos) {
		return pos >= 0 && pos < files.size() ? files.get(pos).getName() : "";
	}

	/**
	 * A folder opens in the folder page; a file is returned in picker mode, else opened.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		FeLogicFile file = files.get(pos);
		if (file.getType() == 1) {
			mPageData.gotoDirGeneric(file.getPath(), Mode.LOCAL_DIR_MODE);
		} else if (getLister().isFilePickerMode()) {
			getLister().sendContentBack(new File(file.getPath()));
			getLister().finish();
		} else {
			FileOperator.perform_file_operation(file, getLister());
		}
	}

	public List<FeLogicFile> getFiles() {
		return files;
	}

	@Override
	public String getPath(int pos) {
		return pos >= 0 && pos < files.size() ? files.get(pos).getPath() : "";
	}

	@Override
	public String getReadablePath() {
		return getViewProvider().getReadablePath();
	}

	@Override
	public Set<Object> getSelectedDataSnapshot() {
		Set<Object> items = new HashSet<Object>();
		for (Integer pos : getMulResult()) {
			if (pos < files.size())
				items.add(files.get(pos));
		}
		return items;
	}

	@Override
	public Object getSinglePasteDataCopy(int pos) {
		return getWritableLogicFile(pos);
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		for (FeLogicFile f : files) {
			if (f.getPath().equals(path))
				return f;
		}
		return null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(int pos) {
		return pos >= 0 && pos < files.size() ? files.get(pos) : null;
	}

	@Override
	public FeLogicFile getWritableLogicFile(Object item) {
		return (FeLogicFile) item;
	}

	@Override
	public FeLogicFile getCurrentPathLogicFile() {
		return new FakeDirLogicFile(files, getViewProvider().getTabName());
	}
}
