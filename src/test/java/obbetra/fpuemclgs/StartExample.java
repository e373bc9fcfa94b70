package obbetra.fpuemclgs;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in its host and prints what the main screen shows: the tab, the path and the
 * rows. The folder to open is given with -Dfolder=...; without it the start folder is shown.
 * Run it with the command in the README.
 */
@RunWith(FeTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileLister.class);
		String folder = System.getProperty("folder");
		if (folder != null && folder.length() > 0) {
			intent.putExtra("FileExpertShortcutIntentType", "startFolder");
			intent.putExtra("PATH", folder);
		}
		FileLister lister = Robolectric.buildActivity(FileLister.class, intent).setup().get();
		View page = lister.getCurrentFragment().getView();
		System.out.println("tab:  " + lister.getCurrentPageData().getTitle());
		System.out.println("path: " + ((TextView) page.findViewById(R.id.path_bar)).getText());
		AbsListView list = (AbsListView) page.findViewById(R.id.file_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView info = (TextView) row.findViewById(R.id.tv_file_info);
			System.out.println("  " + ((TextView) row.findViewById(R.id.tv_name)).getText()
					+ (info != null && info.getVisibility() == View.VISIBLE ? "  " + info.getText() : ""));
		}
	}
}
