/*
 * Robolectric tests that walk a free user through the settings screen's reminder, help, contact,
 * rate and about options, and through the expense form's rate question. They check results through
 * shared preferences, the shadow alarm and notification services, toasts, the latest dialog and
 * the intents each activity starts. Most tests open ActivityMain, pick slider row 13 and then a
 * row of listSettings, and the `settings`, `open` and `follow` helpers do this in that order. A
 * reminder is saved as hours and minutes in preferences and armed as an AlarmManager alarm aimed
 * at NotificationReceiver. When that alarm fires, it posts the notification and arms the same
 * minute on the next day.
 */
package mic.app.gastosdiarios.jobs;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityDevelopment;
import mic.app.gastosdiarios.activities.ActivityHelp;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityUpdateTables;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.utils.AlarmNotification;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.NotificationReceiver;

import static mic.app.gastosdiarios.jobs.UserSteps.runLooper;
import static mic.app.gastosdiarios.jobs.UserSteps.waitForLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminder (job 50), help and its hidden taps (23, 55), contact (56), rate and about (57); a free user. */
@RunWith(RobolectricTestRunner.class)
public class ReminderHelpJobsTest {

    private Application app;
    private Function func;
    private SharedPreferences preferences;
    /**
     * Shadow of the application's alarm service, from which tests read the alarms that are armed,
     * replaced or cancelled. No real clock is involved.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        func = new Function(app);
        preferences = func.getSharedPreferences();
        // The application is fetched again before every test, so the preferences and alarms seen
        // here belong to that test only.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void reminderIsTurnedOnAtTheChosenTimeAndOff() {
        // Off, so that the main screen's start arms nothing
        preferences.edit().putBoolean("notifications_enabled", false).apply();
        // The settings list must be on screen before `open` can click one of its rows.
        ActivityMain main = settings();
        Dialog dialog = open(main, 12);
        ((Switch) dialog.findViewById(R.id.switchOnOff)).setChecked(true);
        dialog.findViewById(R.id.imageHoursUp).performClick();
        dialog.findViewById(R.id.imageMinutesDown).performClick();
        // One step up on the hours and one step down on the minutes must land on 21:29, starting
        // from what the dialog shows when no time is stored.
        assertEquals("21", text(dialog.findViewById(R.id.textHours)));
        assertEquals("29", text(dialog.findViewById(R.id.textMinutes)));
        // The time is read before Save so the alarm can be bounded: it must fall strictly after
        // this moment and no more than one day later.
        long now = System.currentTimeMillis();
        dialog.findViewById(R.id.buttonSave).performClick();

        assertFalse(dialog.isShowing());
        // The test checks only the start of the toast, because the toast goes on to say when the
        // alarm rings (today or tomorrow, as the later test shows).
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.notifications_enabled)));
        assertEquals(21, preferences.getInt("notification_hours", 0));
        assertEquals(29, preferences.getInt("notification_minutes", 0));
        assertTrue(preferences.getBoolean("notifications_enabled", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = calendar(alarm.triggerAtTime);
        // The trigger is at 21:29 sharp, with seconds zeroed, whatever second the save happened
        // in.
        assertEquals(Arrays.asList(21, 29, 0), Arrays.asList(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)));
        // Whether the alarm falls today or tomorrow depends on the wall clock. For example, saving
        // at 22:00 arms tomorrow's 21:29, which is 23.5 hours ahead and still within INTERVAL_DAY.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);

        // Reopening the dialog must show the saved state, with the switch already on.
        dialog = open(main, 12);
        Switch onOff = dialog.findViewById(R.id.switchOnOff);
        assertTrue(onOff.isChecked());
        onOff.setChecked(false);
        dialog.findViewById(R.id.buttonSave).performClick();
        assertFalse(preferences.getBoolean("notifications_enabled", true));
        // Saving with the switch off must clear the preference and cancel the alarm, both in the
        // shadow's queue and by AlarmNotification's own check.
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(new AlarmNotification(app, false).isSetAlarm());
    }

    @Test
    public void firedReminderPostsItsNotificationAndArmsTheNextDay() {
        // The alarm that the main screen's start arms, fired at its own minute
        Calendar now = Calendar.getInstance();
        // The current hour and minute are stored so that the alarm armed at startup is the one
        // fired below.
        int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
        preferences.edit().putInt("notification_hours", hour).putInt("notification_minutes", minute)
                .putInt("notification_message", 9).apply();
        Robolectric.buildActivity(ActivityMain.class).setup();
        // The alarm may be armed after setup returns, so the looper is run until one is queued.
        waitForLooper(() -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing only delivers the PendingIntent. Running the looper lets NotificationReceiver
        // post the notification and re-arm the alarm.
        runLooper();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.notification_message_10), shadowOf(notification).getContentText().toString());
        // The notification's channel must be registered with the manager, or the notification
        // would have no channel to belong to.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(ActivityAddRecords.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(0, preferences.getInt("notification_message", -1));

        // The expected next trigger is the same minute on the next day. For example, 14:07:33.512
        // today becomes 14:07:00.000 tomorrow.
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(next.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmTimeAlreadyPastMovesToTomorrow() {
        Calendar now = Calendar.getInstance();
        // The minute of the day, for example 13:05 gives 785.
        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The test is skipped at 00:00 and 23:59, where one minute before or after would cross
        // midnight and change the expected day.
        Assume.assumeTrue(minuteOfDay > 0 && minuteOfDay < 24 * 60 - 1);
        AlarmNotification alarm = new AlarmNotification(app, true);

        // One minute earlier than now (784 gives 13:04) has already passed, so the alarm goes to
        // tomorrow.
        alarm.set((minuteOfDay - 1) / 60, (minuteOfDay - 1) % 60);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.tomorrow)));
        assertEquals(dayOfYear(now, 1), calendar(alarms.peekNextScheduledAlarm().triggerAtTime).get(Calendar.DAY_OF_YEAR));

        // One minute later (786 gives 13:06) is still ahead, so the alarm stays today.
        alarm.set((minuteOfDay + 1) / 60, (minuteOfDay + 1) % 60);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.today)));
        assertEquals(dayOfYear(now, 0), calendar(alarms.peekNextScheduledAlarm().triggerAtTime).get(Calendar.DAY_OF_YEAR));
        // Only one alarm remains, so the second `set` replaced the first alarm rather than adding
        // a new one.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void helpShowsOnlyTheFreeSections() {
        ActivityMain main = settings();
        // Settings row 18 starts ActivityHelp, which `follow` then builds from the started intent.
        open(main, 18);
        AppCompatActivity help = follow(main, ActivityHelp.class);
        assertEquals(View.VISIBLE, help.findViewById(R.id.text_add_income).getVisibility());
        // A free user sees the income help, while the budgets, trends, agenda and accounts
        // sections stay GONE.
        for (int id : new int[]{R.id.layoutBudgets, R.id.layoutTrends, R.id.layoutAgenda, R.id.layoutAccounts}) {
            assertEquals(View.GONE, help.findViewById(id).getVisibility());
        }
    }

    @Test
    public void hiddenHelpTapsFixOldTimesAndOfferTheWeekUpdate() {
        Database database = new Database(app);
        // The movement is stored with a date in day/month/year order and a time in a 12-hour
        // format with "p. m.". The assertions below show the time and date index after the fix.
        database.writeMovement(0, "Cash", "Food", "10", "-", "", "10/05/2020", "03:15:00 p. m.", "", "", true, false);
        // ActivityHelp is built directly here, not through the settings screen.
        AppCompatActivity help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        runLooper();
        View movementList = help.findViewById(R.id.text_movement_list);
        movementList.performClick();
        movementList.performClick();
        runLooper();
        // Two taps must do nothing; only the third one triggers the fix.
        assertNull(ShadowToast.getLatestToast());
        movementList.performClick();
        // The fix may finish after the click returns, so the looper is run until the toast
        // appears.
        waitForLooper(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        try (Cursor c = database.getCursor("SELECT time, date_idx FROM table_movements")) {
            assertTrue(c.moveToFirst());
            // The stored time becomes 12:22 pm, and date_idx is rebuilt as year-month-day with
            // that time, so 10/05/2020 becomes 2020-05-10 12:22:22.
            assertEquals("12:22 pm", c.getString(0));
            assertEquals("2020-05-10 12:22:22", c.getString(1));
        }

        // The budgets section is hidden for a free user; its text keeps the taps
        View budgets = help.findViewById(R.id.text_budgets);
        // Three taps on the budgets text open a confirmation dialog. Its OK button starts
        // ActivityUpdateTables.
        budgets.performClick();
        budgets.performClick();
        budgets.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(ActivityUpdateTables.class.getName(), intent.getComponent().getClassName());
        // The update is started without returning to ActivityMain, with the week update forced
        // both as an intent extra and in preferences.
        assertFalse(intent.getBooleanExtra("start_activity_main", true));
        assertTrue(intent.getBooleanExtra("force_week_update", false));
        assertTrue(preferences.getBoolean("force_week_update", false));
    }

    @Test
    public void contactSendsASuggestionByEmail() {
        ActivityMain main = settings();
        // Settings row 14 starts ActivityDevelopment, which lists 10 contributions.
        open(main, 14);
        AppCompatActivity contact = follow(main, ActivityDevelopment.class);
        assertEquals(10, ((ListView) contact.findViewById(R.id.listContributions)).getAdapter().getCount());
        contact.findViewById(R.id.buttonFAQ).performClick();
        // The FAQ button leads to the help screen.
        assertEquals(ActivityHelp.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());

        contact.findViewById(R.id.buttonSuggestions).performClick();
        Dialog readFaq = ShadowDialog.getLatestDialog();
        // The suggestions button first shows the message_question_14 prompt. Its OK button opens
        // the form.
        assertEquals(app.getString(R.string.message_question_14), text(readFaq.findViewById(R.id.textBody)));
        readFaq.findViewById(R.id.buttonOk).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        View send = form.findViewById(R.id.buttonSend);
        // Send stays disabled until the body has text, and typing enables it.
        assertFalse(send.isEnabled());
        ((EditText) form.findViewById(R.id.editBody)).setText("Please add a dark widget");
        assertTrue(send.isEnabled());
        send.performClick();

        Intent email = chosen(contact);
        // The e-mail goes to support_email, with the app name and version as subject. The body is
        // the typed text, a "\n \n" separator and then the device info.
        assertEquals(app.getString(R.string.support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(func.getAppNameAndVersion(), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Please add a dark widget\n \n" + func.getDeviceInfo()));
        assertFalse(form.isShowing());
    }

    @Test
    public void translationIsCheckedAndSent() {
        // ActivityDevelopment is built without an intent, since the translation form needs no
        // settings path.
        AppCompatActivity contact = Robolectric.buildActivity(ActivityDevelopment.class).setup().get();
        contact.findViewById(R.id.buttonTranslations).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText edit = form.findViewById(R.id.editString);
        View send = form.findViewById(R.id.buttonSend);
        // Sending with no string picked shows message_attention_36 instead of starting anything.
        send.performClick();
        assertEquals(app.getString(R.string.message_attention_36), text(ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)));

        form.findViewById(R.id.spinnerString).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Picking the first string fills the edit box with that string's current text.
        list.performItemClick(null, 0, 0);
        String original = func.getListStrings().get(0);
        assertEquals(original, edit.getText().toString());
        // Sending an unchanged text shows message_attention_15 and starts no activity.
        send.performClick();
        assertEquals(app.getString(R.string.message_attention_15), text(ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)));
        assertNull(shadowOf(contact).getNextStartedActivity());

        edit.setText("Inicio");
        send.performClick();
        Intent email = chosen(contact);
        assertEquals(func.getAppNameAndVersion() + " translation suggestion", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the language name, then the old and new text, each in quotes, joined by
        // "->".
        assertEquals(app.getString(R.string.language) + "\n'" + original + "' \n->\n'Inicio'", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStorePageAndAboutShowsTheVersion() {
        ActivityMain main = settings();
        Dialog rate = open(main, 16);
        // When reached from settings, the rate dialog hides its "don't show" box. The expense-form
        // test below shows the box visible.
        assertEquals(View.GONE, rate.findViewById(R.id.checkDontShow).getVisibility());
        rate.findViewById(R.id.buttonOk).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // OK opens the store page for this package through ACTION_VIEW.
        assertEquals("market://details?id=mic.app.gastosdiarios", store.getDataString());

        Dialog about = open(main, 17);
        // Settings row 17 shows the about dialog, with the app name and version on the first line.
        assertEquals(func.getAppNameAndVersion(), text(about.findViewById(R.id.textLine1)));
        assertEquals(app.getString(R.string.about_text), text(about.findViewById(R.id.textLine2)));
    }

    @Test
    public void rateQuestionComesAtTheTwentiethExpenseAndLaterPostponesIt() {
        Database database = new Database(app);
        // Currencies, accounts and categories are created so the expense form has a category to
        // pick and an account to save into.
        database.createCurrencies();
        database.setISOCode("USD");
        database.createAccounts(true);
        database.createCategories(app.getString(R.string.cash));
        // pager_index opens the expense page, and saved_expenses is 20 so this save becomes the
        // one that asks for a rating.
        preferences.edit().putInt("pager_index", ActivityAddRecords.FRAGMENT_ADD_EXPENSE).putInt("saved_expenses", 20).apply();
        AppCompatActivity activity = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        runLooper();
        View form = null;
        // The expense form is found by scanning the attached fragments for FragmentAddExpense.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentAddExpense) form = fragment.getView();
        }
        form.findViewById(R.id.spinnerCategory).performClick();
        ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertTrue(categories.getAdapter().getItem(0) instanceof ModelCategories);
        // The category list must hold ModelCategories rows, and the first one is picked before the
        // amount 12 is entered.
        categories.performItemClick(null, 0, 0);
        ((EditText) form.findViewById(R.id.editAmount)).setText("12");
        form.findViewById(R.id.buttonSave).performClick();

        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Here the rate dialog shows its "don't show" box, unlike when it is opened from settings.
        assertEquals(View.VISIBLE, rate.findViewById(R.id.checkDontShow).getVisibility());
        rate.findViewById(R.id.buttonCancel).performClick();
        // Cancelling sets the next goal to 40 and leaves the count at 21, which includes this
        // save.
        assertEquals(40, preferences.getInt("goal_to_ask", 0));
        assertEquals(21, preferences.getInt("saved_expenses", 0));
        assertFalse(rate.isShowing());
    }

    /**
     * Builds ActivityMain and clicks slider row 13, which brings up the listSettings rows that
     * `open` clicks.
     */
    private ActivityMain settings() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 13, 13);
        runLooper();
        return main;
    }

    /**
     * Clicks a settings row, runs the looper so its dialog is shown, and returns the latest
     * dialog. That may be an older dialog if the row starts an activity instead.
     */
    private static Dialog open(ActivityMain main, int option) {
        ((ListView) main.findViewById(R.id.listSettings)).performItemClick(null, option, option);
        runLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Asserts that the last started activity is `type` and builds it from that same intent, so any
     * extras reach it.
     */
    private static AppCompatActivity follow(AppCompatActivity from, Class<? extends AppCompatActivity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        AppCompatActivity next = Robolectric.buildActivity(type, intent).setup().get();
        runLooper();
        return next;
    }

    /** The e-mail inside the chooser that the activity started. */
    private static Intent chosen(AppCompatActivity activity) {
        // The e-mail is wrapped in an ACTION_CHOOSER intent as EXTRA_INTENT, and must be an
        // ACTION_SEND of type message/rfc822.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        return email;
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Returns the day of the year `days` after `from`. Calendar rolls this over a year's end, for
     * example from 31 December to 1.
     */
    private static int dayOfYear(Calendar from, int days) {
        Calendar calendar = (Calendar) from.clone();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
