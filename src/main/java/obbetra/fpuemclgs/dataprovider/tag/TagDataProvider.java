/*
 * Lists every tag from TagManager with the number of files under it, and sorts the tags by the
 * page's sort and order modes. Tapping a row opens that tag's file page by its id. Selection is by
 * row position: TagToolbarClient turns the selected positions into tags before clearing the
 * selection, then opens TagManager's edit or delete dialog.
 */
package obbetra.fpuemclgs.dataprovider.tag;

import android.view.View;
import android.widget.AdapterView;

import com.valvolio.tag.TagManager;
import com.valvolio.tag.VOTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.toolbar.AbstractLegacyToolbarClient;

/**
 * The tag list page (mode 78): one row per tag with its colour and file count. A row opens the
 * files of its tag (mode 79, the tag id as url); selected tags can be edited or deleted.
 */
public class TagDataProvider extends LegacyDataProviderBase {

	private List<VOTag> mTags = new ArrayList<VOTag>();
	/**
	 * File counts are keyed by tag id and rebuilt with the tag list on each gotoDir.
	 */
	private Map<Integer, Integer> mCounts = new HashMap<Integer, Integer>();

	public TagDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
		setToolbarClient(new TagToolbarClient(this));
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		List<VOTag> tags = TagManager.getAllTags();
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (VOTag tag : tags)
			counts.put(tag.getId(), TagManager.getTagFilesByTagId(tag.getId()).size());
		// Both fields are assigned only after the counts are complete, so they describe the same
		// tags.
		mTags = tags;
		mCounts = counts;
		return mTags.size();
	}

	/**
	 * By name, by file count (size) or by creation time (last modified).
	 */
	@Override
	public void sortResultIfNeeded() {
		final int smode = getSortMode();
		final boolean reverse = getOrderMode() == 1;
		Collections.sort(mTags, new Comparator<VOTag>() {
			@Override
			public int compare(VOTag a, VOTag b) {
				int res = 0;
				// Example: when sorting by size, tags with 3 and 7 files give a negative result
				// and the 3-file tag comes first; any other sort mode compares names only.
				if (smode == R.string.sort_by_size)
					res = getCount(a).compareTo(getCount(b));
				else if (smode == R.string.sort_by_last_modify)
					res = a.getCreteTime().compareTo(b.getCreteTime());
				if (res == 0)
					res = a.getName().compareToIgnoreCase(b.getName());
				// Reversal flips the whole result, including the name tie-break.
				return reverse ? -res : res;
			}
		});
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.TAG;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (VOTag tag : mTags)
			names.add(tag.getName());
		return names;
	}

	@Override
	public String getName(int pos) {
		VOTag tag = getTag(pos);
		return tag == null ? "" : tag.getName();
	}

	public VOTag getTag(int pos) {
		// Out-of-range positions give null, which getName, getSelectedTags and onItemClick each
		// check.
		return pos >= 0 && pos < mTags.size() ? mTags.get(pos) : null;
	}

	/**
	 * The number of existing files under tag.
	 */
	public Integer getCount(VOTag tag) {
		Integer count = mCounts.get(tag.getId());
		// A tag with no recorded count reads as 0.
		return count == null ? 0 : count;
	}

	public ArrayList<VOTag> getSelectedTags() {
		ArrayList<VOTag> tags = new ArrayList<VOTag>();
		for (Integer pos : getMulResult()) {
			VOTag tag = getTag(pos);
			if (tag != null)
				tags.add(tag);
		}
		return tags;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		VOTag tag = getTag(pos);
		// The tag id, as text, is the url of the tag's file page.
		if (tag != null)
			mPageData.gotoDirGeneric(String.valueOf(tag.getId()), Mode.TAGITEM);
	}

	/**
	 * Toolbar of the tag list: edit the first selected tag, delete the selected tags.
	 */
	public static class TagToolbarClient extends AbstractLegacyToolbarClient {

		public TagToolbarClient(TagDataProvider provider) {
			super(provider, R.menu.toolbar_tag);
		}

		@Override
		public void onItemClick(int id) {
			TagDataProvider provider = (TagDataProvider) mProvider;
			// Tags are resolved before the selection is cleared below, since they come from the
			// selected positions.
			ArrayList<VOTag> tags = provider.getSelectedTags();
			if (id == R.id.toolbar_file_selectall) {
				if (provider.getMulResult().size() == provider.getDataCount())
					provider.deselectAll();
				else
					provider.selectAll();
				provider.getLister().refresh();
				return;
			}
			// Every other button clears the selection and refreshes before opening any dialog.
			provider.deselectAll();
			provider.getLister().refresh();
			if (id == R.id.toolbar_tag_edit && !tags.isEmpty()) {
				// Edit acts on the first selected tag only, passing its name.
				TagManager.showUpdateDialog(provider.getLister(), tags.get(0).getName());
			} else if (id == R.id.toolbar_tag_delete && !tags.isEmpty()) {
				TagManager.showDeleteTagDialog(provider.getLister(), tags);
			}
		}
	}
}
