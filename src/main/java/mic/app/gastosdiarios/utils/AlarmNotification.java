/*
 * Schedules, checks and cancels a single reminder alarm that broadcasts to NotificationReceiver,
 * and stores the chosen time in shared preferences. set() finds the next time the given hour and
 * minute occur, registers a PendingIntent with the AlarmManager, then calls confirmAlarm, which
 * reads the schedule back through isSetAlarm. Each PendingIntent here uses request code 0 and the
 * same intent, so set, isSetAlarm and cancel all refer to the same alarm. save only stores values
 * and schedules nothing.
 */
package mic.app.gastosdiarios.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import mic.app.gastosdiarios.R;

public class AlarmNotification {
    private static final String TAG = "NOTIFICATIONS";
    private final AlarmManager alarmManager;
    private final Context context;
    private final Function func;
    private final boolean isConfirmationVisible;

    public AlarmNotification(Context context, boolean isConfirmationVisible) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
        this.func = new Function(context);
        this.isConfirmationVisible = isConfirmationVisible;
    }

    private String calendarToString(Calendar calendar) {
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH) + 1;
        int y = calendar.get(Calendar.YEAR);
        return func.doubleDigit(d) + "/" + func.doubleDigit(m) + "/" + y;
    }

    /**
     * Runs after the alarm is registered, so isSetAlarm normally finds it. The message is always
     * logged, and it is also shown as a long toast when the constructor asked for confirmations.
     */
    private void confirmAlarm(Calendar calendar, String day) {
        if (isSetAlarm()) {
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            int m = calendar.get(Calendar.MINUTE);

            String enabled = func.getstr(R.string.notifications_enabled);
            String date = calendarToString(calendar);
            String time = func.doubleDigit(h) + ":" + func.doubleDigit(m) + " " + func.getstr(R.string.hrs);

            String strConfirm = enabled + "\n" + day + " " + date + "\n" + time;

            //alarm
            if (isConfirmationVisible) {
                Toast.makeText(context, strConfirm, Toast.LENGTH_LONG).show();
            }
            Log.i(TAG, strConfirm);
        } else {
            Log.i(TAG, "Alarm is not active!");
        }
    }

    /**
     * Splits a millisecond count into whole days, hours, minutes and seconds, subtracting each
     * unit before taking the next. For example, 90061000 gives "1 Days 1 Hours 1 Minutes 1
     * Seconds". Leftover milliseconds are dropped, and negative input throws.
     */
    private String getDuration(long difference) throws IllegalArgumentException {
        if (difference < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        long days = TimeUnit.MILLISECONDS.toDays(difference);
        difference -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(difference);
        difference -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
        difference -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);

        return (days + " Days " + hours + " Hours " + minutes + " Minutes " + seconds + " Seconds");
    }

    private Intent getIntent() {
        Intent intentAlarm = new Intent(context, NotificationReceiver.class);
        intentAlarm.setAction(NotificationReceiver.ACTION_ALARM_RECEIVER);
        return intentAlarm;
    }

    /**
     * The first two lines print absolute times as durations since the epoch. set only passes a
     * calendarTime that is not earlier than currentTime, so the difference never reaches
     * getDuration as a negative value.
     */
    private void messageLog(long currentTime, long calendarTime) {
        long difference = calendarTime - currentTime;
        Log.i(TAG, "now: " + currentTime + " = " + getDuration(currentTime));
        Log.i(TAG, "calendar: " + calendarTime + " = " + getDuration(calendarTime));
        Log.i(TAG, "alarm: " + difference + " = " + getDuration(difference));
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating anything when no alarm is pending, so
     * nothing happens in that case. Cancelling the PendingIntent itself as well makes a later
     * isSetAlarm return false.
     */
    public void cancel() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public boolean isSetAlarm() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    public void save(int h, int m, boolean isEnabled) {
        SharedPreferences preferences = func.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("notification_hours", h);
        editor.putInt("notification_minutes", m);
        editor.putBoolean("notifications_enabled", isEnabled);
        editor.apply();
    }

    /**
     * Seconds and milliseconds are zeroed so the alarm fires on the minute. If that time has
     * already passed today, one day is added. For example, at 14:30 a request for 9:00 fires at
     * 9:00 tomorrow and the message says tomorrow, while a request for 18:00 stays today.
     */
    public void set(int h, int m) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, m);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long calendarTime = calendar.getTimeInMillis();
        String day = func.getstr(R.string.today);
        if (calendarTime < currentTime) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);//move to next day
            day = func.getstr(R.string.tomorrow);
            calendarTime = calendar.getTimeInMillis();//get after add() next day
        }
        messageLog(currentTime, calendarTime);
        // FLAG_UPDATE_CURRENT reuses and updates a matching PendingIntent, so calling set again
        // replaces the earlier schedule instead of adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        //setup the alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarTime, pendingIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendarTime,
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        }
        confirmAlarm(calendar, day);
    }
}
