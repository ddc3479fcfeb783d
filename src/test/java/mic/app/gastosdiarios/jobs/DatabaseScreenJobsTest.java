/*
 * Drives the Settings > Database screen under Robolectric against a freshly seeded database. It
 * checks what each user action leaves behind in preferences, the backups folder, dialogs, toasts
 * and table counts. setUp builds the shared Function, preferences, Database and launch Intent, and
 * openScreen starts ActivityDatabase with whatever Intent is current, so a test may replace it
 * before opening the screen. Dialogs, backups and toasts are posted to the main looper, so every
 * user step is followed by a looper run before anything is asserted. dialog() and pick() always
 * act on the latest dialog, so their calls must follow the order in which the screen opens them.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Function;

import static mic.app.gastosdiarios.jobs.UserSteps.call;
import static mic.app.gastosdiarios.jobs.UserSteps.runLooper;
import static mic.app.gastosdiarios.jobs.UserSteps.text;
import static mic.app.gastosdiarios.jobs.UserSteps.waitForLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Database screen jobs 35, 36, 37, 43 and 44: Settings > Database, as a free user. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseScreenJobsTest {

    private Application app;
    private Function func;
    private SharedPreferences preferences;
    private Database database;
    /**
     * Launch intent used by openScreen; the first test replaces it with the intent the settings
     * list actually started, so the screen opens exactly as it would from the menu.
     */
    private Intent openDatabaseScreen;
    /**
     * Device backup folder the screen writes into; tests read it with listFiles, which returns
     * null while the folder does not exist.
     */
    private File backups;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        func = new Function(app);
        preferences = func.getSharedPreferences();
        database = new Database(app);
        // Currencies, ISO code, categories and accounts are created before every test, so
        // addMovement can always find a first account and a first expense category; the movement
        // table stays empty unless a test adds rows.
        database.createCurrencies();
        database.setISOCode("USD");
        database.createCategories(app.getString(R.string.cash));
        database.createAccounts(true);
        openDatabaseScreen = new Intent(app, ActivityDatabase.class);
        backups = new File(app.getExternalFilesDir(null), "backups");
    }

    private Activity openScreen() {
        // setup() runs create, start, resume and the first layout; the looper run after it lets
        // posted work, such as an automatic backup, finish before the test looks at files.
        Activity activity = Robolectric.buildActivity(ActivityDatabase.class, openDatabaseScreen).setup().get();
        runLooper();
        return activity;
    }

    private void addMovement(String amount) {
        // Writes an expense (sign "-") dated now to the first account and its first expense
        // category; the amount goes in as a string, for example "12.50".
        String account = database.getListAccounts().get(0);
        database.writeMovement(0, account, database.getCategories(account, "-").get(0), amount, "-", "",
                func.getDate(), func.getTime(), "", "", true, false);
    }

    private static Dialog dialog() {
        // Pending looper work runs first so a dialog posted by the last click is already
        // registered with ShadowDialog; without it the previous dialog would be returned.
        runLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void pick(Dialog dialog, int listId, int position) {
        ListView list = dialog.findViewById(listId);
        // performItemClick needs a real row view, so the adapter builds one for the position; the
        // position doubles as the id, and the looper run afterwards lets the click handlers
        // finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        runLooper();
    }

    @Test
    public void automaticBackupSettingsAndTheDailyBackupOnTheDevice() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The record is written before the database screen opens, and at least one record is what
        // lets that screen make today's automatic backup.
        addMovement("12.50");
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 13, 13);
        runLooper();
        ((ListView) main.findViewById(R.id.listSettings)).performItemClick(null, 9, 9);
        openDatabaseScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDatabase.class.getName(), openDatabaseScreen.getComponent().getClassName());
        Activity activity = openScreen();

        // Expected daily backup name is database-YYYY-MM-DD.sqlite, with month and day zero-padded
        // by doubleDigit, so a day of 5 becomes 05.
        String name = "database-" + func.getYearInteger(func.getDate()) + "-"
                + func.doubleDigit(func.getMonthInteger(func.getDate())) + "-"
                + func.doubleDigit(func.getDayInteger(func.getDate())) + ".sqlite";
        assertTrue(new File(backups, name).exists());
        // Opening the screen with a record present made the backup and stamped both preferences
        // with today's date.
        assertEquals(func.getDate(), preferences.getString("last_backup_date", ""));
        assertEquals(func.getDate(), preferences.getString("automatic_backup_daily", ""));

        activity.findViewById(R.id.spinnerBackup).performClick();
        // Row 2 switches the period to weekly: backup_period becomes 2, the weekly counter starts
        // at 0, and the daily stamp is cleared; reading it with default "x" proves the key holds
        // an empty string rather than being absent.
        pick(dialog(), R.id.listView, 2);
        assertEquals(2, preferences.getInt("backup_period", 1));
        assertEquals(app.getString(R.string.weekly), ((TextView) activity.findViewById(R.id.spinnerBackup)).getText().toString());
        assertEquals(0, preferences.getInt("automatic_backup_weekly", -1));
        assertEquals("", preferences.getString("automatic_backup_daily", "x"));

        activity.findViewById(R.id.spinnerConnection).performClick();
        // Row 1 of the connection choice must be written as backup_connection 1; the read default
        // of 0 would show if nothing had been stored.
        pick(dialog(), R.id.listView, 1);
        assertEquals(1, preferences.getInt("backup_connection", 0));
    }

    @Test
    public void remoteDestinationsNeedTheLicenceAndNeverHidesTheRows() throws Exception {
        Activity activity = openScreen();
        activity.findViewById(R.id.spinnerSendTo).performClick();
        // Row 2 of the destination list is a remote target; for a free user the next dialog is the
        // benefits offer and backup_send_to stays 0.
        pick(dialog(), R.id.listView, 2);
        assertNotNull(dialog().findViewById(R.id.textBenefits));
        assertEquals(0, preferences.getInt("backup_send_to", 0));

        // Behind the licence check, Drive with no Google account asks for a first backup by hand.
        Fragment screen = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        // applyChanges is reached on the screen's fragment with the Drive label and index 2; with
        // no Google account the preference must still read 0 afterwards.
        call(screen, "applyChanges", R.string.database_drive, 2);
        assertEquals(app.getString(R.string.manual_backup_required_01), text(dialog(), R.id.textLine1));
        assertEquals(0, preferences.getInt("backup_send_to", 0));

        activity.findViewById(R.id.spinnerBackup).performClick();
        // Row 0 of the period list turns automatic backups off, and the destination and connection
        // rows become INVISIBLE rather than GONE, so they keep their space in the layout.
        pick(dialog(), R.id.listView, 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutSendTo).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutConnection).getVisibility());
    }

    @Test
    public void noAutomaticBackupWhileThereAreNoRecords() {
        Activity activity = openScreen();
        // listFiles returns null when the backups folder was never created, which counts as zero
        // files here.
        File[] files = backups.listFiles();
        assertEquals(0, files == null ? 0 : files.length);
        // With no records the screen makes no backup and shows the no-backup label instead of a
        // date.
        assertEquals(app.getString(R.string.database_no_backup),
                ((TextView) activity.findViewById(R.id.textLastBackup)).getText().toString());
    }

    @Test
    public void backupToTheDeviceNowShowsItsPath() {
        preferences.edit().putInt("backup_period", 0).apply();
        Activity activity = openScreen();
        activity.findViewById(R.id.buttonCreate).performClick();
        // Row 0 of the backup target list is the device; the manual backup is written as
        // database.sqlite in the backups folder, and the information dialog shows its full path on
        // the second line.
        pick(dialog(), R.id.listBackups, 0);

        File file = new File(backups, "database.sqlite");
        assertTrue(file.exists());
        Dialog info = dialog();
        assertEquals(app.getString(R.string.message_information_04), text(info, R.id.textLine1));
        assertEquals(file.toString(), text(info, R.id.textLine2));
    }

    @Test
    public void backupToTheDeviceFailsWhenTheFolderIsNotWritable() throws Exception {
        preferences.edit().putInt("backup_period", 0).apply();
        backups.getParentFile().mkdirs();
        deleteAll(backups);
        // The backups path is turned into a plain file: parent created, any earlier folder removed
        // recursively, then an empty file created in its place, so the backup cannot make its
        // folder and the screen must answer with the attention dialog.
        assertTrue(backups.createNewFile());
        Activity activity = openScreen();
        activity.findViewById(R.id.buttonCreate).performClick();
        pick(dialog(), R.id.listBackups, 0);
        assertEquals(app.getString(R.string.message_attention_21), text(dialog(), R.id.textLine1));
    }

    @Test
    public void listRestoreAndDeleteAllDeviceBackups() {
        // With backup_period 0 and one record, opening the screen adds no dated backup, which is
        // why the restore list later holds exactly the one manual file.
        preferences.edit().putInt("backup_period", 0).apply();
        addMovement("10");
        Activity activity = openScreen();
        activity.findViewById(R.id.buttonCreate).performClick();
        pick(dialog(), R.id.listBackups, 0);
        // The second movement is written after the backup, so the live table holds 2 rows and the
        // backup 1; the restore is proven by the count falling back to 1.
        addMovement("20");
        assertEquals(2, database.getCount("table_movements", "rows"));

        activity.findViewById(R.id.buttonSearch).performClick();
        pick(dialog(), R.id.listBackups, 0);
        // The restore list fills in through posted work, so the test waits until the delete-all
        // button exists before reading the list.
        waitForLooper(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteAll) != null);
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ListView) list.findViewById(R.id.listBackups)).getCount());

        pick(list, R.id.listBackups, 0);
        Dialog confirm = dialog();
        assertEquals(app.getString(R.string.message_question_04), text(confirm, R.id.textBody));
        confirm.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_information_02), text(dialog(), R.id.textLine1));
        // Counted through a new Database instance opened after the restore: 1 row, the state at
        // backup time.
        assertEquals(1, new Database(app).getCount("table_movements", "rows"));

        // The list dialog kept from before is still used after the restore; delete-all must empty
        // both the folder and that same list, leaving 0 files and 0 rows.
        list.findViewById(R.id.buttonDeleteAll).performClick();
        confirm = dialog();
        assertEquals(app.getString(R.string.message_question_10), text(confirm, R.id.textBody));
        confirm.findViewById(R.id.buttonOk).performClick();
        // Lets the deletion post its toast before the toast is read.
        runLooper();
        assertEquals(app.getString(R.string.message_toast_15), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backups.listFiles().length);
        assertEquals(0, ((ListView) list.findViewById(R.id.listBackups)).getCount());
    }

    @Test
    public void resetErasesTheData() {
        addMovement("10");
        Activity activity = openScreen();
        activity.findViewById(R.id.buttonReset).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        // Reset runs through posted work, so the test waits for its toast; afterwards movements
        // must be empty while categories remain.
        waitForLooper(() -> app.getString(R.string.message_toast_04).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(database.isTableEmpty("table_movements"));
        assertFalse(database.isTableEmpty("table_categories"));
    }

    @Test
    public void detailsCountTheRowsAndTestModeFillsAnEmptyDatabase() {
        Activity activity = openScreen();
        activity.findViewById(R.id.buttonDetails).performClick();
        Dialog details = dialog();
        // The details dialog names each table by its screen title and counts rows and columns;
        // movement rows read 0 because no movement was added in this test.
        assertEquals(app.getString(R.string.title_movement_list), text(details, R.id.database_name_1));
        assertEquals(app.getString(R.string.label_home_cards), text(details, R.id.database_name_4));
        assertEquals("0", text(details, R.id.database_row_1));
        assertEquals(String.valueOf(database.getCount("table_categories", "rows")), text(details, R.id.database_row_2));
        assertEquals(String.valueOf(database.getCount("table_movements", "cols")), text(details, R.id.database_col_1));

        // Three taps on the version text ask to activate test mode; accepting fills the empty
        // database, so movements are no longer empty once the toast appears.
        tapVersionThreeTimes(details);
        Dialog confirm = dialog();
        assertEquals("Activate test mode?", text(confirm, R.id.textBody));
        confirm.findViewById(R.id.buttonOk).performClick();
        waitForLooper(() -> app.getString(R.string.message_toast_01).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(database.isTableEmpty("table_movements"));
    }

    @Test
    public void testModeIsRefusedWhileRecordsExist() {
        addMovement("10");
        // With a record present, the three taps are refused with an attention dialog and the
        // single movement is left untouched; backup_period 0 stops the screen from making an
        // automatic backup on opening.
        preferences.edit().putInt("backup_period", 0).apply();
        Activity activity = openScreen();
        activity.findViewById(R.id.buttonDetails).performClick();
        Dialog details = dialog();
        assertEquals("1", text(details, R.id.database_row_1));
        tapVersionThreeTimes(details);
        assertEquals(app.getString(R.string.message_attention_20), text(dialog(), R.id.textLine1));
        assertEquals(1, database.getCount("table_movements", "rows"));
    }

    /**
     * The taps run back to back with no looper run in between; the dialog they lead to is read
     * afterwards through dialog().
     */
    private static void tapVersionThreeTimes(Dialog details) {
        View version = details.findViewById(R.id.textVersion);
        version.performClick();
        version.performClick();
        version.performClick();
    }

    /**
     * Depth-first delete: children go first because File.delete fails on a folder that is not
     * empty, and listFiles returning null for a plain file or a missing path ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File f : files) deleteAll(f);
        file.delete();
    }
}
