package obbetra.fpuemclgs.notificationbar;

import android.app.PendingIntent;

/**
 * Receives the progress of a long transfer (send, receive, unpack, download) and shows it,
 * usually in a notification.
 */
public interface ProgressUpdater {

	void setMax(int max);

	void setValue(int value);

	void setValue(int max, int value);

	/** Removes what the updater shows. */
	void clear();

	/** The secondary text (what is being done now). */
	void setInfo(String info);

	/** Shows a short message as a toast. */
	void setToast(String text);

	/** The title (usually the name of the file being handled). */
	void setName(String name);

	/** What happens when the user taps the notification. */
	void setContentIntent(PendingIntent intent);

	void setIcon(int iconId);
}
