package obbetra.fpuemclgs.pagertab.pagedata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.pagertab.PageFragment;
import obbetra.fpuemclgs.toolbar.FeToolbar;

/**
 * One page shown in a tab. A tab keeps a stack of pages; the top one is shown, and the back key
 * goes down the stack. The callbacks follow a fragment's: onCreate, onCreateView, onActivityCreated.
 */
public abstract class PageData {

	public FileLister mLister;
	protected FeToolbar mToolbar;
	private PageFragment mFragment;

	/**
	 * Called by the fragment before onCreate.
	 */
	public void attach(PageFragment fragment) {
		mFragment = fragment;
		mLister = (FileLister) fragment.getActivity();
		mToolbar = fragment.getToolbar();
	}

	public FileLister getLister() {
		return mLister;
	}

	public PageFragment getFragment() {
		return mFragment;
	}

	public abstract String getTitle();

	public void onCreate(Bundle savedInstanceState) {
	}

	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);

	public void onActivityCreated(Bundle savedInstanceState) {
	}

	public void onDestroy() {
	}

	public void refresh() {
	}

	public void refreshToolbar() {
		if (mToolbar != null)
			mToolbar.refresh(this);
	}

	/**
	 * The provider of a list page, null for other pages.
	 */
	public FeDataProvider getCurrentProvider() {
		return null;
	}

	/**
	 * Returns true when the page went back inside itself.
	 */
	public boolean onBackPressed() {
		return false;
	}
}
