package obbetra.fpuemclgs.dataprovider.quicksend;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvolio.java.BackgroudTask.BackgroudCallbacks;
import com.valvolio.java.BackgroudTask.BackgroudTask;
import com.valvolio.quicksend.QuickSend;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.pagertab.pagedata.AbstractPageData;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;

/**
 * The quick-send page for files picked on a file page: it lists the files, takes the recipients
 * (e-mail addresses or phone numbers separated by ";", typed or taken from the recent addresses,
 * mode 56) and sends the files to them. Once sent, the page closes.
 */
public class QkHandleSendPageData extends AbstractPageData implements View.OnClickListener {

	/** Whether the tip about phone-number recipients is still to be shown. */
	public static boolean showPhoneDialog = true;

	private static QkHandleSendPageData sInstance;

	private final List<FeLogicFile> mFiles;
	/** Where the files come from: 0 for a file page's selection. */
	private final int mType;
	private EditText mAddress;

	public QkHandleSendPageData(List<FeLogicFile> files, int type) {
		mFiles = new ArrayList<FeLogicFile>(files);
		mType = type;
	}

	/**
	 * Whether a send page is open to take an address.
	 */
	public static boolean isOpen() {
		return sInstance != null && sInstance.mAddress != null;
	}

	/**
	 * Adds recipients (e.g. "a@b.example;") to the open send page's address field.
	 */
	public static void setEmailText(String text) {
		if (!isOpen())
			return;
		EditText address = sInstance.mAddress;
		String now = address.getText().toString().trim();
		if (now.length() > 0 && !now.endsWith(";"))
			now = now + ";";
		address.setText(now + text);
		address.setSelection(address.getText().length());
	}

	@Override
	public String getTitle() {
		return mLister.getString(R.string.quick_send);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sInstance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.qk_send_page, container, false);
		TextView files = (TextView) root.findViewById(R.id.qk_send_files);
		mAddress = (EditText) root.findViewById(R.id.qk_send_address);
		root.findViewById(R.id.qk_send_recent).setOnClickListener(this);
		root.findViewById(R.id.qk_send_button).setOnClickListener(this);
		StringBuilder sb = new StringBuilder();
		long total = 0;
		for (FeLogicFile file : mFiles) {
			sb.append(file.getName()).append('\n');
			total += file.length();
		}
		sb.append(mLister.getString(R.string.quick_send_files_total, mFiles.size(),
				FeUtil.getPrettyFileSize(total)));
		files.setText(sb.toString());
		return root;
	}

	@Override
	public void onDestroy() {
		if (sInstance == this)
			sInstance = null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.qk_send_recent) {
			getFragment().gotoDirGeneric("", Mode.QUICK_SEND_EMAIL_LIST_MODE);
		} else if (v.getId() == R.id.qk_send_button) {
			send();
		}
	}

	/**
	 * Sends the files to the recipients typed, with the upload's progress in a dialog.
	 */
	private void send() {
		final String dest = mAddress.getText().toString().trim();
		if (TextUtils.isEmpty(dest) || dest.replace(";", "").trim().length() == 0) {
			FeUtil.showToast(mLister, R.string.quick_send_address_empty);
			return;
		}
		if (!FeLoginProcess.isUserSignIn(mLister)) {
			FeDialog.showQkLoginDialog(mLister);
			return;
		}
		if (!NetworkUtil.showNetworkWarningIfPossibile(mLister,
				mLister.getString(R.string.network_no_connection), null, null))
			return;
		new BackgroudTask(new BackgroudCallbacks() {

			@Override
			public void onStart(BackgroudTask task) {
				task.setDlgTitle(R.string.quick_send, mLister);
				task.setText(R.string.quick_send_sending, mLister);
			}

			@Override
			public void doWork(BackgroudTask task) {
				task.setTag(QuickSend.sendFiles(mLister, mFiles, dest, task));
			}

			@Override
			public void onEnd(BackgroudTask task) {
				int status = task.getTag() == null ? QuickSend.STATUS_FAILED : (Integer) task
						.getTag();
				if (status == QuickSend.STATUS_OK) {
					FeUtil.showToast(mLister, R.string.quick_send_success);
					if (getFragment() != null && getFragment().getPageData() == QkHandleSendPageData.this)
						getFragment().popPageData();
				} else if (status == QuickSend.STATUS_TOKEN) {
					FeDialog.showQkLoginDialog(mLister);
				} else if (status == QuickSend.STATUS_NO_SPACE) {
					FeUtil.showToast(mLister, R.string.quick_send_space_tip);
				} else {
					FeUtil.showToast(mLister, R.string.quick_send_fail);
				}
			}

			@Override
			public void onCancel(BackgroudTask task) {
			}
		}, true, true).start(mLister);
	}
}
