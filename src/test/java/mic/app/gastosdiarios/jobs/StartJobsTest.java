/*
 * Covers the app's start: the splash screen's routing by stored preferences, the password lock,
 * the first-run welcome pages, the table upgrade, and what ActivityMain does as it starts. Tests
 * seed shared preferences or the database through Function and Database, build one activity with
 * Robolectric, then read the next started activity from the shadow application and check rows with
 * count. Work done in AsyncTasks is awaited with waitFor or afterBackgroundTasks. Both also
 * advance the paused main looper, so the results posted back to it are delivered.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.biometrics.BiometricManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityPassword;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.activities.ActivityUpdateTables;
import mic.app.gastosdiarios.activities.ActivityWelcome;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.google.GmailApi;
import mic.app.gastosdiarios.utils.AlarmNotification;
import mic.app.gastosdiarios.utils.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the app's start: launch routing, unlock, first run, upgrade and the main screen's start. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private Application app;
    private Function func;
    private SharedPreferences preferences;
    private Database database;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        func = new Function(app);
        preferences = func.getSharedPreferences();
        database = new Database(app);
    }

    /**
     * Moves the paused main looper's clock on by millis and runs every task due within that span,
     * such as a delayed post from the splash.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper while AsyncTasks run on their threads, until done (at most 20 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper 50 ms and also sleeps 50 ms of real time, since the
        // AsyncTasks run on real threads. 400 rounds make the 20 s limit, and the final assert
        // fails the test if the condition is still false.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the AsyncTasks queued so far (they run one after another) and their results. */
    private static void afterBackgroundTasks() throws InterruptedException {
        // AsyncTask.SERIAL_EXECUTOR runs one task after another, so when this one counts down,
        // every task queued before it has finished its background work.
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        // The tasks post their results to the main looper, so it is advanced to deliver them.
        idle(100);
    }

    private String nextStarted() {
        // Each call takes the next started intent off the queue, so a second call returns the one
        // after it, or null when none was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String launch() {
        // The splash routes after a delay, so 500 ms of looper time pass before it must be
        // finishing; the returned name is where it sent the user.
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        idle(500);
        assertTrue(splash.isFinishing());
        return nextStarted();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void clickItem(ListView list, String text) {
        // Rows are built from the adapter and matched on their textIsoCode text; a missing code
        // throws, so the test fails at this point.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.textIsoCode)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    private int count(String table, String where) {
        // An empty where counts the whole table.
        try (Cursor c = database.getCursorWhere(table, "*", where, "")) {
            return c.getCount();
        }
    }

    private ActivityPassword locked(String password) {
        // The password is saved and the lock turned on before the activity is built;
        // update_tables_3 is set true as well.
        preferences.edit().putBoolean("password_enabled", true).putString("password", password)
                .putBoolean("update_tables_3", true).apply();
        return Robolectric.buildActivity(ActivityPassword.class).setup().get();
    }

    /**
     * Types into editPassword and presses buttonOk, as a user would.
     */
    private static void submit(Activity activity, String password) {
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.buttonOk).performClick();
    }

    /**
     * Four launches. Fresh preferences go to the welcome screen and mark update_tables_3 true.
     * first_open false with update_tables_3 false goes to ActivityUpdateTables with both extras
     * true. With nothing changed before the next launch, the splash goes to the main screen. Once
     * a password is enabled, it goes to the password screen.
     */
    @Test
    public void launchRoutesByThePreferences() {
        assertEquals(ActivityWelcome.class.getName(), launch());
        assertTrue(preferences.getBoolean("update_tables_3", false));

        preferences.edit().putBoolean("first_open", false).putBoolean("update_tables_3", false).apply();
        // Built directly rather than through launch, because the started intent's extras are
        // checked, not just its class.
        Robolectric.buildActivity(ActivitySplash.class).setup();
        idle(500);
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityUpdateTables.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(upgrade.getBooleanExtra("start_activity_main", false));
        assertTrue(upgrade.getBooleanExtra("force_week_update", false));

        assertEquals(ActivityMain.class.getName(), launch());

        preferences.edit().putBoolean("password_enabled", true).putString("password", "42").apply();
        assertEquals(ActivityPassword.class.getName(), launch());
    }

    @Test
    public void rightPasswordUnlocks() {
        ActivityPassword activity = locked("2468");
        submit(activity, "2468");
        assertEquals(ActivityMain.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    /**
     * Two wrong entries bring message_toast_07 and leave the padlock not clickable; nothing is
     * started and the activity stays open.
     */
    @Test
    public void wrongPasswordsKeepTheLock() {
        ActivityPassword activity = locked("2468");
        View padlock = activity.findViewById(R.id.imagePadlock);
        submit(activity, "1");
        submit(activity, "2");
        assertEquals(app.getString(R.string.message_toast_07), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());
        assertFalse(padlock.isClickable());

        // Nor do "1", "2" and "3" and three taps on the padlock open it or clear the password
        submit(activity, "3");
        // A third wrong entry and three padlock taps change nothing: the lock stays on and the
        // stored password is kept.
        padlock.performClick();
        padlock.performClick();
        padlock.performClick();
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());
        assertTrue(preferences.getBoolean("password_enabled", false));
        assertEquals("2468", preferences.getString("password", null));
    }

    /**
     * The biometric manager is told it can authenticate, and the biometric preference is on. The
     * first idle lets the prompt appear; the second lets the success callback set the title and
     * start the main screen.
     */
    @Test
    public void fingerprintUnlocksWhereTheDeviceOffersIt() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        preferences.edit().putBoolean("password_biometric", true).apply();
        ActivityPassword activity = locked("2468");
        idle(1000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(1000);
        assertEquals(app.getString(R.string.biometric_succeed),
                ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        assertEquals(ActivityMain.class.getName(), nextStarted());
    }

    /**
     * Confirming message_question_07 fills the mail preferences and starts GmailApi: no recipient,
     * the app's name and version as the subject, and the password label followed by the password
     * as the body.
     */
    @Test
    public void recoverMailsThePasswordThroughGmail() {
        ActivityPassword activity = locked("2468");
        activity.findViewById(R.id.textRecover).performClick();
        Dialog confirm = dialog();
        assertEquals(app.getString(R.string.message_question_07),
                ((TextView) confirm.findViewById(R.id.textBody)).getText().toString());
        confirm.findViewById(R.id.buttonOk).performClick();

        assertEquals(GmailApi.class.getName(), nextStarted());
        assertEquals("", preferences.getString("mail_send_to", null));
        assertEquals(func.getAppNameAndVersion(), preferences.getString("mail_subject", null));
        assertEquals(app.getString(R.string.dialog_password) + ": 2468", preferences.getString("mail_body", null));
        assertFalse(confirm.isShowing());
    }

    /**
     * The welcome spinner starts on USD, and choosing EUR writes it to the database at once.
     */
    @Test
    public void firstRunChoosesTheCurrencyAndArmsTheReminderAndTour() {
        Activity welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        TextView spinner = welcome.findViewById(R.id.spinnerCurrency);
        assertEquals("USD", spinner.getText().toString());
        spinner.performClick();
        clickItem(dialog().findViewById(R.id.listView), "EUR");
        assertEquals("EUR", spinner.getText().toString());
        assertEquals("EUR", database.getISOCode());

        // To the last page and back: the first page is made again and keeps EUR
        welcome.findViewById(R.id.imageContinue).performClick();
        // Two continues reach the last page and two backs return to the first, which is built
        // again and must still show EUR.
        welcome.findViewById(R.id.imageContinue).performClick();
        idle(500);
        welcome.onBackPressed();
        welcome.onBackPressed();
        idle(500);
        assertEquals("EUR", ((TextView) welcome.findViewById(R.id.spinnerCurrency)).getText().toString());
        assertEquals("EUR", database.getISOCode());

        welcome.findViewById(R.id.imageContinue).performClick();
        welcome.findViewById(R.id.imageContinue).performClick();
        idle(500);
        // On the last page the continue arrow is gone. imageButton ends the first run: first_open
        // becomes false, the add-expense tour is flagged, and after a delay the main screen starts
        // and the reminder alarm is set.
        assertEquals(View.GONE, welcome.findViewById(R.id.imageContinue).getVisibility());
        welcome.findViewById(R.id.imageButton).performClick();
        assertFalse(preferences.getBoolean("first_open", true));
        assertTrue(preferences.getBoolean("tour_add_expense", false));
        idle(1000);
        assertEquals(ActivityMain.class.getName(), nextStarted());
        assertTrue(welcome.isFinishing());
        assertTrue(new AlarmNotification(app, false).isSetAlarm());

        // The main screen's first start gives the accounts the chosen currency
        Robolectric.buildActivity(ActivityMain.class).setup();
        // The main screen's first start then gives the cash account the same EUR.
        assertEquals("EUR", database.getISOCode());
        assertEquals("EUR", database.getISOCodeFromAccount(app.getString(R.string.cash)));
    }

    /**
     * Old-format tables are created with their old column names, then ActivityUpdateTables runs
     * with start_activity_main and force_week_update.
     */
    @Test
    public void upgradeMigratesTheOldTables() throws Exception {
        SQLiteDatabase db = database.getWritableDatabase();
        db.execSQL("CREATE TABLE movimientos (_id INTEGER PRIMARY KEY, cuenta TEXT, categoria TEXT, cantidad TEXT, signo TEXT, detalle TEXT, fecha TEXT, hora TEXT)");
        db.execSQL("INSERT INTO movimientos (cuenta, categoria, cantidad, signo, detalle, fecha, hora) VALUES ('Bank', 'Food', '12.5', '-', 'lunch', '05/03/2020', '01:30 pm'), ('Bank', 'Salary', '900', '+', '', '28/12/2020', '09:00 am')");
        db.execSQL("CREATE TABLE cuentas (_id INTEGER PRIMARY KEY, cuenta TEXT, detalle TEXT, signo TEXT, icono TEXT, ingresos REAL, gastos REAL, saldo REAL, maximo_negativo REAL, maximo_positivo REAL)");
        db.execSQL("INSERT INTO cuentas (cuenta, detalle, signo, icono, ingresos, gastos, saldo, maximo_negativo, maximo_positivo) VALUES ('Bank', '', '+', 'cash', 900, 12.5, 887.5, 0, 0)");
        db.execSQL("CREATE TABLE categorias (_id INTEGER PRIMARY KEY, cuenta TEXT, categoria TEXT, signo TEXT, icono TEXT)");
        db.execSQL("INSERT INTO categorias (cuenta, categoria, signo, icono) VALUES ('Bank', 'Food', '-', 'symbol_10')");
        db.execSQL("CREATE TABLE automaticas (_id INTEGER PRIMARY KEY, regla TEXT, periodo TEXT, repetir TEXT, cuenta TEXT, categoria TEXT, cantidad REAL, tipo TEXT, detalle TEXT)");
        db.execSQL("CREATE TABLE registros (_id INTEGER PRIMARY KEY, titulo TEXT, cuenta TEXT, categoria TEXT, cantidad TEXT, signo TEXT, detalle TEXT, fecha TEXT)");
        db.execSQL("INSERT INTO registros (titulo, cuenta, categoria, cantidad, signo, detalle, fecha) VALUES ('Rent', 'Bank', 'Home', '300', '-', '', '01/01/2020')");
        db.execSQL("CREATE TABLE balances (_id INTEGER PRIMARY KEY, cuenta TEXT)");

        Intent intent = new Intent(app, ActivityUpdateTables.class).putExtra("start_activity_main", true)
                .putExtra("force_week_update", true);
        Activity activity = Robolectric.buildActivity(ActivityUpdateTables.class, intent).setup().get();
        // The migration runs in the background, and the activity finishes when it is done.
        waitFor(activity::isFinishing);

        assertEquals(ActivityMain.class.getName(), nextStarted());
        // After migration the old tables are dropped. The expense lands in table_movements with
        // its amount as a number and its week set by getWeekInteger. Both movements, the selected
        // account, its category and the Rent record are carried over, nine card views exist, and
        // week_is_updated is stored true.
        assertFalse(database.isTableExists("movimientos"));
        assertFalse(database.isTableExists("balances"));
        assertEquals(1, count("table_movements", "account='Bank' AND category='Food' AND amount=12.5 AND sign='-' AND date='05/03/2020' AND week=" + func.getWeekInteger("05/03/2020")));
        assertEquals(2, count("table_movements", ""));
        assertEquals(1, count("table_accounts", "account='Bank' AND selected=1"));
        assertEquals(1, count("table_categories", "account='Bank' AND category='Food' AND sign='-'"));
        assertEquals(1, count("table_records", "title='Rent' AND amount=300"));
        assertEquals(9, count("table_cardviews", ""));
        assertEquals(1, count("table_preferences", "key='week_is_updated' AND value='true'"));
    }

    @Test
    public void upgradeMovesTheOldPicturesIntoTheGallery() throws Exception {
        // A device has its DCIM folder; the old version kept the pictures under the storage root
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // The old pictures sit under app_folder/images at the storage root. Starting the main
        // screen moves photo.jpg into getFolderPictures and hands the new path to the media
        // scanner.
        File old = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_folder) + "/images");
        assertTrue(old.mkdirs());
        Files.write(new File(old, "photo.jpg").toPath(), new byte[]{1, 2});
        Robolectric.buildActivity(ActivityMain.class).setup();
        File moved = new File(new FileManager(app).getFolderPictures(), "photo.jpg");
        assertTrue(moved.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(moved.getAbsolutePath()));
    }

    @Test
    public void forcedWeekUpdateRecomputesTheWeekNumbers() throws Exception {
        // A movement on 30/12/2019 has its week forced to 0 while week_is_updated already says
        // true, so only force_week_update can make the week be computed again.
        database.writeMovement(0, "Cash", "Food", "5", "-", "", "30/12/2019", "10:00 am", "", "", true, false);
        database.update("table_movements", "week", "0", "");
        database.writePreference(0, "week_is_updated", "true");

        Activity activity = Robolectric.buildActivity(ActivityUpdateTables.class,
                new Intent(app, ActivityUpdateTables.class).putExtra("force_week_update", true)).setup().get();
        waitFor(activity::isFinishing);

        assertEquals(1, count("table_movements", "week=" + func.getWeekInteger("30/12/2019")));
        assertEquals(1, count("table_preferences", "key='week_is_updated' AND value='true'"));
        // Without start_activity_main, nothing is started after the update.
        assertNull(nextStarted());
    }

    /**
     * Seeded with only one movement and the Gym operation (period 0, limit 1, due today). The main
     * screen shows message_toast_03 and creates categories, the selected cash account, nine card
     * views, USD and floating_button 1. It also writes today's backup and records the day in
     * automatic_backup_daily.
     */
    @Test
    public void mainStartSeedsBacksUpAndRunsTheDueSchedules() throws Exception {
        String today = func.getDate();
        database.writeMovement(0, "Cash", "Food", "7", "-", "", today, "08:00 am", "", "", true, false);
        database.writeAutomatic(0, "Gym", 0, 1, 0, true, "Cash", "Sport", 20, "-", "", "gym-1", today, today);

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        assertEquals(app.getString(R.string.message_toast_03), ShadowToast.getTextOfLatestToast());
        assertTrue(count("table_categories", "") > 0);
        assertEquals(1, count("table_accounts", "account='" + app.getString(R.string.cash) + "' AND selected=1"));
        assertEquals(9, count("table_cardviews", ""));
        assertEquals("USD", database.getISOCode());
        assertEquals(1, preferences.getInt("floating_button", 0));
        // For 10/05/2024 the file would be database-2024-05-10.sqlite; the month and day pass
        // through doubleDigit so each has two digits.
        File backups = new FileManager(controller.get()).getFolderBackups();
        assertTrue(new File(backups, "database-" + func.getYearInteger(today) + "-"
                + func.doubleDigit(func.getMonthInteger(today)) + "-" + func.doubleDigit(func.getDayInteger(today)) + ".sqlite").exists());
        assertEquals(today, preferences.getString("automatic_backup_daily", ""));

        // The due record and the reminder alarm are made in the background, so both are polled.
        waitFor(() -> count("table_movements", "code='gym-1'") == 1);
        waitFor(() -> new AlarmNotification(app, false).isSetAlarm());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void laterStartKeepsTheReminderArmed() throws Exception {
        // An alarm set at 20:30 before the main screen starts must still be set once the screen's
        // background tasks are done.
        new AlarmNotification(app, false).set(20, 30);
        Robolectric.buildActivity(ActivityMain.class).setup();
        afterBackgroundTasks();
        assertTrue(new AlarmNotification(app, false).isSetAlarm());
    }

    /**
     * The database has categories, a Cash account, card views and the currency list, but no chosen
     * ISO code. The main screen then opens the currency dialog, which is recognised by its
     * imageCurrency view.
     */
    @Test
    public void currencyDialogStaysOpenUntilACurrencyIsChosen() throws Exception {
        database.createCategories("Cash");
        database.writeAccount(0, "Cash", "", 0, "+", "", 1, "cash", 0, 0, 0, 0, 0, true, true, true);
        database.createCardviews();
        database.createCurrencies();
        Robolectric.buildActivity(ActivityMain.class).setup();
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(R.id.imageCurrency) != null;
        });
        Dialog currency = dialog();

        // Pressing OK with no choice opens an attention dialog with currency_message on top; the
        // currency dialog stays open and no code is stored.
        currency.findViewById(R.id.buttonOk).performClick();
        Dialog attention = dialog();
        assertEquals(app.getString(R.string.currency_message),
                ((TextView) attention.findViewById(R.id.textLine1)).getText().toString());
        assertTrue(currency.isShowing());
        assertEquals("", database.getISOCode());
        attention.findViewById(R.id.buttonOk).performClick();

        TextView spinner = currency.findViewById(R.id.spinnerCurrency);
        spinner.performClick();
        // Once GBP is picked, OK closes the dialog, stores GBP, gives it to the Cash account and
        // shows message_toast_01.
        clickItem(dialog().findViewById(R.id.listView), "GBP");
        currency.findViewById(R.id.buttonOk).performClick();
        assertFalse(currency.isShowing());
        assertEquals("GBP", database.getISOCode());
        assertEquals("GBP", database.getISOCodeFromAccount("Cash"));
        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With floating_button 0 the main screen asks to enable add buttons; OK stores 1 and shows the
     * button.
     */
    @Test
    public void noWayToAddRecordsOffersTheFloatingButton() {
        database.createCategories("Cash");
        database.createCardviews();
        preferences.edit().putInt("floating_button", 0).apply();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Dialog confirm = dialog();
        assertEquals(app.getString(R.string.message_enable_add_buttons),
                ((TextView) confirm.findViewById(R.id.textBody)).getText().toString());
        confirm.findViewById(R.id.buttonOk).performClick();
        assertEquals(1, preferences.getInt("floating_button", 0));
        assertEquals(View.VISIBLE, ActivityMain.floatingActionButton.getVisibility());
        assertFalse(confirm.isShowing());
        // The button opens the add screen at once
        idle(500);
        // After 500 ms of idling, a click on the button starts ActivityAddRecords straight away.
        ActivityMain.floatingActionButton.performClick();
        assertEquals(ActivityAddRecords.class.getName(), nextStarted());
    }
}
