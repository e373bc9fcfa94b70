package obbetra.fpuemclgs.pagertab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.PageData;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.toolbar.FeToolbar;

/**
 * The content of one tab: a stack of pages, the path bar, the tree of places the pages add, and
 * the toolbar of the selection.
 */
public class PageFragment extends Fragment {

	/**
	 * True while a tree node is being opened.
	 */
	public boolean mTreeClicked;

	private final LinkedList<PageData> mPages = new LinkedList<PageData>();
	private final LinkedList<View> mViews = new LinkedList<View>();
	private final Set<String> mTreeNodes = new HashSet<String>();
	private PageData mFirstPage;
	private int mTabId;
	private FrameLayout mContent;
	private TextView mPathBar;
	private LinearLayout mTreeBar;
	private FeToolbar mToolbar;

	public static PageFragment newInstance(int tabId, PageData first) {
		PageFragment f = new PageFragment();
		f.mTabId = tabId;
		f.mFirstPage = first;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.page_fragment, container, false);
		mContent = (FrameLayout) root.findViewById(R.id.page_content);
		mPathBar = (TextView) root.findViewById(R.id.path_bar);
		mTreeBar = (LinearLayout) root.findViewById(R.id.tree_bar);
		mToolbar = (FeToolbar) root.findViewById(R.id.toolbar);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mFirstPage != null && mPages.isEmpty())
			pushPageData(mFirstPage);
	}

	public int getTabId() {
		return mTabId;
	}

	public FeToolbar getToolbar() {
		return mToolbar;
	}

	/**
	 * Shows page on top of the current one.
	 */
	public void pushPageData(PageData page) {
		page.attach(this);
		page.onCreate(null);
		View view = page.onCreateView(getActivity().getLayoutInflater(), mContent, null);
		mPages.push(page);
		mViews.push(view);
		mContent.removeAllViews();
		mContent.addView(view);
		page.onActivityCreated(null);
		onPageUpdated(page);
	}

	/**
	 * Removes the top page; returns false when it is the last one.
	 */
	public boolean popPageData() {
		if (mPages.size() < 2)
			return false;
		mPages.pop().onDestroy();
		mViews.pop();
		PageData top = mPages.peek();
		mContent.removeAllViews();
		mContent.addView(mViews.peek());
		top.refresh();
		onPageUpdated(top);
		return true;
	}

	public PageData getPageData() {
		return mPages.peek();
	}

	public FeDataProvider getCurrentProvider() {
		PageData page = getPageData();
		return page == null ? null : page.getCurrentProvider();
	}

	/**
	 * Opens url with mode in the current list page, or in a new list page over another page.
	 */
	@SuppressWarnings("rawtypes")
	public FeDataProvider gotoDirGeneric(String url, int mode) {
		PageData page = getPageData();
		if (page instanceof LegacyPageData)
			return ((LegacyPageData) page).gotoDirGeneric(url, mode);
		LegacyPageData<?> list = new LegacyPageData(mode, url);
		pushPageData(list);
		return list.getCurrentProvider();
	}

	public void refresh() {
		PageData page = getPageData();
		if (page != null) {
			page.refresh();
			onPageUpdated(page);
		}
	}

	/**
	 * Builds the list pages' views again for a new view mode.
	 */
	@SuppressWarnings("rawtypes")
	public void onViewModeChanged() {
		for (PageData page : mPages) {
			if (page instanceof LegacyPageData)
				((LegacyPageData) page).createListView();
		}
	}

	public boolean onBackPressed() {
		PageData page = getPageData();
		return page != null && (page.onBackPressed() || popPageData());
	}

	/**
	 * Adds a place to the tree; opening it goes to url with mode.
	 */
	public void addTreeNode(int titleRes, final int mode, int iconRes, final String url) {
		if (!mTreeNodes.add(mode + ":" + url))
			return;
		Button node = new Button(getActivity());
		node.setText(titleRes);
		node.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		node.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTreeClicked = true;
				gotoDirGeneric(url, mode);
				mTreeClicked = false;
			}
		});
		mTreeBar.addView(node);
		mTreeBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the page's path and toolbar, and the tab's title.
	 */
	public void onPageUpdated(PageData page) {
		if (page != getPageData() || mPathBar == null)
			return;
		FeDataProvider provider = page.getCurrentProvider();
		if (provider instanceof LegacyDataProviderBase
				&& ((LegacyDataProviderBase) provider).getViewProvider().shouldShowPath()) {
			mPathBar.setVisibility(View.VISIBLE);
			mPathBar.setText(((LegacyDataProviderBase) provider).getViewProvider().getReadablePath());
		} else {
			mPathBar.setVisibility(View.GONE);
		}
		page.refreshToolbar();
		((FileLister) getActivity()).onTabTitleChanged(mTabId, page.getTitle());
	}
}
