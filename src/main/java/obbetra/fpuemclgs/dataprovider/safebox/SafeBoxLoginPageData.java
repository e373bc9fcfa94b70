/*
 * Guards the safebox with a password page. onCreate marks the box locked and checks whether a
 * password is stored, which decides between setting a new one and checking the stored one; the
 * view shows the confirm field only when setting. onClick validates the typed text, stores or
 * checks it through SafeBoxDataProvider, then unlocks and swaps in the safebox page.
 */
package obbetra.fpuemclgs.dataprovider.safebox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.pagertab.PageFragment;
import obbetra.fpuemclgs.pagertab.pagedata.AbstractPageData;

/**
 * The door of the safebox: the first time it sets the password (typed twice), later it asks for
 * it. A wrong password is refused; the right one replaces this page with the safebox (mode 38).
 */
public class SafeBoxLoginPageData extends AbstractPageData implements View.OnClickListener {

	private boolean mIsNew;
	private TextView mTip;
	private EditText mPassword;
	private EditText mConfirm;

	@Override
	public String getTitle() {
		return mLister.getString(R.string.safebox);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the safebox stays locked until the password is given here
		FeApp.setSafeBoxNeedInputPassword(true);
		// This is decided once per page creation: no stored password means first use, so the
		// set-password layout is shown.
		mIsNew = SafeBoxDataProvider.getPassword() == null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.safebox_login, container, false);
		mTip = (TextView) root.findViewById(R.id.safebox_login_tip);
		mPassword = (EditText) root.findViewById(R.id.safebox_password);
		mConfirm = (EditText) root.findViewById(R.id.safebox_password_confirm);
		Button ok = (Button) root.findViewById(R.id.safebox_login_ok);
		ok.setOnClickListener(this);
		mTip.setText(mIsNew ? R.string.safebox_set_password : R.string.safebox_enter_password);
		mConfirm.setVisibility(mIsNew ? View.VISIBLE : View.GONE);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		refreshToolbar();
	}

	@Override
	public void onClick(View v) {
		String password = mPassword.getText().toString();
		// An empty entry is refused in both modes before any store or check.
		if (password.length() == 0) {
			mTip.setText(R.string.safebox_password_empty);
			return;
		}
		if (mIsNew) {
			if (!password.equals(mConfirm.getText().toString())) {
				mTip.setText(R.string.safebox_password_mismatch);
				// Only the confirm field is cleared on a mismatch, so the first entry stays for a
				// retry.
				mConfirm.setText("");
				return;
			}
			SafeBoxDataProvider.setPassword(password);
		} else if (!SafeBoxDataProvider.checkPassword(password)) {
			mTip.setText(R.string.safebox_wrong_password);
			mPassword.setText("");
			return;
		}
		// The box is unlocked only after a successful set or check; every failing branch above
		// returned with the flag still true.
		FeApp.setSafeBoxNeedInputPassword(false);
		PageFragment fragment = getFragment();
		// This page is popped before the safebox page opens with an empty url.
		fragment.popPageData();
		fragment.gotoDirGeneric("", Mode.SAFE_BOX_MODE);
	}
}
