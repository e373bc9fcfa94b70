/*
 * Draws the list rows and grid cells of a page from its paired data provider. The provider's
 * constructor calls setDataSource, and getLister reaches the file lister through that source, so
 * getLister throws a NullPointerException until the pairing is made. Subclasses supply the path,
 * tab name, menu bar and the filling of each holder.
 */
package obbetra.fpuemclgs.dataprovider.base;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;

/**
 * Draws the rows (list) and cells (grid) of a list page from its data source.
 */
public abstract class LegacyDataViewProviderBase implements DataViewProvider {

	private LegacyDataProviderBase mDataSource;

	/**
	 * Package-private, so only classes of this package can pair a view provider with its source.
	 */
	void setDataSource(LegacyDataProviderBase dataSource) {
		mDataSource = dataSource;
	}

	public LegacyDataProviderBase getDataSource() {
		return mDataSource;
	}

	public FileLister getLister() {
		return mDataSource.getLister();
	}

	/**
	 * Simple list (setting value 2) shows names only, without the size and date line.
	 */
	public boolean isSimpleList() {
		return FeApp.getSettings().getSimpleListShow() == 2;
	}

	public boolean shouldShowPath() {
		return true;
	}

	public abstract String getReadablePath();

	public abstract String getTabName();

	public abstract int getMenuBarId();

	public abstract void fillListItemView(ListViewHolder holder, int position);

	public abstract void fillGridItemView(GridViewHolder holder, int position);

	/**
	 * The views of one list row, which fillListItemView fills for a position.
	 */
	public static class ListViewHolder {
		public TextView tv;
		public TextView tv_file_info;
		public ImageView iv;
		public View ctv_fav;
		public CheckedTextView ctv_sel;
	}

	/**
	 * The views of one grid cell, which fillGridItemView fills for a position.
	 */
	public static class GridViewHolder {
		public TextView tv;
		public ImageView iv;
		public CheckedTextView ctv_select;
	}
}
