/*
 * Turns the recycle bin toolbar's buttons into actions on its RecycleBinDataProvider. Restore
 * hands the provider's selection snapshot to restoreFiles, delete goes through FileOperator's
 * delete steps, and empty asks first, then clears the whole bin in the background, shows a toast
 * and refreshes the page.
 */
package obbetra.fpuemclgs.dataprovider.recyclebin;

import android.content.DialogInterface;

import com.valvolio.java.task.FeAsyncTask;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.toolbar.AbstractLegacyToolbarClient;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The selection toolbar of the recycle bin: restore, delete for good, empty the bin.
 */
public class RecycleBinToolbarClient extends AbstractLegacyToolbarClient {

	public RecycleBinToolbarClient(RecycleBinDataProvider provider) {
		super(provider, R.menu.toolbar_recycle_bin);
	}

	@Override
	public void onItemClick(int id) {
		final RecycleBinDataProvider provider = (RecycleBinDataProvider) mProvider;
		switch (id) {
		case R.id.toolbar_recycle_restore:
			provider.restoreFiles(provider.getSelectedDataSnapshot());
			break;
		case R.id.toolbar_recycle_delete:
			// the delete task deletes the bin's files for good
			FileOperator.deleteProcessFirstStep(provider);
			break;
		case R.id.toolbar_recycle_empty:
			askEmpty(provider);
			break;
		case R.id.toolbar_recycle_selectall:
			// Select all works as a toggle: when the number of selected rows equals the row count,
			// it deselects everything instead.
			if (provider.getMulResult().size() == provider.getDataCount())
				provider.deselectAll();
			else
				provider.selectAll();
			provider.getLister().refresh();
			break;
		case R.id.toolbar_recycle_cancel:
			provider.deselectAll();
			provider.getLister().refresh();
			break;
		default:
			break;
		}
	}

	private static void askEmpty(final RecycleBinDataProvider provider) {
		final FileLister lister = provider.getLister();
		new AlertDialog.Builder(lister).setTitle(R.string.recycle_bin_empty)
				.setMessage(R.string.recycle_bin_empty_ask)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The selection holds row positions, which would point past the list once
						// the bin has been emptied.
						provider.deselectAll();
						new FeAsyncTask<Void, Void, Void>(lister) {
							@Override
							protected Void doInBackground(Void... params) {
								// empty() lists the bin's rows and deletes each file, with all it
								// holds, and its row. The work runs off the UI thread because it
								// walks the files on storage.
								RecycleBinDataProvider.empty();
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								FeUtil.showToast(lister, R.string.operate_ok);
								// The refresh lists the bin again, so the page shows that it is
								// empty.
								lister.refresh();
							}
						}.execute();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
