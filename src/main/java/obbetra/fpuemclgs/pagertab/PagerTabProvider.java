package obbetra.fpuemclgs.pagertab;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.pagertab.pagedata.PageData;

/**
 * The tabs of the main screen: a button per tab in the tab bar, and a PageFragment per tab of
 * which the current one is shown.
 */
public class PagerTabProvider {

	private final FileLister mLister;
	private final LinearLayout mTabBar;
	private final int mContainerId;
	private final SparseArray<PageFragment> mFragments = new SparseArray<PageFragment>();
	private final SparseArray<Button> mButtons = new SparseArray<Button>();
	private int mNextId;
	private PageFragment mCurrent;

	public PagerTabProvider(FileLister lister, LinearLayout tabBar, int containerId) {
		mLister = lister;
		mTabBar = tabBar;
		mContainerId = containerId;
	}

	/**
	 * Opens the folder of file in a new tab and shows it.
	 */
	public static void createNewFolderTab(FeLogicFile file) {
		FileLister lister = FileLister.getInstance();
		Intent intent = new Intent();
		intent.putExtra("mode", 0);
		intent.putExtra("path", file.getPath());
		lister.setCurrentTabById(lister.addNewTab(FileLister.TabType.DIR, intent));
	}

	/**
	 * Adds a tab showing first and returns its id; the current tab stays.
	 */
	public int addTab(PageData first) {
		final int id = mNextId++;
		PageFragment fragment = PageFragment.newInstance(id, first);
		mFragments.put(id, fragment);
		FragmentManager fm = mLister.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction().add(mContainerId, fragment);
		if (mCurrent != null)
			ft.hide(fragment);
		ft.commit();
		fm.executePendingTransactions();
		Button button = new Button(mLister);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTabById(id);
			}
		});
		mButtons.put(id, button);
		mTabBar.addView(button);
		if (mCurrent == null)
			mCurrent = fragment;
		return id;
	}

	public void setCurrentTabById(int id) {
		PageFragment fragment = mFragments.get(id);
		if (fragment == null || fragment == mCurrent)
			return;
		FragmentManager fm = mLister.getSupportFragmentManager();
		fm.beginTransaction().hide(mCurrent).show(fragment).commit();
		fm.executePendingTransactions();
		mCurrent = fragment;
		for (int i = 0; i < mButtons.size(); i++)
			mButtons.valueAt(i).setSelected(mButtons.keyAt(i) == id);
		// files may have been moved from or to this tab's place on another tab, and the clipboard
		// filled there: the page is listed again, with the paste bar
		fragment.refresh();
	}

	public PageFragment getCurrentFragment() {
		return mCurrent;
	}

	public int getCount() {
		return mFragments.size();
	}

	public PageFragment getFragmentAt(int index) {
		return mFragments.valueAt(index);
	}

	public void setTitle(int id, String title) {
		Button button = mButtons.get(id);
		if (button != null)
			button.setText(title);
	}

	public void showTabs(boolean show) {
		mTabBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
