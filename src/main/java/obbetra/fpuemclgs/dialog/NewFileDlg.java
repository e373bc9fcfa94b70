/*
 * Prompts for a name, then creates an empty file or a folder in the current directory of the
 * lister's current provider. Confirming runs clickListener, which rejects names containing
 * reserved characters and then calls create. create runs directly or, when the provider needs
 * background running, inside an async task with a progress display. Both paths report the CREATE_
 * result code through showMessage and refresh the lister. Mode NEW_DIR is passed to create as type
 * 1 and NEW_FILE as type 0.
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
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;

/**
 * 额外提供的新建文件(夹)
 * 
 * 
 */
public class NewFileDlg {
	/**
	 * Result codes returned by create and read by showMessage; only CREATE_SUCCESS shows nothing.
	 */
	public final int CREATE_SUCCESS = 0;
	public final int CREATE_WRONG_FILE_NAME = 1;
	public final int CREATE_WRONG_FILE_EXIST = 2;
	public final int CREATE_WRONG_FAIL = 3;
	public final int CREATE_NOT_SUPPORT = 4;
	/**
	 * Constructor modes; these are the reverse of the type values passed on to FeLogicFile.create,
	 * where a folder is 1 and a file is 0.
	 */
	public static final int NEW_DIR = 0;
	public static final int NEW_FILE = 1;
	private FileLister mLister;
	private int mode;
	private View view;

	/**
	 * @param context
	 * @param currentPath
	 * @param mode
	 *            新建文件夹，0； 新建文件，1
	 */
	public NewFileDlg(FileLister context, String currentPath, int mode) {
		mLister = context;
		this.mode = mode;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.new_folder_dlg, null);
		EditText et = (EditText) view.findViewById(R.id.new_dir_et);
		TextView tv = (TextView) view.findViewById(R.id.new_dir_tv);
		// Any mode other than NEW_DIR is handled as a new file.
		if (mode == NEW_FILE) {
			tv.setText(R.string.input_new_file_name);
		}
		if (mode == NEW_DIR) {
			tv.setText(R.string.input_new_folder_name);
			et.setText(R.string.default_new_folder_name);
			et.setSelectAllOnFocus(true);
		} else {
			// 选中默认文件名中扩展名之前的部分
			tv.setText(R.string.input_new_file_name);
			et.setText(R.string.new_file);
			// Selects the default name up to its last dot. Example: for "new.txt" the dot is at 3,
			// so "new" is selected. With no dot, lastIndexOf gives -1, max clamps it to 0, and
			// nothing is selected.
			et.setSelection(0, Math.max(0, context.getString(R.string.new_file).lastIndexOf(".")));
		}

