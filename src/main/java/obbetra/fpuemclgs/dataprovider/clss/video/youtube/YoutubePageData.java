/*
 * Shows the online video feed as a list on the Video page. Each load starts a worker thread that
 * calls YouTubeUtil.loadFeed and posts the outcome back to the UI thread, where mEntries is
 * replaced and the adapter is told to redraw. mEntries is the list that both the adapter and the
 * click handler read, and it is changed only on the UI thread. onCreateView must run before
 * onActivityCreated or refresh, because load writes to the status view that onCreateView looks up.
 */
package obbetra.fpuemclgs.dataprovider.clss.video.youtube;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.clss.video.youtube.saxutil.YouTubeUtil;
import obbetra.fpuemclgs.pagertab.pagedata.AbstractPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The online video row of the Video page: lists the videos of the feed (YouTubeUtil.getFeedUrl),
 * loaded off the UI thread; a tap opens the video's address in a player.
 */
public class YoutubePageData extends AbstractPageData {

	/**
	 * Backs both EntryAdapter and the click listener, so a row position indexes straight into it.
	 */
	private final List<YouTubeUtil.VideoEntry> mEntries = new ArrayList<YouTubeUtil.VideoEntry>();
	/**
	 * The list's empty view, shown only while mEntries is empty; its text tells loading, a failed
	 * fetch and an empty feed apart.
	 */
	private TextView mEmpty;
	private final BaseAdapter mAdapter = new EntryAdapter();

	@Override
	public String getTitle() {
		return mLister.getString(R.string.video_youtube);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.youtube_page, container, false);
		ListView list = (ListView) root.findViewById(R.id.youtube_list);
		mEmpty = (TextView) root.findViewById(R.id.youtube_empty);
		// With the empty view set here, the status text shows whenever the adapter reports no
		// rows, including during the first load.
		list.setEmptyView(mEmpty);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(mEntries.get(position));
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		refreshToolbar();
		load();
	}

	@Override
	public void refresh() {
		load();
	}

	public List<YouTubeUtil.VideoEntry> getEntries() {
		return mEntries;
	}

	/**
	 * Fetches the feed on a worker thread and shows its entries, or a failure text.
	 */
	private void load() {
		mEmpty.setText(R.string.loading);
		// Each call starts its own thread with no cancellation, so when loads overlap, the last
		// one to post its result decides the list.
		new Thread() {
			@Override
			public void run() {
				List<YouTubeUtil.VideoEntry> entries;
				try {
					entries = YouTubeUtil.loadFeed();
				} catch (Exception e) {
					// Any failure, whether from the network or from parsing, becomes a null
					// result, so the UI shows the failure text instead of the worker thread ending
					// with an exception.
					entries = null;
				}
				final List<YouTubeUtil.VideoEntry> result = entries;
				// mEntries and the views are touched only inside this Runnable, on the UI thread,
				// never on the worker.
				mLister.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEntries.clear();
						if (result != null)
							mEntries.addAll(result);
						// null means the fetch failed; a result that has no entries leaves the
						// list empty and shows the empty-feed text instead.
						mEmpty.setText(result == null ? R.string.video_feed_failed
								: R.string.video_feed_empty);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	/**
	 * Plays entry in a video player.
	 */
	private void open(YouTubeUtil.VideoEntry entry) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(entry.url), entry.type != null ? entry.type : "video/*");
		try {
			mLister.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// startActivity throws when no app handles the intent, so a toast is shown instead.
			FeUtil.showToast(mLister, R.string.no_video_player);
		}
	}

	private class EntryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mEntries.size();
		}

		@Override
		public Object getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Entries have no stable id, so the row position is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list offers one; only a fresh row is inflated.
			if (convertView == null)
				convertView = mLister.getLayoutInflater().inflate(R.layout.youtube_item, parent, false);
			// The second line joins the entry's length as a pretty file size and its update time,
			// separated by " | ".
			YouTubeUtil.VideoEntry entry = mEntries.get(position);
			((TextView) convertView.findViewById(R.id.youtube_title)).setText(entry.title);
			((TextView) convertView.findViewById(R.id.youtube_info)).setText(FeUtil
					.getPrettyFileSize(entry.length) + " | " + FeUtil.getLastModifiedString(entry.updated));
			return convertView;
		}
	}
}
