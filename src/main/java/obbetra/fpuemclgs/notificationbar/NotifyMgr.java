package obbetra.fpuemclgs.notificationbar;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import obbetra.fpuemclgs.FeMarketRunnable;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;

/**
 * The app's own notifications in the status bar (progress notifications are posted by their
 * ProgressUpdater). FeApp makes one at start-up.
 */
public class NotifyMgr {

	private static final String CHANNEL_ID = "fe_general";
	private static final int MARKET_ACTIVITY_ID = 21001;
	private static final int APP_ICON_ID = 21000;

	private final Context mContext;
	private final NotificationManager mManager;

	public NotifyMgr(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					mContext.getString(R.string.notify_channel_general),
					NotificationManager.IMPORTANCE_DEFAULT);
			mManager.createNotificationChannel(channel);
		}
	}

	/** Removes every notification the app has posted. */
	public void removeAll() {
		mManager.cancelAll();
	}

	/**
	 * Shows (show true) or removes the app's ongoing icon in the status bar (the "notification
	 * icon" setting); tapping it opens the main screen.
	 */
	@SuppressWarnings("deprecation")
	public void showAppIcon(boolean show) {
		if (!show) {
			mManager.cancel(APP_ICON_ID);
			return;
		}
		Intent intent = new Intent(mContext, FileLister.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(mContext, CHANNEL_ID)
				: new Notification.Builder(mContext);
		builder.setSmallIcon(R.drawable.img_folder_icon)
				.setContentTitle(mContext.getString(R.string.app_name)).setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(mContext, APP_ICON_ID, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		mManager.notify(APP_ICON_ID, builder.getNotification());
	}

	/**
	 * Shows (show true) the promotion campaign's notification, titled with the campaign's name and
	 * worded with its description; tapping it starts intent. With show false the notification is
	 * removed (after the user has taken part); intent and info are then not used.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void showMarketActivityNotify(FileLister lister, boolean show, Intent intent,
			FeMarketRunnable.FeMarketInfo info) {
		if (!show) {
			mManager.cancel(MARKET_ACTIVITY_ID);
			return;
		}
		Context context = lister != null ? lister : mContext;
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID)
				: new Notification.Builder(context);
		String title = info != null && info.name != null ? info.name
				: context.getString(R.string.app_name);
		builder.setSmallIcon(R.drawable.img_market_notify_icon).setContentTitle(title)
				.setTicker(title).setWhen(System.currentTimeMillis()).setAutoCancel(true);
		if (info != null && info.desc != null)
			builder.setContentText(info.desc);
		if (intent != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, MARKET_ACTIVITY_ID, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		mManager.notify(MARKET_ACTIVITY_ID, builder.getNotification());
	}
}
