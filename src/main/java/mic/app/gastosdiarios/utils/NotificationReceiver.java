/*
 * Builds and posts a reminder notification each time this receiver gets a broadcast, then
 * schedules the next one. The text rotates through ten string resources, and the index of the next
 * one is kept in shared preferences under notification_message, so the rotation carries over
 * between alarms and process restarts. onReceive first stores the context, a Function helper and
 * the preferences in fields, because getListMessages and setRepeating read those fields and must
 * run after that setup. Tapping the notification opens ActivityAddRecords.
 */
package mic.app.gastosdiarios.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;

/**
 * ---------------------------------------- NOTIFICATION -------------------------------------------------
 * BroadcastReceiver called when the alarm fires. This is a simple subclass of BroadcastReceiver and
 * serves as the hook for receiving alarms.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * onReceive never checks the incoming intent's action, so any broadcast delivered to this
     * receiver posts the notification.
     */
    public static final String ACTION_ALARM_RECEIVER = "NOTIFICATION_ALARM";

    private Function function;
    private Context context;
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        function = new Function(context);
        preferences = function.getSharedPreferences();

        // Index into the list from getListMessages; 0 on the first run, which selects the first
        // message.
        int selectedMessage = preferences.getInt("notification_message", 0);

        List<String> list = getListMessages();
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.daily_expenses_3);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Request code 0 with the same target intent means every reminder shares one pending
        // intent for ActivityAddRecords.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, ActivityAddRecords.class), 0);

        Notification notification = new NotificationCompat.Builder(context, "mic.app.gastosdiarios")
                .setContentIntent(contentIntent)
                .setContentTitle(function.getstr(R.string.app_name))
                .setContentText(list.get(selectedMessage))
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.icon_notifications)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.RED, 3000, 3000)
                .setSound(sound)
                .build();

        // Dismiss the notification when the user selects it
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Send the notification to the system
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 replaces any reminder still showing instead of stacking a new one.
        if (notificationManager != null) notificationManager.notify(0, notification);

        // Update notification message
        selectedMessage++;
        // Wraps to match the ten entries of getListMessages: after showing index 9 the counter
        // becomes 10 and resets to 0, so the next alarm starts the cycle again.
        if (selectedMessage >= 10) selectedMessage = 0;
        preferences.edit().putInt("notification_message", selectedMessage).apply();

        // Set again the alarm
        setRepeating();
    }

    /**
     * The list order is the rotation order, and its size of ten is the bound used by the
     * wrap-around in onReceive.
     */
    private List<String> getListMessages() {
        List<String> list = new ArrayList<>();
        list.add(function.getstr(R.string.notification_message_01));
        list.add(function.getstr(R.string.notification_message_02));
        list.add(function.getstr(R.string.notification_message_03));
        list.add(function.getstr(R.string.notification_message_04));
        list.add(function.getstr(R.string.notification_message_05));
        list.add(function.getstr(R.string.notification_message_06));
        list.add(function.getstr(R.string.notification_message_07));
        list.add(function.getstr(R.string.notification_message_08));
        list.add(function.getstr(R.string.notification_message_09));
        list.add(function.getstr(R.string.notification_message_10));
        return list;
    }

    /**
     * Re-arms the alarm for the stored time, defaulting to 20:30 when no time was saved; each
     * delivery schedules the next one here.
     */
    private void setRepeating() {
        int hours = preferences.getInt("notification_hours", 20);
        int minutes = preferences.getInt("notification_minutes", 30);
        new AlarmNotification(context, false).set(hours, minutes);
    }

}
