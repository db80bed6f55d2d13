/*
 * Turns a fired reminder alarm into a status-bar notification. The alarm intent supplies the text
 * under alarm_message and the app name is the title. Tapping the notification starts the package's
 * launch activity and dismisses the notification.
 */
package it.galsatia.redbitsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reminder alarms that RBUtils.scheduleLocalNotifications sets and posts a
 * notification that opens the game.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares one PendingIntent,
		// which is refreshed in place.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("alarm_message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is used each time, so a later reminder replaces one still on screen instead of
		// stacking beside it.
		manager.notify(0, notification);
	}
}
