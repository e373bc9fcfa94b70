/*
 * Shows a rename dialog filled with the current name, and on OK checks and applies the new one.
 * onOk skips an unchanged name, then calls rename either in an FeAsyncTask with a progress
 * display, when the file's provider asks for background running, or directly. rename returns one
 * of four codes, which done turns into a deselect and refresh on success or into an error dialog.
 */
package obbetra.fpuemclgs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.valvolio.java.task.FeAsyncTask;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;

/**
 * Renames one file or folder. Constructing it shows the dialog; a name with a character file
 * systems refuse, or one already taken in the folder, is answered with an error.
 */
public class RenameDlg {

	/**
	 * The codes rename returns; done treats any code other than the first three as a failure.
	 */
	private static final int RENAME_SUCCESS = 0;
	private static final int RENAME_WRONG_NAME = 1;
	private static final int RENAME_EXIST = 2;
	private static final int RENAME_FAIL = 3;

	private final FileLister mLister;
	private final FeLogicFile mFile;
	private final EditText mName;

	public RenameDlg(FileLister lister, FeLogicFile file) {
		mLister = lister;
		mFile = file;
		LayoutInflater inflater = (LayoutInflater) lister
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.new_folder_dlg, null);
		TextView tv = (TextView) view.findViewById(R.id.new_dir_tv);
		tv.setText(R.string.input_new_name);
		mName = (EditText) view.findViewById(R.id.new_dir_et);
		String name = file.getName();
		mName.setText(name);
		// a file's extension stays out of the selection, so typing keeps it
		int dot = name.lastIndexOf('.');
		// For "report.txt" the selection is 0 to 6, covering "report"; a folder, or a name like
		// ".profile" whose only dot is at 0, is selected whole.
		mName.setSelection(0, file.getType() != 1 && dot > 0 ? dot : name.length());

		AlertDialog dialog = new AlertDialog.Builder(lister).setTitle(R.string.rename)
				.setView(view).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onOk();
					}
				}).create();
		// The keyboard opens with the dialog, and the window pans so the field stays in view.
		dialog.getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	private void onOk() {
		final String name = mName.getText().toString().trim();
		// The comparison uses the trimmed text, so an unchanged name closes the dialog with no
		// action and no message.
		if (name.equals(mFile.getName()))
			return;
		FeDataProvider provider = mFile.getAttachedDataProvider();
		if (provider != null && provider.isNeedBackgroudRunning()) {
			new FeAsyncTask<Void, Void, Integer>(mLister) {
				@Override
				protected Integer doInBackground(Void... params) {
					return rename(name);
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					done(result);
				}
			}.setShowProgress(true).execute();
		} else {
			done(rename(name));
		}
	}

	private int rename(String name) {
		// These characters and an empty name are refused before any file access.
		if (name.length() == 0 || name.contains("?") || name.contains("*") || name.contains(":")
				|| name.contains("\"") || name.contains("<") || name.contains(">")
				|| name.contains("/") || name.contains("\\") || name.contains("|"))
			return RENAME_WRONG_NAME;
		FeLogicFile parent = mFile.getParentLogicFile();
		// A file without a parent cannot be renamed.
		if (parent == null)
			return RENAME_FAIL;
		// The target is resolved in the same parent, and the name holds no slash, so the file
		// never moves to another folder.
		FeLogicFile target = parent.getFile(parent, name);
		// a change of case alone is allowed, unless another file has exactly the new name
		if (target.exists() && (!name.equalsIgnoreCase(mFile.getName()) || isListed(parent, name)))
			return RENAME_EXIST;
		return mFile.renameTo(target.getPath()) ? RENAME_SUCCESS : RENAME_FAIL;
	}

	/**
	 * Exact, case-sensitive match against the folder's listing; a failed listing counts as no
	 * match. Renaming "a.txt" to "A.txt" on a case-insensitive server finds the target existing,
	 * but no child is named exactly "A.txt", so the rename proceeds.
	 */
	private static boolean isListed(FeLogicFile dir, String name) {
		FeLogicFile[] children = dir.listFiles();
		if (children != null) {
			for (FeLogicFile child : children) {
				if (child.getName().equals(name))
					return true;
			}
		}
		return false;
	}

	private void done(int result) {
		int message;
		switch (result) {
		case RENAME_SUCCESS:
			// The old name may still be selected, so the selection is cleared before the list is
			// refreshed.
			FeDataProvider provider = mLister.getCurrentProvider();
			if (provider != null)
				provider.deselectAll();
			mLister.refresh();
			return;
		case RENAME_WRONG_NAME:
			message = R.string.wrong_file_name;
			break;
		case RENAME_EXIST:
			message = R.string.create_file_exist;
			break;
		default:
			message = R.string.rename_fail;
			break;
		}
		// Each failure is reported in a dialog, and the file is left unchanged.
		new AlertDialog.Builder(mLister).setTitle(R.string.error).setMessage(message)
				.setPositiveButton(R.string.Okay, null).show();
	}
}
