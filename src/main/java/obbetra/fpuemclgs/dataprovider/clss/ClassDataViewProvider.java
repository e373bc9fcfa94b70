package obbetra.fpuemclgs.dataprovider.clss;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.clss.pin.Pin;
import obbetra.fpuemclgs.menu.MenuListenerManager;

/**
 * Gives the category root its title and each category row its icon and "name(count)"; a pinned
 * app's row shows its name and its cached icon.
 */
public class ClassDataViewProvider extends LegacyDataViewProviderBase {

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.class_root);
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.class_root);
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.DEFAULT_MENU;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		ClassDataProvider provider = (ClassDataProvider) getDataSource();
		holder.tv.setText(display(provider, position));
		holder.tv_file_info.setVisibility(View.GONE);
		setIcon(holder.iv, provider, position);
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		ClassDataProvider provider = (ClassDataProvider) getDataSource();
		holder.tv.setText(display(provider, position));
		setIcon(holder.iv, provider, position);
	}

	private static void setIcon(ImageView iv, ClassDataProvider provider, int pos) {
		Pin pin = provider.getPin(pos);
		if (pin != null)
			iv.setImageDrawable(Drawable.createFromPath(pin.iconUrl));
		else
			iv.setImageResource(provider.getClassImageResource(pos));
	}

	/**
	 * The category's name with its stored count, e.g. "Music(12)"; no count before the scanner
	 * counted it.
	 */
	public String display(ClassDataProvider provider, int pos) {
		String name = provider.getName(pos);
		int count = provider.getCount(pos);
		return count >= 0 ? name + "(" + count + ")" : name;
	}
}
