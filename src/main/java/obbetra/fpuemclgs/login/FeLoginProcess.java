/*
 * Shared login-state routines: parsing the login page's "username;token" title into settings,
 * testing for a stored token, and logging out. Logout starts at showLogoutDialog, whose OK button
 * runs logoutProgessTask. That task calls the server's logout address in the background and
 * records in the task tag whether JSON came back. On success, doLogout resets token, name, quota
 * sizes and function switches to free-user defaults. loginProcess and doLogout use FeApp settings
 * without a null check, so those must be set up first.
 */
package obbetra.fpuemclgs.login;

import android.content.Context;
import android.content.DialogInterface;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.java.BackgroudTask.BackgroudCallbacks;
import com.valvolio.java.BackgroudTask.BackgroudTask;
import com.valvolio.quicksend.QuickSend;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.settings.FileGeneralSetting;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.ServerAddress;

/**
 * 
 *         用于FeloginActivity通用的登录过程处理；
 */
public class FeLoginProcess {

	public final static String TOKEN = "Token";

	// 解析服务器传回的Token与UserName
	public static boolean loginProcess(String token_username) {

		// For "alice;abc123" the name is alice and the token abc123; a title without ';', or
		// "alice;" whose trailing empty field split drops, gives one field and returns false;
		// fields after the second are ignored.
		String[] fields = token_username.split(";"); // [0]放的是用户名,[1]放的是Token;
		if (fields.length < 2)
			return false;

		String token = fields[1];
		String uname = fields[0];

		boolean ret = false;
		if (token != null && uname != null) {
			// 保存token与用户名
			FileExpertSettings settings = FeApp.getSettings();
			settings.setFeToken(token);
			settings.setUsername(uname);
			ret = true;
		}
		return ret;
	}

	// isLogin?
	public static boolean isUserSignIn(Context context) { // 用户是否登录
		FileExpertSettings settings = FeApp.getSettings();
		// Falls back to a settings object built from the given context when the app-wide one is
		// not set yet.
		if (settings == null)
			settings = new FileExpertSettings(context);

		// Sign-in is judged only by whether a token is stored, not by the logged-in flag.
		if (settings.getFeToken() == null)
			return false;
		else
			return true;
	}

	// 执行用户的注销过程, 后台服务器返回了json就表示注销成功;
	public static void logoutProgessTask(final Context context) {
		BackgroudTask logoutTask = new BackgroudTask(
				new BackgroudCallbacks() {

					@Override
					public void onStart(BackgroudTask task) {
						task.setDlgTitle(R.string.tip, context);

						task.setText(R.string.quick_send_logouting, context);
					}

					@Override
					public void doWork(BackgroudTask task) {

						String serverStr = ServerAddress
								.getLogOutAddress(context);
						JSONObject jsonObject = NetworkUtil
								.getThenGetResultJson(serverStr,
										QuickSend.getTokenHeader(context), true);
						// Any JSON reply counts as success without its content being read; a null
						// result means failure. The tag carries the outcome from doWork to onEnd.
						if (jsonObject == null) {
							task.setTag(false);
						} else {
							task.setTag(true);
						}
					}

					@Override
					public void onEnd(BackgroudTask task) {
						// Boolean.TRUE.equals treats a null or non-Boolean tag as failure instead
						// of throwing.
						boolean isSuccess = Boolean.TRUE.equals(task.getTag());

						if (isSuccess) {
							// Local state is cleared only after the server answered, so a failed
							// request leaves the user logged in locally.
							doLogout(context);
							FeUtil.showToastSafeWay(R.string.logout_ok);
						} else {
							FeUtil.showToastSafeWay(R.string.logout_fail);
						}

					}

					@Override
					public void onCancel(BackgroudTask task) {
					}
				});

		logoutTask.start(context);
	}

	public static void doLogout(Context context) {

		// Clears all local login state and restores free-user defaults: two download tasks and
		// two download threads.
		FeApp.getSettings().setFeToken(null);
		FeApp.getSettings().setLoggedIn(false);

		FeApp.getSettings().setQkTotalSize(0L);
		FeApp.getSettings().setQkMaxSize(0L);
		FeApp.getSettings().setUsername(null);

		FeFunctionSwitch.resetFunction();

		FeApp.getSettings().setDownloadTasksNums(FeFunctionSwitch.DOWNLOAD_TASK_DEFULT_NUMS);
		FeApp.getSettings().setDownloadThreadsNums(FeFunctionSwitch.DOWNLOAD_THREAD_DEFULT_NUMS);

		FeFunctionSwitch
				.setUserRating(FeFunctionSwitch.FE_USER_LEVEL.FREE.toString());

		// The general settings screen is updated only if an instance of it exists.
		if (FileGeneralSetting.getInstance() != null)
			FileGeneralSetting.getInstance().setUsersLogout(
					context.getString(R.string.fe_set_not_login));
	}

	// Tips fro user when he selects the logout button
	public static void showLogoutDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.logout_tip);
		builder.setTitle(R.string.tip);
		builder.setPositiveButton(R.string.Okay,
				new DialogInterface.OnClickListener() { // button

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirmation closes before the logout task starts and shows its own
						// dialog titled with the same tip string.
						dialog.dismiss();

						logoutProgessTask(context);
					}
				});
		// A null listener makes Cancel just close the dialog.
		builder.setNegativeButton(context.getString(R.string.cancel), null);
		builder.show();
	}
}
