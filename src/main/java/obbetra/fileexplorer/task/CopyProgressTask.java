/*
 * Copies or moves (cut) a set of selected items into a destination logic file in the background,
 * with progress reported through the inherited progress task. copy first tries the source
 * provider's own internal cut or copy when both providers share a handle mode. When that path is
 * unavailable or returns false, it falls back to copying item by item through FileOperator.
 * onOperDone tells both providers that the operation ended, and a successful run marks a cloud
 * destination for forced reload. After the task ends, the clipboard is released and the page and
 * toolbar are refreshed.
 */
package obbetra.fileexplorer.task;

import com.valvolio.java.L;

import java.util.Set;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.InternalOperationProvider;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

public class CopyProgressTask extends OverwriteProgressTask {

	private boolean mCut;
	private FeDataProvider mSrcProvider;
	private FeDataProvider mDstProvider;
	private FeLogicFile mDst;
	private Set<?> mItems;
	private String errorToast;

	private Runnable afterProcess;

	public CopyProgressTask(FileLister lister, boolean isCut, FeLogicFile dst,
			Set<?> items) {
		super(lister);
		mCut = isCut;
		// The source provider comes from FileOperator's shared state, so it must already be
		// recorded there before construction; dst is dereferenced here, so a null destination
		// fails in this constructor rather than in doInBackground.
		mSrcProvider = FileOperator.getSrcProvider();
		mDstProvider = dst.getAttachedDataProvider();
		mDst = dst;
		mItems = items;
		errorToast = lister.getString(R.string.operate_failed);
	}

	public CopyProgressTask(FileLister lister, boolean isCut, FeLogicFile dst,
			Set<?> items, Runnable after) {
		this(lister, isCut, dst, items);
		afterProcess = after;
	}

	/**
	 * Takes both providers explicitly instead of reading them from FileOperator and dst, and sets
	 * every field itself instead of chaining to the four-argument constructor.
	 */
	public CopyProgressTask(FileLister lister, boolean isCut, FeLogicFile dst,
			Set<?> items, Runnable after, FeDataProvider srcProvider,
			FeDataProvider dstProvider) {
		super(lister);
		mCut = isCut;
		mSrcProvider = srcProvider;
		mDstProvider = dstProvider;
		mDst = dst;
		mItems = items;
		errorToast = lister.getString(R.string.operate_failed);
		afterProcess = after;

	}

	/**
	 * The string is resolved at once, so a later language change does not affect a message already
	 * set.
	 */
	public void setErrorToast(int errorStringId) {
		errorToast = mLister.getString(errorStringId);
	}

	public void setErrorToast(String error) {
		errorToast = error;
	}

	@Override
	protected Boolean doInBackground(final Void... params) {
		// An empty or null selection, no destination or no source provider fail without any work;
		// any exception thrown by copy is logged and also reported as false.
		if (mItems == null || mItems.size() == 0)
			return false;
		if (mDst == null)
			return false;

		if (mSrcProvider == null)
			return false;

		try {
			boolean res = copy();
			if (res)
				setForceReload();
			return res;
		} catch (final Exception e) {
			L.wFrank(e);
			return false;
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result)
			FeUtil.showToast(mLister, R.string.operate_ok);
		else
			FeUtil.showToast(mLister, errorToast);
		// afterProcess runs only after a successful copy, and only after the success toast has
		// been shown.
		if (result && afterProcess != null)
			afterProcess.run();

	}

	@Override
	protected void onFinished() {
		super.onFinished();
		// The clipboard is released whatever the result, so a failed paste has to be copied or cut
		// again.
		FileOperator.releaseClipboard();
		refresh();
		FileLister.getInstance().getCurrentFragment().getPageData()
				.refreshToolbar();
	}

	private boolean copy() throws Exception {

		setMessage("Preparing to copy...");
		// The main bar counts items, one per item, while each item's own transfer uses a sub-bar
		// of 100 steps that is filled when the item finishes.
		enableSubProgress(100);

		setMax(mItems.size());

		// same handle mode on both sides: let the source provider do it internally
		if (mSrcProvider instanceof InternalOperationProvider
				&& mSrcProvider.getHandleMode() == mDstProvider.getHandleMode()) {
			InternalOperationProvider internalOper = (InternalOperationProvider) mSrcProvider;
			boolean internalResult;
			if (mCut)
				internalResult = internalOper.InternalCut(mItems, mDst, this);
			else
				internalResult = internalOper.InternalCopy(mItems, mDst, this);
			// A false internal result is not final: control falls through to the per-item loop,
			// which processes all items again.
			if (internalResult) {
				onOperDone(mSrcProvider, mDstProvider);

				setProgressUpToMax();
				return true;
			}
		}

		{
			for (Object item : mItems) {

				if (isCancelled()) {
					return false;
				}

				// Items are copied only when the source is a FeLogicFileDataProvider; any other
				// source fails the task.
				if (mSrcProvider instanceof FeLogicFileDataProvider)
				{
					FeLogicFileDataProvider readSrc = (FeLogicFileDataProvider) mSrcProvider;
					boolean copied = FileOperator
							.copyToUsingLogicFile(
									this,
									mLister, // FileLister
									readSrc.getWritableLogicFile(item), // FeLogicFile
									mDst, // FeLogicFile
									mCut,
									isSkip(),
									mSrcProvider, mDstProvider);
					// The first item that fails stops the loop; items already copied stay in
					// place, and the providers are still notified.
					if (!copied) {
						onOperDone(mSrcProvider, mDstProvider);
						return false;
					}
				}
				else
					return false;
				setSubProgressUpToMax();
			}
		}
		setProgressUpToMax();
		onOperDone(mSrcProvider, mDstProvider);
		return true;

	}

	private void setForceReload() {
		if (mDstProvider instanceof CloudDataProvider) {
			((CloudDataProvider) mDstProvider).setForceReload();
		}
	}

	/**
	 * Every exit of copy that has done work calls this, so both providers learn of a partial as
	 * well as a complete operation.
	 */
	public void onOperDone(FeDataProvider src, FeDataProvider dst) {
		// operation code: 1 after a cut, 0 after a copy
		if (mCut) {
			src.onOperationDone(1);
			dst.onOperationDone(1);
		} else {
			src.onOperationDone(0);
			dst.onOperationDone(0);
		}
	}
}
