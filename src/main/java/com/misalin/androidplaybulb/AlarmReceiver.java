/*
 * Turns an incoming broadcast into a status-bar notification that shows the intent's
 * "alarm_message" text. On API 26 and up it first registers a channel and builds the notification
 * against it; below that it uses the builder that takes no channel.
 */
package com.misalin.androidplaybulb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shows the "alarm_message" of the bulb's timer reports as a notification titled with the app
 * name.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "timer";
	/**
	 * One fixed id, so a later alarm replaces a notification that is still showing instead of
	 * adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;

		// Channels exist only from API 26; creating the same id again on each alarm still leaves a
		// single channel.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("alarm_message"))
				.setAutoCancel(true);

		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
