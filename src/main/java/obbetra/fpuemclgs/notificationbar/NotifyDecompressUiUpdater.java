/*
 * Shows extraction progress as a notification that, when tapped, opens the file lister at the
 * extracted folder. init takes a fresh id from a static counter and wraps the folder intent in a
 * PendingIntent. It then creates either a Builder (ICE_CREAM_SANDWICH and later) or a legacy
 * notification with a custom RemoteViews layout. Progress calls go through the Builder, which
 * posts at once, or through notifyNotation on older platforms. There, setInfo, setName and setIcon
 * only edit the layout, and the change appears with the next progress post.
 */
package obbetra.fpuemclgs.notificationbar;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.Shortcut;
import obbetra.fpuemclgs.util.SysInfo;

public class NotifyDecompressUiUpdater implements ProgressUpdater {

	/**
	 * Shared by all instances so each extraction gets its own notification id and its own
	 * PendingIntent request code.
	 */
	private static int sNextNotifyId = 21554;
	private int mNotificationId;
	private RemoteViews mRemoteViews;
	private int mProgress = 0;
	private int mProgressMax = 0;
	private NotificationManager mNotificationManager;
	private Intent mIntent;
	private PendingIntent mPendingIntent;
	private String mPath;

	private Notification notification;
	private Notification.Builder builder;

	public NotifyDecompressUiUpdater(Context context, String path) {
		this.mPath = path;
		init(context);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void init(Context context) {
		// The id doubles as the PendingIntent request code, so FLAG_UPDATE_CURRENT cannot
		// overwrite the folder path of another extraction's intent; PendingIntent matching ignores
		// extras.
		mNotificationId = sNextNotifyId++;
		mIntent = new Intent(context, FeUtil.getListerClass());
		// 利用bundle来传intent类型
		Bundle b = new Bundle();
		// The type goes in through a bundle and the path as a separate extra; both land in the
		// same intent extras read by the lister.
		b.putString(Shortcut.EXTRA_TYPE, Shortcut.TYPE_FOLDER);
		mIntent.putExtras(b);
		// 再利用extra来传递路径
		mIntent.putExtra(Shortcut.EXTRA_PATH, mPath);

		mPendingIntent = PendingIntent.getActivity(context,
				mNotificationId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new Notification.Builder(context);

			builder.setContentTitle(context.getString(R.string.unziping))
					.setTicker(context.getString(R.string.unziping))
					.setContentIntent(mPendingIntent)
					.setSmallIcon(R.drawable.img_unzip_notify_icon);
			// Auto-cancel removes the notification once the user taps it to open the folder.
			builder.setWhen(System.currentTimeMillis()).setAutoCancel(true);
			notification = builder.getNotification();
		} else {
			notification = new Notification();
			notification.when = System.currentTimeMillis();
			notification.icon = R.drawable.img_unzip_notify_icon;
			notification.tickerText = context.getString(R.string.unziping);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.contentIntent = mPendingIntent;

			// 创建自己的view
			mRemoteViews = new RemoteViews(context.getPackageName(),
					R.layout.progressbar_notification);
			mRemoteViews.setImageViewResource(R.id.image,
					R.drawable.img_unzip_notify_icon);
		}

	}

	@Override
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void setContentIntent(PendingIntent intent) {
		// A change made through the Builder is not posted here and shows with the next update.
		if (builder != null) {
			builder.setContentIntent(intent);
		} else if (mRemoteViews != null) {
			notification.contentIntent = intent;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void setIcon(int iconId) {
		if (builder != null) {
			builder.setSmallIcon(iconId);
			mNotificationManager.notify(mNotificationId, builder.getNotification());
		} else if (mRemoteViews != null) {
			mRemoteViews.setImageViewResource(R.id.image, iconId);
		}

	}

	public Notification getNotify() {
		return notification;
	}

	public int getNotifyId() {
		return mNotificationId;
	}

	@Override
	public void setMax(int max) {
		this.mProgressMax = max;
	}

	@Override
	public void setValue(int max, int value) {
		// Storing both values keeps setValue(int) and the legacy notifyNotation in step with the
		// latest maximum.
		this.mProgress = value;
		this.mProgressMax = max;

		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			notifyProgress(max, value);
		} else {
			notifyNotation();
		}
	}

	@Override
	public void setValue(int value) {
		// Reuses the maximum stored by setMax or the last setValue(max, value); it is 0 if neither
		// ran.
		this.mProgress = value;
		// the custom view only exists below ICE_CREAM_SANDWICH
		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			notifyProgress(mProgressMax, value);
		} else {
			notifyNotation();
		}
	}

	@SuppressLint("NewApi")
	private void notifyProgress(int max, int index) {
		builder.setProgress(max, index, false);
		mNotificationManager.notify(mNotificationId, builder.getNotification());
	}

	@SuppressWarnings("deprecation")
	public void notifyNotation() {
		// The whole layout is reassigned on every post, so text set earlier by setInfo or setName
		// shows up together with the new progress.
		mRemoteViews.setProgressBar(R.id.progressBar, mProgressMax, mProgress,
				false);
		notification.contentView = mRemoteViews;
		notification.contentIntent = mPendingIntent;
		mNotificationManager.notify(mNotificationId, notification);
	}

	@Override
	public void clear() {
		// Removes the notification by id; the instance can post it again through another progress
		// call.
		mNotificationManager.cancel(mNotificationId);
	}

	@SuppressLint("NewApi")
	@Override
	public void setInfo(String info) {
		// Shown as the notification text on newer platforms, or in the layout's tip text view on
		// the legacy path.
		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& builder != null) {
			builder.setContentText(info);
			mNotificationManager.notify(mNotificationId, builder.getNotification());
		} else {
			mRemoteViews.setTextViewText(R.id.tv_progress_tip, info);
		}
	}

	@Override
	public void setToast(String text) {
		// Goes through FeUtil's toast helper rather than the notification.
		FeUtil.showToastSafeWay(text);
	}

	@SuppressLint("NewApi")
	@Override
	public void setName(String filename) {
		// The file name replaces the "unziping" title on newer platforms; the legacy path writes
		// it into the layout's tip view.
		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& builder != null) {
			builder.setContentTitle(filename);
			mNotificationManager.notify(mNotificationId, builder.getNotification());
		} else {
			mRemoteViews.setTextViewText(R.id.tip, filename);
		}
	}
}
