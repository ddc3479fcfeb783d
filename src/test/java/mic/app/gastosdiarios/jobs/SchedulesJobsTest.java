/*
 * Drives ActivityMain's frequent-records screen through Robolectric. Each test checks both what
 * the screens show and the rows written to table_automatics and table_movements. Each test starts
 * the server from UserSteps on a fresh temporary folder, opens the screen through the drawer, and
 * works the dialogs in turn through ShadowDialog.getLatestDialog, so each step reads whichever
 * dialog the previous click opened. Expected dates are built relative to today by day and written
 * by format in the same dd/MM/yyyy text that dates reads back from the records. Two tests call
 * Schedules and Database directly to check the date arithmetic without the screen.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Schedules;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.idleSecond;
import static mic.app.gastosdiarios.jobs.UserSteps.startServer;
import static mic.app.gastosdiarios.jobs.UserSteps.text;
import static mic.app.gastosdiarios.jobs.UserSteps.waitForSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Scheduled (frequent) records: the operation, its created records, the due records at the start. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesJobsTest {

    /**
     * A new folder for every test, removed by JUnit afterwards; its root is what startServer is
     * given, so each test's server begins on an empty folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private Application app;
    /**
     * Null at the start of every test, since JUnit makes a new instance per test method;
     * openFrequentRecords builds the activity only while it is still null, and
     * dueRecordsAreMadeAtTheMainScreenStart sets it itself.
     */
    private ActivityMain main;
    private Database database;
    private Function func;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, and stopped in tearDown even when the test fails.
        server = startServer(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        func = new Function(app);
        database = new Database(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Worked case for period 2 (fortnightly, per the comment below): from day -20 the records fall
     * on day -20 and day -6, and the next date is day +8. Two records of the form's 40 give the
     * total of 80. Editing and then deleting the same operation shows that an edit leaves the
     * existing records as they were, and that a delete empties both table_automatics and the list.
     */
    @Test
    public void createEditAndDeleteAnOperation() {
        ListView list = openFrequentRecords();
        Dialog dialog = newOperation(2, day(-20));
        dialog.findViewById(R.id.buttonSave).performClick();

        // Fortnightly from 20 days ago: records 20 and 6 days ago, the next one in 8 days
        waitForSeconds(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonViewRecords) != null);
        // The wait ends once the latest dialog has buttonViewRecords, which only the result dialog
        // has; saving finishes in the background, so reading earlier would find the form instead.
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        assertEquals("2 records were created", text(saved, R.id.textLine1));
        assertEquals(app.getString(R.string.operations_next_record) + "\n" + func.getCompleteDate(format(day(8))),
                text(saved, R.id.textLine2));
        // The code ties the operation to its rows in table_movements; it is read once here and
        // reused after the edit to show the same records survive.
        String code = string("SELECT code FROM table_automatics");
        assertEquals(format(day(-20)) + "," + format(day(-6)), dates(code));
        assertEquals(format(day(8)), string("SELECT next_date FROM table_automatics"));

        saved.findViewById(R.id.buttonViewRecords).performClick();
        Dialog records = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) records.findViewById(R.id.listSchedule)).getAdapter().getCount());
        assertEquals(new Currency(app).format(80), text(records, R.id.textTotal));
        records.findViewById(R.id.buttonClose).performClick();

        // Edit: the amount changes, the records already made stay as they are, none is doubled
        menu(list, 0);
        // Entry 0 of the first row's menu reopens the saved operation in the form, where the
        // amount is changed from 40 to 55.
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editAmount)).setText("55");
        dialog.findViewById(R.id.buttonSave).performClick();
        waitForSeconds(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonViewRecords) != null);
        // A delta of 0 demands the stored amount be exactly 55.
        assertEquals(55, Double.parseDouble(string("SELECT amount FROM table_automatics")), 0);
        assertEquals(format(day(-20)) + "," + format(day(-6)), dates(code));

        // Delete the operation
        menu(list, 1);
        // Entry 1 of the row menu asks for confirmation; buttonOk confirms the delete, and
        // idleSecond lets the list refresh before its adapter is counted.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idleSecond();
        assertEquals(app.getString(R.string.message_toast_02), ShadowToast.getTextOfLatestToast());
        assertEquals("0", string("SELECT COUNT(*) FROM table_automatics"));
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Period 1 is weekly. With no weekday picked, the form shows the start date's weekday:
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the week_days array
     * from 0. From day -20 the records fall on days -20, -13 and -6.
     */
    @Test
    public void weeklyOperationWithoutAChosenWeekdayKeepsTheWeekdayOfItsStart() {
        ListView list = openFrequentRecords();
        Dialog dialog = newOperation(1, day(-20));
        String weekday = func.getListFromResource(R.array.week_days).get(day(-20).get(Calendar.DAY_OF_WEEK) - 1);
        assertEquals(weekday, text(dialog, R.id.spinnerEach));
        dialog.findViewById(R.id.buttonSave).performClick();

        waitForSeconds(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonViewRecords) != null);
        String code = string("SELECT code FROM table_automatics");
        assertEquals(format(day(-20)) + "," + format(day(-13)) + "," + format(day(-6)), dates(code));
        // Reopening the saved operation shows it still holds that weekday.
        menu(list, 0);
        assertEquals(weekday, text(ShadowDialog.getLatestDialog(), R.id.spinnerEach));
    }

    /**
     * Rent (period 0, on) gets its records directly before the screen opens; Gym and Old are off,
     * with an empty last date. Rows are used by position: 0 is Rent, 1 is Gym, 2 is Old.
     */
    @Test
    public void createdRecordsAreListedDeletedAndMadeAgain() {
        String code = func.createCode();
        // As these tests use it, the third argument is the period, the fourth the repeat limit,
        // the fifth a weekday and the boolean the enabled flag; the last two strings are dates,
        // here both the start day.
        database.writeAutomatic(0, "Rent", 0, 0, 0, true, "Cash", "Home", 10, "-", "", code, format(day(-2)), format(day(-2)));
        new Schedules(app).createRecordsFromOperation(code);
        for (String title : new String[]{"Gym", "Old"})
            database.writeAutomatic(0, title, 0, 0, 0, false, "Cash", "Home", 10, "-", "", func.createCode(), format(day(-2)), "");
        ListView list = openFrequentRecords();

        // Gym deleted, and Old tapped while Gym's row animates out: the list drops Gym, not Old, before
        // Old's records (none) are asked for
        tapRow(list, 1);
        // Entry 1 on Gym's row followed by buttonOk deletes it. Old's row is tapped before any
        // idling, while Gym's row may still be animating out, so position 2 still points at Old.
        entry(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        tapRow(list, 2);
        idleSecond();
        // After idling, entry 2 of Old's menu opens its records list, which must be empty; that
        // shows the list dropped Gym and kept Old.
        entry(2);
        assertEquals("0", string("SELECT COUNT(*) FROM table_automatics WHERE title='Gym'"));
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listSchedule)).getAdapter().getCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();

        menu(list, 2);
        Dialog records = ShadowDialog.getLatestDialog();
        // Daily from day -2 gives three records, on days -2, -1 and 0.
        assertEquals(3, ((ListView) records.findViewById(R.id.listSchedule)).getAdapter().getCount());
        // Deleting all records also turns the operation off: no dates remain, enabled becomes 0,
        // the dialog shows the inactive text and its delete-all button is disabled.
        records.findViewById(R.id.buttonDeleteAll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals("", dates(code));
        assertEquals("0", string("SELECT enabled FROM table_automatics"));
        assertEquals(app.getString(R.string.operations_inactive), text(records, R.id.textInfo));
        assertFalse(records.findViewById(R.id.buttonDeleteAll).isEnabled());

        // Turned on again: the records from the start date are made again
        menu(list, 3);
        // Entry 3 turns the operation on after confirmation; the records are made again from the
        // start date, so the same three dates return and the result dialog reports three.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        waitForSeconds(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonViewRecords) != null);
        assertEquals(format(day(-2)) + "," + format(day(-1)) + "," + format(day(0)), dates(code));
        assertEquals("1", string("SELECT enabled FROM table_automatics"));
        assertEquals("3 records were created", text(ShadowDialog.getLatestDialog(), R.id.textLine1));
    }

    /**
     * Only the enabled weekly Gym, whose weekday, start and last date are all day -3, gets a
     * record when ActivityMain starts, and its next date moves seven days on to day +4. The
     * disabled Old gets no records.
     */
    @Test
    public void dueRecordsAreMadeAtTheMainScreenStart() {
        String on = func.createCode(), off = func.createCode();
        database.writeAutomatic(0, "Gym", 1, 0, day(-3).get(Calendar.DAY_OF_WEEK), true, "Cash", "Sport", 20, "-", "", on, format(day(-3)), format(day(-3)));
        database.writeAutomatic(0, "Old", 0, 0, 0, false, "Cash", "Sport", 20, "-", "", off, format(day(-3)), format(day(-3)));
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The records are made off the main thread, so the test polls until the first one appears.
        waitForSeconds(() -> !dates(on).isEmpty());
        assertEquals(format(day(-3)), dates(on));
        assertEquals(format(day(4)), string("SELECT next_date FROM table_automatics WHERE code='" + on + "'"));
        assertEquals("", dates(off));
    }

    @Test
    public void nextDateOfTheOtherFrequenciesAndTheRepeatLimit() {
        Schedules schedules = new Schedules(app);
        // Daily and fortnightly (ThemeTest has weekly and monthly)
        assertEquals(3, schedules.getMatches(format(day(-2)), 0, 0, 0));
        // getMatches takes a start date, a period, a day and a repeat limit, and counts the
        // records due up to today; getFinalDate gives the next date after them. Daily from day -2
        // means days -2, -1 and 0, so 3, with the next on day +1. Fortnightly from day -20 means
        // days -20 and -6, so 2, with the next on day +8.
        assertEquals(format(day(1)), schedules.getFinalDate(format(day(-2)), 0, 0));
        assertEquals(2, schedules.getMatches(format(day(-20)), 2, 0, 0));
        assertEquals(format(day(8)), schedules.getFinalDate(format(day(-20)), 2, 0));

        // Every 2, 3 and 6 months on day 1, from the 1st of the month seven months ago
        Calendar first = Calendar.getInstance();
        // The day of month is set before going back seven months, so the date stays on day 1,
        // which every month has.
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.MONTH, -7);
        String start = format(first);
        // Periods 4, 5 and 6 repeat every 2, 3 and 6 months. Counting from month 0: every 2 gives
        // months 0, 2, 4 and 6 (4 matches, next at month 8); every 3 gives 0, 3 and 6 (3, next at
        // 9); every 6 gives 0 and 6 (2, next at 12).
        int[] periods = {4, 5, 6}, matches = {4, 3, 2}, months = {8, 9, 12};
        for (int i = 0; i < periods.length; i++) {
            Calendar next = (Calendar) first.clone();
            next.add(Calendar.MONTH, months[i]);
            assertEquals("period " + periods[i], matches[i], schedules.getMatches(start, periods[i], 1, 0));
            assertEquals("period " + periods[i], format(next), schedules.getFinalDate(start, periods[i], 1));
        }

        // Three repetitions: three records, then nothing more
        String code = func.createCode();
        // Repeat limit 3 on a daily operation from day -9: ten days are due up to today, but only
        // days -9, -8 and -7 are recorded, and updateSchedules adds none.
        database.writeAutomatic(0, "Three", 0, 3, 0, true, "Cash", "Food", 5, "-", "", code, format(day(-9)), format(day(-9)));
        schedules.createRecordsFromOperation(code);
        schedules.updateSchedules();
        assertEquals(format(day(-9)) + "," + format(day(-8)) + "," + format(day(-7)), dates(code));
        assertEquals(3, schedules.getMatches(format(day(-9)), 0, 0, 3));
    }

    /**
     * An empty form is refused with attention_01, an amount alone with attention_02, and the form
     * after tapping imageIncome with attention_11; no operation is written at any step.
     */
    @Test
    public void formChecks() {
        openFrequentRecords();
        ActivityMain.actionButtonAdd.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(app.getString(R.string.message_attention_01), text(ShadowDialog.getLatestDialog(), R.id.textLine1));

        ((EditText) dialog.findViewById(R.id.editAmount)).setText("15");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(app.getString(R.string.message_attention_02), text(ShadowDialog.getLatestDialog(), R.id.textLine1));
        dialog.findViewById(R.id.imageIncome).performClick();
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(app.getString(R.string.message_attention_11), text(ShadowDialog.getLatestDialog(), R.id.textLine1));
        assertEquals("0", string("SELECT COUNT(*) FROM table_automatics"));
    }

    /**
     * Drawer item 12 opens the frequent-records screen. Idling before the click lets the activity
     * finish starting; idling after lets the screen's list fill.
     */
    private ListView openFrequentRecords() {
        if (main == null) main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idleSecond();
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 12, 12);
        idleSecond();
        return main.findViewById(R.id.listOperations);
    }

    // Taps the first row (no licence check here) and chooses an entry of its menu
    private void menu(ListView list, int entry) {
        // Row 0 is the operation most tests have; its menu dialog is then worked by entry.
        tapRow(list, 0);
        entry(entry);
    }

    private static void tapRow(ListView list, int position) {
        // The row view is built from the adapter, so the click handler gets a real row and the
        // adapter's item id, as a user's tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /**
     * Picks by position from the list in the newest dialog, which is the menu that tapRow opened.
     */
    private static void entry(int entry) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, entry, entry);
    }

    // The add form of a new operation, switched on: its period, its start date, 40 and the first category
    private Dialog newOperation(int period, Calendar start) {
        // The add button is a static field on ActivityMain, so the screen must already be open.
        ActivityMain.actionButtonAdd.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.switchOnOff)).setChecked(true);
        pick(dialog, R.id.spinnerFrequent, period);
        // The start date opens a calendar dialog fragment; idleSecond lets the fragment manager
        // add it before it is looked up by its tag.
        dialog.findViewById(R.id.spinnerStartDate).performClick();
        idleSecond();
        DialogFragment calendar = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CALENDAR");
        ((DatePicker) calendar.getDialog().findViewById(R.id.datePicker))
                .updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        // DatePicker months are zero-based like Calendar's, so the Calendar fields pass straight
        // through; buttonYes applies the date to the form.
        calendar.getDialog().findViewById(R.id.buttonYes).performClick();
        ((EditText) dialog.findViewById(R.id.editAmount)).setText("40");
        // Position 0 picks whichever category comes first in the list.
        pick(dialog, R.id.spinnerCategory, 0);
        return dialog;
    }

    /**
     * Clicking the spinner opens its list dialog, and the item is picked by position in that
     * newest dialog.
     */
    private static void pick(Dialog dialog, int spinner, int position) {
        dialog.findViewById(spinner).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, position, position);
    }

    private static Calendar day(int offset) {
        // Calendar.add rolls over the month and the year, so day(-20) early in a month lands in
        // the previous month; the time of day stays as now, which format ignores.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day;
    }

    private static String format(Calendar date) {
        // For example, 5 March 2020 gives 05/03/2020. MONTH is zero-based, hence the +1, and
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d/%02d/%04d", date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.MONTH) + 1, date.get(Calendar.YEAR));
    }

    // The dates of the records of the operation, oldest first
    private String dates(String code) {
        // Gives an empty string when the operation has no records; rows come sorted by date_idx
        // and are joined with commas, with none before the first.
        StringBuilder dates = new StringBuilder();
        try (Cursor c = database.getCursorWhere("table_movements", "date", "code='" + code + "'", "date_idx")) {
            while (c.moveToNext()) dates.append(dates.length() == 0 ? "" : ",").append(c.getString(0));
        }
        return dates.toString();
    }

    private String string(String sql) {
        // Gives the first column of the first row as text, so a COUNT comes back as "0", and null
        // when there is no row; the cursor closes either way.
        try (Cursor c = database.getCursor(sql)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
