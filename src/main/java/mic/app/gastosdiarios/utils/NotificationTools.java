/*
 * Registers the app's only notification channel when constructed: default importance, vibration,
 * and lights in red. Below Android 8, or without the notification service, the constructor does
 * nothing. The system keeps one channel per id, so constructing this again does not add a second
 * channel.
 */
package mic.app.gastosdiarios.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import mic.app.gastosdiarios.R;

/**
 * Creates the notification channel that NotificationReceiver posts on (Android 8 and later).
 */
public class NotificationTools {

    private static final String CHANNEL_ID = "mic.app.gastosdiarios";

    public NotificationTools(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        manager.createNotificationChannel(channel);
    }
}
