package obbetra.fpuemclgs.dataprovider.tag;

import android.view.View;

import com.valvolio.tag.TagColorManager;
import com.valvolio.tag.VOTag;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;

/**
 * Rows of the tag list: the tag's colour, its name and its file count.
 */
public class TagViewProvider extends LegacyDataViewProviderBase {

	/** Size of the TagColorManager palette. */
	private static final int COLOR_COUNT = 35;

	private TagDataProvider provider() {
		return (TagDataProvider) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return getTabName();
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.tag_list);
	}

	@Override
	public int getMenuBarId() {
		return 78;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		VOTag tag = provider().getTag(position);
		if (tag == null)
			return;
		holder.tv.setText(tag.getName());
		holder.iv.setImageDrawable(TagColorManager.getColorByTagColorId(getLister(),
				colorOf(tag)));
		holder.tv_file_info.setVisibility(View.VISIBLE);
		holder.tv_file_info.setText(getLister().getString(R.string.tag_file_count,
				provider().getCount(tag)));
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		VOTag tag = provider().getTag(position);
		if (tag == null)
			return;
		holder.tv.setText(tag.getName() + " (" + provider().getCount(tag) + ")");
		holder.iv.setImageDrawable(TagColorManager.getColorByTagColorId(getLister(),
				colorOf(tag)));
	}

	private static int colorOf(VOTag tag) {
		int id = tag.getColorId();
		return id >= 0 && id < COLOR_COUNT ? id : 0;
	}
}
