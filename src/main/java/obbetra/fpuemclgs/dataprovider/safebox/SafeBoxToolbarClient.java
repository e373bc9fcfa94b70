/*
 * Handles the safebox selection toolbar. Take-out asks for a destination folder and then moves the
 * chosen files out on a background task, and delete hands the provider to the shared delete flow.
 * Select-all and cancel change the selection and refresh the list. Take-out reads the selection
 * before its dialog opens and clears it before the move starts, so the move works on the items
 * read at that point.
 */
package obbetra.fpuemclgs.dataprovider.safebox;

import android.content.DialogInterface;
import android.view.View;

import com.valvolio.java.task.FeAsyncTask;

import java.util.Set;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.toolbar.AbstractLegacyToolbarClient;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The selection toolbar of the box pages: take the files out of the safebox, delete them.
 */
public class SafeBoxToolbarClient extends AbstractLegacyToolbarClient {

	public SafeBoxToolbarClient(SafeBoxDataProvider provider) {
		super(provider, R.menu.toolbar_safebox);
	}

	@Override
	public void onItemClick(int id) {
		switch (id) {
		case R.id.toolbar_safebox_take_out:
			askTakeOut();
			break;
		case R.id.toolbar_safebox_delete:
			FileOperator.deleteProcessFirstStep(mProvider);
			break;
		case R.id.toolbar_safebox_selectall:
			// Select-all toggles: when the selected count already equals the row count, it clears
			// the selection instead.
			if (mProvider.getMulResult().size() == mProvider.getDataCount())
				mProvider.deselectAll();
			else
				mProvider.selectAll();
			refresh();
			break;
		case R.id.toolbar_safebox_cancel:
			mProvider.deselectAll();
			refresh();
			break;
		default:
			break;
		}
	}

	private void refresh() {
		mProvider.getLister().refresh();
	}

	/**
	 * Asks for the folder (the start folder at first) and moves the selection out into it.
	 */
	private void askTakeOut() {
		final FileLister lister = mProvider.getLister();
		final Set<Object> items = ((SafeBoxDataProvider) mProvider).getSelectedDataSnapshot();
		// No selection means no dialog.
		if (items.isEmpty())
			return;
		View view = lister.getLayoutInflater().inflate(R.layout.dialog_extra_edittext, null);
		final EditText edit = (EditText) view.findViewById(R.id.extra_edittext);
		edit.setText(FeUtil.getStartDir());
		new AlertDialog.Builder(lister).setTitle(R.string.safebox_take_out_to).setView(view)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The folder text is trimmed, so an entry of only spaces arrives as empty
						// and is refused in the background.
						takeOut(items, edit.getText().toString().trim());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void takeOut(final Set<Object> items, final String dstDir) {
		final SafeBoxDataProvider provider = (SafeBoxDataProvider) mProvider;
		final FileLister lister = provider.getLister();
		provider.deselectAll();
		new FeAsyncTask<Void, Void, Boolean>(lister) {
			@Override
			protected Boolean doInBackground(Void... params) {
				// An empty folder moves nothing and reports failure, which shows the failed toast.
				if (dstDir.length() == 0)
					return false;
				boolean ok = true;
				for (Object item : items) {
					// A failed item does not stop the loop; the rest are still tried, and any
					// single failure makes the whole result false.
					if (!provider.takeOut((FeLogicFile) item, dstDir))
						ok = false;
				}
				return ok;
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				super.onPostExecute(ok);
				FeUtil.showToast(lister, ok ? R.string.safebox_taken_out
						: R.string.operate_failed);
				// The list refreshes after success and failure alike.
				lister.refresh();
			}
		}.execute();
	}
}
