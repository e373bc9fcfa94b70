/*
 * Shows a page with two cleanup rows and, when its button is tapped, starts two FeAsyncTask jobs.
 * One job clears the clipboard, browser history, browser searches and store search suggestions.
 * The other walks several storage roots and deletes zero-length temp files and empty folders.
 * onCreate fills the row list and the blacklist, onCreateView binds the rows through ClearAdapter,
 * and onClick switches both rows to a busy state before launching the jobs. Each job's
 * onPostExecute marks its own row done, and only the file job stops the animation.
 */
package obbetra.fpuemclgs.pagertab.pagedata.clearcatch;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valvolio.java.task.FeAsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.clss.ClassDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.AbstractPageData;
import obbetra.fpuemclgs.util.FileOperator;

public class ClearCatchPageData extends AbstractPageData implements
		View.OnClickListener {

	private ListView listView;
	/**
	 * Filled in onCreate in a fixed order: index 0 is the internet row and index 1 the
	 * rubbish-file row. onClick depends on this order when it reads list children by position.
	 */
	private List<ClearMode> lists = new ArrayList<ClearMode>();
	private LinearLayout layout_pad_title;
	private ImageView img_clean_pic;
	private ImageView img_clean_anim;
	private AnimationDrawable drawAnim;
	private Button btn_pad_click;

	private ProgressBar surf_pb;
	private ProgressBar badFile_pb;
	private CheckedTextView surf_checkbox;
	private CheckedTextView badFile_ctv_sel;
	private TextView text_surf_Over;
	private TextView text_badFile_Over;
	private DirChecker dirChecker = new DirChecker();
	
	@Override
	public String getTitle() {
		return mLister.getString(R.string.one_click_cleaner);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ClearMode clearMode_surf = new ClearMode();
		clearMode_surf.describ = mLister.getString(R.string.surf_internet);
		clearMode_surf.iconRes = R.drawable.img_clean_file_icon;
		lists.add(clearMode_surf);

		ClearMode clearMode_badFile = new ClearMode();
		clearMode_badFile.describ = mLister.getString(R.string.rubbish_file);
		clearMode_badFile.iconRes = R.drawable.img_clean_history_icon;
		lists.add(clearMode_badFile);
		getBlacklist();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.one_click_clear, container, false);

		listView = (ListView) rootView
				.findViewById(R.id.clear_entry_list);
		ClearAdapter adapter = new ClearAdapter(mLister, lists);
		listView.setAdapter(adapter);

		layout_pad_title = (LinearLayout) rootView
				.findViewById(R.id.layout_pad_title);
		img_clean_pic = (ImageView) rootView.findViewById(R.id.img_clean_pic);
		img_clean_anim = (ImageView) rootView.findViewById(R.id.img_clean_anim);
		// The cast requires the layout to give img_clean_anim an AnimationDrawable; any other
		// drawable throws here.
		drawAnim = (AnimationDrawable) img_clean_anim.getDrawable();
		btn_pad_click = (Button) rootView.findViewById(R.id.btn_pad_click);
		btn_pad_click.setOnClickListener(this);
		layout_pad_title.setVisibility(View.VISIBLE);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		try {
			// getChildAt counts only the children that are currently laid out. If the rows are not
			// there yet, a null row throws, the catch below swallows it, and the row fields stay
			// null.
			View surfRow = listView.getChildAt(0);
			surf_pb = (ProgressBar) surfRow
					.findViewById(R.id.progress_horizontal_indeter);
			surf_checkbox = (CheckedTextView) surfRow.findViewById(R.id.ctv_sel);
			text_surf_Over = (TextView) surfRow
					.findViewById(R.id.tv_clean_over);
			surf_pb.setVisibility(View.VISIBLE);
			surf_checkbox.setVisibility(View.INVISIBLE);
			text_surf_Over.setVisibility(View.GONE);

			View badFileRow = listView.getChildAt(1);
			badFile_pb = (ProgressBar) badFileRow
					.findViewById(R.id.progress_horizontal_indeter);
			badFile_ctv_sel = (CheckedTextView) badFileRow
					.findViewById(R.id.ctv_sel);
			text_badFile_Over = (TextView) badFileRow
					.findViewById(R.id.tv_clean_over);
			badFile_pb.setVisibility(View.VISIBLE);
			badFile_ctv_sel.setVisibility(View.INVISIBLE);
			text_badFile_Over.setVisibility(View.GONE);

			startAnimation(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// These calls sit outside the try, so cleanup still starts if the row lookup failed; the
		// null checks in each onPostExecute cover that case.
		oneTouchClean();
		oneTouchCleanBadFile();
	}

	/**
	 * true restarts the animation from its first frame only if it is stopped, and shows it in
	 * place of the static picture; false reverses that only while the animation runs.
	 */
	private void startAnimation(boolean running) {
		if (!running) {
			if (drawAnim.isRunning()) {
				drawAnim.stop();
				img_clean_anim.setVisibility(View.GONE);
				img_clean_pic.setVisibility(View.VISIBLE);
			}
		} else {
			if (!drawAnim.isRunning()) {
				drawAnim.stop();
				drawAnim.start();
				img_clean_anim.setVisibility(View.VISIBLE);
				img_clean_pic.setVisibility(View.GONE);
			}
		}
	}

	private boolean clearSurfInternet() {
		boolean succ = false;

		try {
			// The clipboard step has no try of its own, so if it throws, the catch skips the
			// browser and store steps and false is returned; oneTouchClean ignores this result.
			utils.cleanClipboard(mLister);
			utils.cleanBrowserHistory(mLister);
			utils.cleanBrowserSearches(mLister);
			utils
					.cleanMarketSearchHistory(mLister);
			succ = true;
		} catch (Exception e) {

		}

		return succ;
	}

	private boolean clearUnusedFiles() {
		// The shared static list is reset first, so repeated runs still hold exactly "tmp" and
		// "bak".
		tmpFileDb.clear();
		tmpFileDb.add("tmp");
		tmpFileDb.add("bak");

		// Each root is scanned on its own. A null path is skipped and a missing one returns false,
		// but those results are ignored and the method always reports true.
		clearUnusedFiles(Environment.getExternalStorageDirectory().getPath());
		clearUnusedFiles(ClassDataProvider.getExternalSdCardPath());
		clearUnusedFiles(ClassDataProvider.getExternalUsbDiskPath(1));
		clearUnusedFiles(ClassDataProvider.getExternalUsbDiskPath(2));
		clearUnusedFiles(ClassDataProvider.getExternalUsbDiskPath(3));
		return true;
	}

	private boolean clearUnusedFiles(String pathToDelete) {
		boolean succ = false;

		if (pathToDelete != null) {
			File root = new File(pathToDelete);

			if (root.exists()) {
				// The list is used as a stack: addFirst pushes and remove takes the head, which
				// gives a depth-first walk without recursion.
				LinkedList<String> folderToScan = new LinkedList<String>();
				folderToScan.addFirst(root.getPath());
				while (!folderToScan.isEmpty()) {
					File tmpRoot = new File(folderToScan.remove());

					File[] files = tmpRoot.listFiles();
					if (files != null) {
						File tmpFile;

						for (int i = files.length - 1; i >= 0; i--) {
							tmpFile = files[i];
							if (tmpFile != null) {
								if (tmpFile.isDirectory()) {
									// delete qualified empty folders, scan the other qualified ones
									if (isQualifiedDirectory(tmpFile)
											&& (tmpFile.list() == null
											|| tmpFile.list().length == 0)) {
										// Emptiness is checked before the folder is scanned, so a
										// folder that only becomes empty after its files are
										// deleted in this run is kept until a later run. A null
										// result from list() also counts as empty.
										tmpFile.delete();
									} else if (isQualifiedDirectory(tmpFile)) {
										folderToScan.addFirst(tmpFile
												.getPath());
									}
								} else {

									// Example: a 0-byte "a.tmp" is deleted, while a 10-byte
									// "a.tmp" and an empty "a.txt" are kept.
									if (isQualifiedFile(tmpFile)
											&& tmpFile.length() == 0) {// clear
																		// empty
																		// file
										tmpFile.delete();
									}
								}
							}
						}
					}
				}

				succ = true;
			}
		}

		return succ;
	}

	private class DirChecker implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mToolbar.refresh(this);
	}

	

	
	public void oneTouchCleanBadFile() {
		new FeAsyncTask<Void, Void, Void>(mLister) {

			@Override
			protected Void doInBackground(Void... params) {
				clearUnusedFiles();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// badFile_pb is set only once onClick has found the row; while it is null the row
				// is left unchanged.
				if (badFile_pb != null) {
					badFile_ctv_sel.setVisibility(View.GONE);
					badFile_pb.setVisibility(View.GONE);
					text_badFile_Over.setVisibility(View.VISIBLE);
				}
				// Only this job stops the animation, so the animation can end while the internet
				// cleanup is still running.
				startAnimation(false);
			}

		}.execute();

	}

	public void oneTouchClean() {// 清理系统剪贴板、浏览器历史记录、搜索记录、应用市场搜索记录
		new FeAsyncTask<Void, Void, Void>(mLister) {

			@Override
			protected Void doInBackground(Void... params) {
				clearSurfInternet();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (surf_pb != null) {
					surf_pb.setVisibility(View.GONE);
					surf_checkbox.setVisibility(View.GONE);
					text_surf_Over.setVisibility(View.VISIBLE);
				}
			}

		}.execute();

	}

	/**
	 * Gives each ClearMode one row. getItem and getItemId both return the position itself, not the
	 * ClearMode.
	 */
	public class ClearAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<ClearMode> lists;

		public ClearAdapter(Context context, List<ClearMode> list) {
			this.lists = list;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row gets only its text and icon rebound, so visibility changes made by
			// onClick stay on it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.clear_element_list,
						null);
			}

			TextView tvInfo = (TextView) convertView
					.findViewById(R.id.tv_list_file_name);
			ImageView img = (ImageView) convertView
					.findViewById(R.id.iv_list_file_icon);

			tvInfo.setText(lists.get(position).describ);
			img.setImageDrawable(getLister().getResources().getDrawable(
					lists.get(position).iconRes));
			return convertView;
		}
	}

	private final HashSet<String> blackList = new HashSet<String>();
	/**
	 * A name starting with a dot, a hidden folder, a blacklisted path or a folder holding
	 * ".nomedia" excludes the folder and everything beneath it. Example: with storage at
	 * "/mnt/sdcard", "/mnt/sdcard/Android" lowercases to a blacklisted entry and is skipped.
	 */
	private boolean isQualifiedDirectory(File target) {
		return !target.getName().equals(".")
				&& !target.getName().equals("..")
				&& !target.getName().startsWith(".") && !target.isHidden()
				&& !blackList.contains(target.getPath().toLowerCase())
				&& !new File(target.getPath(), ".nomedia").exists();
	}

	/**
	 * The extension that FileOperator returns is lowercased before the lookup, so upper-case
	 * extensions still match tmpFileDb.
	 */
	private boolean isQualifiedFile(File target) {
		return !target.getName().startsWith(".") && !target.isHidden()
				&& tmpFileDb.contains(FileOperator.getExtendFileName(target).toLowerCase());
	}
	
	/**
	 * Entries are joined to the lowercased storage path and matched against a lowercased target
	 * path.
	 */
	private void getBlacklist() {
		final String extPath = Environment.getExternalStorageDirectory().getPath().toLowerCase();

		blackList.add(extPath + "/lost.dir");
		blackList.add(extPath + "/android");
		blackList.add(extPath + "/brut.googlemaps");
		blackList.add(extPath + "/navione");
		blackList.add(extPath + "/picstore");
	}
	
	
	/**
	 * Public and static, so it is shared by every instance. clearUnusedFiles rewrites it and
	 * isQualifiedFile reads it from the background job.
	 */
	public static final List<String> tmpFileDb = new ArrayList<String>();
}
