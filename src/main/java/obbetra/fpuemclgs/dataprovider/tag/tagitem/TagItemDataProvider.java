package obbetra.fpuemclgs.dataprovider.tag.tagitem;

import com.valvolio.tag.TagManager;
import com.valvolio.tag.VOTag;
import com.valvolio.tag.VOTagFiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataProviderBase;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The files of one tag (mode 79, the tag id as url). Files that no longer exist are dropped from
 * the tag when it is read. The file toolbar works on them, and its "remove from tag" takes them
 * off this tag.
 */
public class TagItemDataProvider extends FileListDataProviderBase {

	private Map<String, VOTagFiles> mTagFiles = new HashMap<String, VOTagFiles>();
	private String mTagName;

	public TagItemDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp);
	}

	@Override
	protected List<FeLogicFile> listFiles(String url) {
		int tagId;
		try {
			tagId = Integer.parseInt(url);
		} catch (NumberFormatException e) {
			return null;
		}
		mTagName = null;
		for (VOTag tag : TagManager.getAllTags()) {
			if (tag.getId() == tagId)
				mTagName = tag.getName();
		}
		Map<String, VOTagFiles> tagFiles = new HashMap<String, VOTagFiles>();
		List<FeLogicFile> list = new ArrayList<FeLogicFile>();
		for (VOTagFiles vo : TagManager.getTagFilesByTagId(tagId)) {
			FeLogicFile file = LocalNormalFileDataProvider.getLocalFeLogicFileInstance(vo.getPath());
			tagFiles.put(file.getPath(), vo);
			list.add(file);
		}
		mTagFiles = tagFiles;
		return list;
	}

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode, boolean callFromPullToRefresh) {
		return gotoDir(url, mode);
	}

	/**
	 * The tag name, or null when the tag does not exist.
	 */
	public String getTagName() {
		return mTagName;
	}

	/**
	 * The tag rows of the selected files.
	 */
	public ArrayList<VOTagFiles> getSelectedVOTagFiles() {
		ArrayList<VOTagFiles> out = new ArrayList<VOTagFiles>();
		for (Integer pos : getMulResult()) {
			FeLogicFile file = getWritableLogicFile(pos.intValue());
			VOTagFiles vo = file == null ? null : mTagFiles.get(file.getPath());
			if (vo != null)
				out.add(vo);
		}
		return out;
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.TAGITEM;
	}
}
