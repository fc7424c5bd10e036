/*
 * Called by the system for each alarm broadcast; it builds and posts one notification from the
 * intent alone, titled with the app name.
 */
package jp.ks.dn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification of an alarm that Dn set: the extras give its id and message. Tapping it
 * opens Dn and clears it.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives 0, so all such alarms share notification 0.
		int id = intent.getIntExtra("notification_id", 0);

		// The id doubles as the request code, so each id gets its own PendingIntent rather than
		// sharing one.
		PendingIntent content = PendingIntent.getActivity(context, id,
				new Intent(context, Dn.class), 0);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(content)
				.setAutoCancel(true)
				.build();

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again under an id that is still shown replaces that notification.
		nm.notify(id, notification);
	}
}
