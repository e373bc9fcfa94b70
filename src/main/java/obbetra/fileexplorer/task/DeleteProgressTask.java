/*
 * Deletes the selected items of the current provider in the background. Quick-send sent and
 * received lists are removed through QuickSend and then dropped from that provider's local data.
 * Any other logic-file provider deletes item by item: each file goes to the recycle bin when
 * recycle accepts it, and otherwise it is deleted, recursively for folders. onPostExecute
 * refreshes the quick-send list adapters and shows a result toast, and onFinished releases both
 * clipboards and refreshes the page and toolbar.
 */
package obbetra.fileexplorer.task;

import com.valvolio.java.rijndael.AES;
import com.valvolio.java.task.FeProgressTask;
import com.valvolio.quicksend.QuickSend;

import java.util.Set;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.receivefile.QkReciveFileDataProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.sentfile.QkSendFilesDataProvider;
import obbetra.fpuemclgs.dataprovider.recyclebin.RecycleBinDataProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.VfsFileOperator;

public class DeleteProgressTask extends
		FeProgressTask<Void, Void, Boolean> {
	private Set<?> mItems;

	public DeleteProgressTask(FileLister lister, Set<?> items) {
		super(lister);
		mItems = items;
	}

	@Override
	protected Boolean doInBackground(final Void... params) {
		if (mItems == null || mItems.size() == 0)
			return false;
		// The maximum is the item count; only the per-item loop advances progress, one step per
		// item, while the quick-send branches leave the bar at zero.
		setMax(mItems.size());
		
		FeDataProvider provider = mLister.getCurrentProvider();
		if (!(provider instanceof FeLogicFileDataProvider)
				&& !(provider instanceof RecycleBinDataProvider))
			return false;

		FeLogicFileDataProvider delProvider = (FeLogicFileDataProvider) provider;

		if (delProvider instanceof QkSendFilesDataProvider) {

			setMessage(R.string.deleting);
			// Local data is pruned only after QuickSend reports success, so a failed removal
			// leaves the list unchanged and the task returns false.
			if (QuickSend.deleteSentFiles(mItems, mLister)) {
				((QkSendFilesDataProvider) delProvider)
						.removeFromLocalData(mItems);
				VfsFileOperator.scanSdCard(mLister);
				return true;
			} else
				return false;

		} else if (delProvider instanceof QkReciveFileDataProvider) {

			setMessage(R.string.deleting);
			if (QuickSend.deleteReceiveMessage(mItems, mLister)) {
				((QkReciveFileDataProvider) delProvider)
						.removeFromLocalData(mItems);
				VfsFileOperator.scanSdCard(mLister);
				return true;
			} else
				return false;

		} else {
			for (Object obj : mItems) {
				// Cancelling stops before the next item, but the task still rescans and returns
				// true for the items already handled.
				if (isCancelled())
					break;
				FeLogicFile file = delProvider.getWritableLogicFile(obj);
				if (delProvider instanceof SafeBoxDataProvider) {
					// safe box file names are stored encrypted
					setMessage(AES.decode4Filename("AES_KEY_PLACEHOLDER",
							file.getName()));
				} else {
					setMessage(file.getName());
				}
				// with the recycle bin on, a local file goes into the bin instead
				if (!RecycleBinDataProvider.recycle(provider, file))
					performDelete(file);
				// operation code 2: delete
				provider.onOperationDone(2);

				incrementProgressBy(1);
			}

			VfsFileOperator.scanSdCard(mLister);
			return true;
		}

	}

	@Override
	protected void onPostExecute(final Boolean result) {
		super.onPostExecute(result);

		if (result) {

			// The provider is read again here, so the adapter refresh follows whichever provider
			// is current when the task finishes.
			FeLogicFileDataProvider delProvider = (FeLogicFileDataProvider) mLister.getCurrentProvider();
			if (delProvider instanceof QkSendFilesDataProvider) {
				
				((QkSendFilesDataProvider) delProvider).mPageData.mFileAdapter.notifyDataSetChanged();
				
			} else if (delProvider instanceof QkReciveFileDataProvider) {
				
				((QkReciveFileDataProvider) delProvider).mPageData.mFileAdapter.notifyDataSetChanged();
				
			}
			FeUtil.showToast(mLister, R.string.operate_ok);
		} else
			FeUtil.showToast(mLister, R.string.operate_failed);
	}

	@Override
	protected void onFinished() {
		super.onFinished();
		FileOperator.releaseDeleteClipboard();
		FileOperator.releaseClipboard();
		refresh();
		FileLister.getInstance().getCurrentFragment().getPageData()
				.refreshToolbar();

	}

	/**
	 * Deletes children depth-first before their folder; for example folder A holding file b and
	 * folder C with file d deletes b, then d, then C, then A. Each subfolder checks its own
	 * isSupportFolderDelete, so a folder that can delete itself whole is not descended into.
	 */
	private void performDelete(FeLogicFile file) {
		// type 1 is a folder; delete its content first when the folder can't be deleted at once
		if (file.getType() == 1
				&& !file.isSupportFolderDelete()) {
			FeLogicFile[] subFiles = file.listFiles();
			if (subFiles != null && subFiles.length > 0) {
				for (FeLogicFile subFile : subFiles) {
					performDelete(subFile);
				}
			}
		}
		// The result of delete is not checked, so a failed delete neither stops the walk nor
		// changes the task result.
		file.delete();
	}

}
