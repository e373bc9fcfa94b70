package obbetra.fileexplorer.task;

import android.content.DialogInterface;
import android.os.Looper;

import com.valvolio.java.task.FeProgressTask;

import java.util.concurrent.CountDownLatch;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.CheckBox;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;

/**
 * A progress task that writes into a folder: when a name it writes already exists there, it asks
 * the user to overwrite or skip it (optionally for all the rest) or to stop.
 */
public abstract class OverwriteProgressTask extends FeProgressTask<Void, Void, Boolean> {

	public static final int OVERWRITE = 0;
	public static final int SKIP = 1;
	public static final int CANCEL = 2;

	private volatile boolean mSkipAll;
	private volatile boolean mOverwriteAll;

	public OverwriteProgressTask(FileLister lister) {
		super(lister);
	}

	/**
	 * True once the user chose to skip every existing name.
	 */
	public boolean isSkip() {
		return mSkipAll;
	}

	/**
	 * Asks what to do with name, which exists at the destination: OVERWRITE, SKIP or CANCEL. Called
	 * on the worker thread, it waits for the answer; an answer given "for all" is reused without
	 * asking.
	 */
	public int askOverwrite(final String name) {
		if (mSkipAll)
			return SKIP;
		if (mOverwriteAll)
			return OVERWRITE;
		if (Looper.myLooper() == Looper.getMainLooper())
			return SKIP;
		final int[] answer = { CANCEL };
		final CountDownLatch latch = new CountDownLatch(1);
		runSafe(new Runnable() {
			@Override
			public void run() {
				final CheckBox forAll = new CheckBox(mLister);
				forAll.setText(R.string.apply_to_all);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							answer[0] = OVERWRITE;
							mOverwriteAll = forAll.isChecked();
						} else if (which == DialogInterface.BUTTON_NEUTRAL) {
							answer[0] = SKIP;
							mSkipAll = forAll.isChecked();
						}
					}
				};
				AlertDialog dialog = new AlertDialog.Builder(mLister).setTitle(R.string.file_exists)
						.setMessage(mLister.getString(R.string.overwrite_ask, name)).setView(forAll)
						.setPositiveButton(R.string.overwrite, listener)
						.setNeutralButton(R.string.skip, listener)
						.setNegativeButton(R.string.cancel, listener).create();
				dialog.setCancelable(false);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						latch.countDown();
					}
				});
				dialog.show();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			return CANCEL;
		}
		return answer[0];
	}
}