		AlertDialog dialog = new AlertDialog.Builder(mLister)
				.setTitle(mode == NEW_DIR ? R.string.create_new_folder : R.string.create_empty_file).setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clickListener();
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Clears the no-focus and alternate input-method flags on the lister
						// window, unless the lister is finishing.
						if (mLister != null && !mLister.isFinishing()) {
							mLister.getWindow().clearFlags(
									android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
											| android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						}
					}
				}).create();
		// Opens the soft keyboard with the dialog and pans the window so the field stays visible.
		dialog.getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * 点解监听，捕获用户输入的文件名，新建文件
	 */
	public void clickListener() {
		EditText et = (EditText) view.findViewById(R.id.new_dir_et);
		// 新建文件
		String name = et.getText().toString();
		if (name != null) {
			// Only leading and trailing whitespace is removed; an empty name is not rejected here.
			name = name.trim();
			FeDataProvider provider = mLister.getCurrentProvider();
			int ret;
			// Rejects the characters ? * : " < > / \ | anywhere in the name.
			if (name.contains("?") || name.contains("*") || name.contains(":") || name.contains("\"")
					|| name.contains("<") || name.contains(">") || name.contains("/") || name.contains("\\")
					|| name.contains("|")) {
				ret = CREATE_WRONG_FILE_NAME;
				showMessage(ret);
			} else if (mode == NEW_DIR) {
				// Providers that are not FeLogicFileDataProvider get no create and no message.
				if (provider instanceof FeLogicFileDataProvider) {
					FeLogicFileDataProvider fileProvider = (FeLogicFileDataProvider) provider;
					if (provider.isNeedBackgroudRunning()) {
						backgroudCreate(fileProvider, name, 1);
					} else {
						ret = create(fileProvider, name, 1);
						showMessage(ret);
						mLister.refresh();
					}
				}
 			} else {
				if (provider instanceof FeLogicFileDataProvider) {
					FeLogicFileDataProvider fileProvider = (FeLogicFileDataProvider) provider;
					if (provider.isNeedBackgroudRunning()) {
						backgroudCreate(fileProvider, name, 0);
					} else {
						ret = create(fileProvider, name, 0);
						showMessage(ret);
						mLister.refresh();
					}
				}
 			}
		}
	}

	/**
	 * 真实新建文件文件夹
	 * 
	 * @param fileProvider
	 * @param name
	 * @param mode
	 * @return
	 */
	private int create(FeLogicFileDataProvider fileProvider, String name, int mode) {
		// Returns CREATE_NOT_SUPPORT when there is no current folder and CREATE_WRONG_FILE_EXIST
		// when the name is already present. Otherwise it returns the result of the create call.
		FeLogicFile fileNow = fileProvider.getCurrentPathLogicFile();
		if (fileNow == null) {
			return CREATE_NOT_SUPPORT;
		}
		if (!fileNow.getFile(fileNow, name).exists()) {
			if (!fileNow.create(name, mode)) {
				return CREATE_WRONG_FAIL;
			} else {
				return CREATE_SUCCESS;
			}

		} else {
			return CREATE_WRONG_FILE_EXIST;
		}

	}

	private void backgroudCreate(final FeLogicFileDataProvider fileProvider, final String name, final int mode) {
		// create runs off the UI thread and the result is shown in onPostExecute. A cancelled task
		// only refreshes the lister and shows no message.
		new FeAsyncTask<Void, Void, Integer>(mLister) {

			@Override
			protected Integer doInBackground(Void... params) {
				return create(fileProvider, name, mode);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				showMessage(result);
				mLister.refresh();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				mLister.refresh();
			}
		}.setShowProgress(true).setTitle(mode == 1 ? R.string.new_folder : R.string.create_empty_file).execute();
	}

	public void showMessage(int result) {
		String msg = "";
		switch (result) {
		// Success returns early, and unknown codes fall through to default; neither shows a
		// dialog.
		case CREATE_SUCCESS:
			// create ok,,do nothing
			return;
		case CREATE_WRONG_FILE_NAME:
			msg = "wrong_file_name";
			new AlertDialog.Builder(mLister).setTitle(R.string.error)
					.setMessage(msg == "wrong_file_name" ? R.string.wrong_file_name : Integer.parseInt(msg)).show();
			break;
		case CREATE_WRONG_FILE_EXIST:
			msg = "file_exist";
			new AlertDialog.Builder(mLister).setTitle(R.string.error)
					.setMessage(msg == "file_exist" ? R.string.create_file_exist : Integer.parseInt(msg)).show();
			break;

		case CREATE_WRONG_FAIL:
			msg = "fail";
			new AlertDialog.Builder(mLister).setTitle(R.string.error)
					.setMessage(msg == "fail" ? R.string.create_fail : Integer.parseInt(msg)).show();
			break;

		case CREATE_NOT_SUPPORT:
			msg = "support";
			new AlertDialog.Builder(mLister).setTitle(R.string.error)
					.setMessage(msg == "support" ? R.string.not_support : Integer.parseInt(msg)).show();
			break;
		default:
			break;
		}
	}

}
