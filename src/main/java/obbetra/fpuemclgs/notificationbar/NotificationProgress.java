/*
 * Drives a single progress notification identified by the given id. The constructor only stores
 * title, text, icon and intents. startNotification must run before any update, because it builds
 * the notification. On ICE_CREAM_SANDWICH and later it also builds the Builder that later calls
 * modify; below that it builds a custom RemoteViews layout. Progress arrives either as max and
 * index, or as a chunk length added to the accumulated history and measured against maxLength.
 * Once the instance is finished or cancelled, further progress calls are ignored.
 */
package obbetra.fpuemclgs.notificationbar;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.SysInfo;

public class NotificationProgress implements NotificationProgressInterface {

	private Context context;
	private NotificationManager mNotificationManager;
	private Notification notification;

	private Notification.Builder builder;
	private RemoteViews mRemoteViews;

	private int iconId = 0;
	private String contentTitle = "";
	private String contentText = "";
	private long maxLength = 0;
	private PendingIntent contentIntent;
	private PendingIntent deleteIntent;
	private int notification_id = 0;

	/**
	 * Amount already counted in earlier rounds: with history 300, a changeProgress(200) and
	 * maxLength 1000 shows 500 of 1000.
	 */
	private long historyLength = 0;
	/**
	 * When true, reaching index >= max marks the instance finished so later progress calls are
	 * dropped.
	 */
	private boolean showFinish = false;
	private boolean isFinish = false;

	/**
	 * @param id
	 * @param iconId
	 * @param title
	 * @param text
	 * @param contentIntent
	 * @param deleteIntent
	 * @param context
	 */
	public NotificationProgress(int id, int iconId, String title, String text,
			PendingIntent contentIntent, PendingIntent deleteIntent, Context context) {
		this.iconId = iconId;
		this.contentTitle = title;
		this.contentText = text;
		this.contentIntent = contentIntent;
		this.deleteIntent = deleteIntent;
		this.context = context;
		this.notification_id = id;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setShowFinish(boolean isShowFinish) {
		this.showFinish = isShowFinish;
	}

	public int getId() {
		return notification_id;
	}

	/**
	 * Calling any update method before this leaves builder or mRemoteViews null.
	 */
	public void startNotification() {
		createNotification();
		mNotificationManager.notify(notification_id, notification);
	}

	@Override
	public void setMaxLength(long length) {
		this.maxLength = length;
	}

	/**
	 * add the length we have put before
	 * 
	 * @param length
	 */
	public void addHistoryLength(long length) {
		historyLength += length;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void createNotification() {

		// Newer platforms use the Builder with standard progress; older ones get an ongoing
		// notification, which the user cannot swipe away, carrying the custom progress layout.
		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new Notification.Builder(context);

			builder.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setContentIntent(contentIntent)
					.setSmallIcon(iconId).setAutoCancel(false);
			builder.setDeleteIntent(deleteIntent);
			notification = builder.getNotification();
		} else {
			notification = new Notification();
			notification.icon = iconId;
			notification.tickerText = contentText;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			notification.contentIntent = contentIntent;
			notification.deleteIntent = deleteIntent;
			// 创建自己的view
			mRemoteViews = new RemoteViews(context.getPackageName(),
					R.layout.progressbar_notification);
			mRemoteViews.setImageViewResource(R.id.image, iconId);
			notification.contentView = mRemoteViews;
		}
	}

	@SuppressLint("NewApi")
	public void showLoading() {
		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Zero max and progress with indeterminate set to true shows a spinning bar until real
			// progress arrives.
			builder.setProgress(0, 0, true);
			mNotificationManager.notify(notification_id, builder.getNotification());
		} else {
			mRemoteViews.setProgressBar(R.id.progressBar, 0, 0, true);
			notification.contentView = mRemoteViews;
			mNotificationManager.notify(notification_id, notification);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void changeContextTitle(String title) {
		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder.setContentTitle(title);
			mNotificationManager.notify(notification_id, builder.getNotification());
		} else {
			// On the legacy path only the ticker text changes, because the custom layout has no
			// title view set here.
			notification.tickerText = title;
			mNotificationManager.notify(notification_id, notification);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public synchronized void changeProgress(long max, long index) {
		// Stops a late update from re-posting a notification that was cancelled or already
		// finished.
		if(isFinish){
			return;
		}
		
		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder.setProgress((int) max, (int) index, false);
			mNotificationManager.notify(notification_id, builder.getNotification());
		} else {
			mRemoteViews.setProgressBar(R.id.progressBar, (int) max, (int) index,
					false);
			notification.contentView = mRemoteViews;
			mNotificationManager.notify(notification_id, notification);
		}

		// The final frame is still posted before the flag is set, so the full bar remains visible
		// while later updates are skipped; the notification is not removed.
		if (showFinish) {
			if (index >= max) {
				notificaionFinish();
			}
		}
	}

	@Override
	public void cancel() {
		// The flag is set first so progress calls arriving afterwards return early instead of
		// posting the id again.
		isFinish = true;
		mNotificationManager.cancel(notification_id);
	}

	/**
	 * set finish true means that it should finish, false means continue
	 * 
	 * @param finish
	 */
	public void setFinish(boolean finish) {
		// Passing false re-enables progress updates after cancel or finish.
		this.isFinish = finish;
	}

	@Override
	public boolean hasFinish() {
		return isFinish;
	}

	public void notificaionFinish() {
		this.isFinish = true;
	}

	@Override
	public synchronized void changeProgress(long length) {
		// Both overloads are synchronized on this instance, so the reentrant call does not block.
		long currentLength = historyLength + length;
		changeProgress(maxLength, currentLength);
	}

}
