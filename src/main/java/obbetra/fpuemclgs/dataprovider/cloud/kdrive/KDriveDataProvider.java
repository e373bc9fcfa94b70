package obbetra.fpuemclgs.dataprovider.cloud.kdrive;

import com.valvolio.java.task.FeAsyncTask;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The Kuaipan (KDrive) page (mode 28). Its sign-in goes through the Kuaipan open API's OAuth:
 * the authorization page lets a request token in, and AcessTokenReceiver exchanges it for the
 * access token.
 */
public class KDriveDataProvider extends CloudDataProvider {

	public KDriveDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider, "kdrive");
	}

	@Override
	protected String getToken() {
		return KDriverUtil.getApiInstance().getSession().isAuth() ? KDriverUtil.getAuthToken() : null;
	}

	@Override
	protected void clearToken() {
		KDriverUtil.getApiInstance().getSession().unAuth();
		KDriverUtil.saveAuthToken(null);
	}

	@Override
	protected void signIn(final String user, final String password) {
		new FeAsyncTask<Void, Void, Boolean>(getLister()) {
			@Override
			protected Boolean doInBackground(Void... params) {
				return KDriverUtil.requestAuthorization(getLister(), user, password);
			}

			@Override
			protected void onPostExecute(Boolean authorized) {
				super.onPostExecute(authorized);
				if (!authorized)
					FeUtil.showToast(getLister(), R.string.cloud_sign_in_failed);
			}
		}.setShowProgress(true, this).execute();
	}
}
