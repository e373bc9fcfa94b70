package obbetra.fpuemclgs.socialshare;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Shares text to the social networks (Twitter, Facebook, Sina Weibo, Tencent Weibo, Renren), by
 * SMS and by email, and follows the official account.
 * <p>
 * Stand-in for the social networks' clients, which cannot be reached here: binding an account
 * stores a token for the service in {@link FileExpertSettings} under the names
 * SocialShareSettings reads ("Twitter", "Facebook", "WeiboV2", "Tencent", "Renren"); a post or a
 * follow is written as one line to the service's outbox, socialshare/&lt;token name&gt;.txt in the
 * app's files folder, instead of being sent. SMS and email are handed to the system's apps.
 */
public class SocialShareUtil {

	private static final String OUTBOX_DIR = "socialshare";

	/**
	 * The token name of a service given by its string resource, or null for SMS, email and
	 * unknown ids.
	 */
	private static String getTokenName(int service) {
		if (service == R.string.twitter) {
			return "Twitter";
		} else if (service == R.string.facebook) {
			return "Facebook";
		} else if (service == R.string.sweibo) {
			return "WeiboV2";
		} else if (service == R.string.tweibo) {
			return "Tencent";
		} else if (service == R.string.renren) {
			return "Renren";
		}
		return null;
	}

	/**
	 * Drops the client's session of the service: the account is no longer bound.
	 */
	public static void cleanServer(int service) {
		String name = getTokenName(service);
		Context context = getContext();
		if (name != null && context != null) {
			getSettings(context).setAuthToken(name, null);
		}
	}

	/**
	 * Follows the official account on the service, binding the account first when needed.
	 */
	public static void followFilexpert(int service, Context context) {
		if (publish(context, service, "follow: official account")) {
			FeUtil.showToast(context, context.getString(R.string.social_followed,
					context.getString(service)));
		}
	}

	/**
	 * Posts comment to the service, or opens the SMS or email app with it.
	 */
	public static void writeComment(String comment, int service) {
		Context context = getContext();
		if (context == null) {
			return;
		}
		Intent intent = null;
		if (service == R.string.sms) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", comment);
		} else if (service == R.string.gmail) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_TEXT, comment);
		}
		if (intent != null) {
			if (!(context instanceof FileLister)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else if (publish(context, service, comment)) {
			FeUtil.showToast(context, context.getString(R.string.social_posted,
					context.getString(service)));
		}
	}

	/**
	 * Binds the account if it is not bound yet, then writes text to the service's outbox.
	 */
	private static boolean publish(Context context, int service, String text) {
		String name = getTokenName(service);
		if (name == null) {
			return false;
		}
		FileExpertSettings settings = getSettings(context);
		if (settings.getAuthToken(name) == null) {
			settings.setAuthToken(name, UUID.randomUUID().toString());
			FeUtil.showToast(context, context.getString(R.string.social_bound,
					context.getString(service)));
		}
		File dir = new File(context.getFilesDir(), OUTBOX_DIR);
		dir.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, name + ".txt"), true);
			out.write((text.replace('\n', ' ') + "\n").getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static Context getContext() {
		if (FileLister.getInstance() != null) {
			return FileLister.getInstance();
		}
		return FeApp.getInstance();
	}

	private static FileExpertSettings getSettings(Context context) {
		FileExpertSettings settings = FeApp.getSettings();
		return settings != null ? settings : new FileExpertSettings(context);
	}
}
