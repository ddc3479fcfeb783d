/*
 * Runs the app's Dropbox flows against a StandInServer started for each test and rooted in a
 * temporary folder, so uploads can be checked as files on disk under dropbox/1/DailyExpenses.
 * setUp starts the server and points DropboxHosts at its port before any screen is built, and
 * tearDown stops it. In each test that needs a linked account, link must run first: it walks
 * settings through the Dropbox login and the auth activity until a token is stored, and only then
 * can the database screen and the export dialog upload and list. Network work finishes
 * asynchronously, so every check waits on the looper for a dialog message or view.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.utils.Function;
import server.DropboxHosts;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.call;
import static mic.app.gastosdiarios.jobs.UserSteps.dialog;
import static mic.app.gastosdiarios.jobs.UserSteps.idle;
import static mic.app.gastosdiarios.jobs.UserSteps.text;
import static mic.app.gastosdiarios.jobs.UserSteps.waitForLooper;
import static mic.app.gastosdiarios.jobs.UserSteps.watchVideo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dropbox job 40 (link, back up, list, restore) and an export sent to Dropbox, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

    /**
     * Address typed on the sign-in page; the restore list must show the same value, proving the
     * account details came back from the server.
     */
    private static final String EMAIL = "ana@example.com";

    /**
     * Root handed to the server; uploaded files land below it, and JUnit removes it after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // start is given 0 and the real port is read back, and DropboxHosts then sends all Dropbox
        // requests to that port.
        server = StandInServer.start(0, folder.getRoot());
        DropboxHosts.routeTo(server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkBackUpListAndRestore() throws Exception {
        Database database = UserSteps.seedCashAndBankUsd(app);
        database.createCategories("Cash");
        // One movement exists before the upload, so the server copy holds one row.
        addExpense(database, "10");
        link(Robolectric.buildActivity(ActivityMain.class).setup().get());

        // Database > Create backup > Dropbox, behind the licence check
        Fragment fragment = openDatabaseScreen();
        // Argument 2 takes the create-backup path of the fragment's dropbox method, and argument 4
        // below takes the restore path.
        call(fragment, "dropbox", 2);
        Dialog upload = dialog();
        // The upload dialog's text starts with the uploaded message once the upload is done; the
        // server copy must then match the live database byte for byte.
        waitForLooper(() -> text(upload, R.id.textMessage).startsWith(app.getString(R.string.message_file_uploaded)));
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("database").toPath()),
                Files.readAllBytes(new File(folder.getRoot(), "dropbox/1/DailyExpenses/database.sqlite").toPath()));

        // Restore backup > Dropbox lists it under that e-mail; the chosen backup replaces the live database
        addExpense(database, "20");
        // After a second expense the live table has 2 rows, so a successful restore shows as a
        // count of 1.
        call(fragment, "dropbox", 4);
        waitForLooper(() -> dialog().findViewById(R.id.listBackups) != null);
        Dialog list = dialog();
        assertEquals(EMAIL, text(list, R.id.textEmail));
        ListView backups = list.findViewById(R.id.listBackups);
        assertEquals(1, backups.getCount());
        // The download of the chosen row ends in a confirm dialog with textBody, and OK replaces
        // the live database with it.
        backups.performItemClick(backups.getAdapter().getView(0, null, backups), 0, 0);
        waitForLooper(() -> dialog().findViewById(R.id.textBody) != null);
        dialog().findViewById(R.id.buttonOk).performClick();
        // A new Database reads the restored file: one row, as at upload time.
        assertEquals(1, new Database(app).getCount("table_movements", "rows"));
    }

    @Test
    public void exportSentToDropboxLandsInTheAppFolder() throws Exception {
        ViewsData.seed(app);
        link(Robolectric.buildActivity(ActivityMain.class).setup().get());
        ActivityMain main = ViewsData.openFromDrawer(7);
        ViewsData.screen(main).findViewById(R.id.buttonExport).performClick();
        Dialog share = dialog();
        // The export's file name is read from the dialog, so the same name can be found both in
        // the temporary folder and on the server.
        String name = text(share, R.id.textFileName);
        share.findViewById(R.id.spinnerSendTo).performClick();
        ViewsData.pick("Dropbox");
        // The send tap runs through watchVideo with true; afterwards the upload dialog must report
        // success and the local file must match the server copy byte for byte.
        watchVideo(() -> share.findViewById(R.id.buttonSend).performClick(), true);
        Dialog upload = dialog();
        waitForLooper(() -> text(upload, R.id.textMessage).startsWith(app.getString(R.string.message_file_uploaded)));
        assertArrayEquals(Files.readAllBytes(new File(new FileManager(app).getFolderTemporary(), name).toPath()),
                Files.readAllBytes(new File(folder.getRoot(), "dropbox/1/DailyExpenses/" + name).toPath()));
    }

    @Test
    public void listingPrunesOldAutomaticBackupsAndAFailedDownloadOffersNoRestore() throws Exception {
        link(Robolectric.buildActivity(ActivityMain.class).setup().get());
        File remote = new File(folder.getRoot(), "dropbox/1/DailyExpenses");
        assertTrue(remote.mkdirs());
        // Ten one-byte dated backups, one per day, are placed straight in the server folder; %02d
        // pads the day so names sort in day order. Listing them through the restore path prunes
        // down to 8 files on the server and 8 rows in the list.
        for (int day = 1; day <= 10; day++) Files.write(new File(remote, String.format("database-2024-03-%02d.sqlite", day)).toPath(), new byte[]{1});
        call(openDatabaseScreen(), "dropbox", 4);
        waitForLooper(() -> dialog().findViewById(R.id.listBackups) != null);
        ListView backups = dialog().findViewById(R.id.listBackups);
        assertEquals(8, remote.list().length);
        assertEquals(8, backups.getCount());

        // The newest backup, deleted meanwhile on another device, fails to download
        assertTrue(new File(remote, "database-2024-03-10.sqlite").delete());
        // Row 0 holds the newest backup, so the list runs newest first; its failed download leaves
        // the same dialog on top with the retry message, and no restore confirm follows.
        backups.performItemClick(backups.getAdapter().getView(0, null, backups), 0, 0);
        Dialog download = dialog();
        waitForLooper(() -> text(download, R.id.textMessage).startsWith(app.getString(R.string.message_error_try_again)));
        assertSame(download, dialog());
    }

    @Test
    public void aTokenTheServiceNeverIssuedAsksToConnectAgain() throws Exception {
        // A token the server never issued is stored directly, with dropbox set to 1, instead of
        // going through link; listing must then ask the user to connect again.
        new Function(app).getSharedPreferences().edit().putInt("dropbox", 1).putString("ACCESS_KEY", "never-issued").apply();
        call(openDatabaseScreen(), "dropbox", 4);
        Dialog connection = dialog();
        waitForLooper(() -> text(connection, R.id.textMessage).startsWith(app.getString(R.string.message_dropbox_03)));
    }

    /** Settings > Dropbox > On, behind the licence check; the test, as the browser, signs in on the stand-in's page. */
    private void link(ActivityMain main) throws Exception {
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 13, 13);
        // Drawer row 13 opens settings; idle lets that fragment appear before optionDropbox is
        // reached on it.
        idle();
        call(main.getSupportFragmentManager().findFragmentById(R.id.frameContainer), "optionDropbox");
        ((RadioGroup) dialog().findViewById(R.id.radioDropbox)).check(R.id.radioEnabled);
        ActivityController<ActivityDropboxLogin> login = Robolectric.buildActivity(ActivityDropboxLogin.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(login.get()).getNextStartedActivity()).setup();
        idle();
        // AuthActivity ends by opening the sign-in page as an ACTION_VIEW intent; the test acts as
        // the browser by requesting that URL with the address appended.
        Intent page = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        HttpURLConnection form = (HttpURLConnection) new URL(page.getDataString() + "&email=" + URLEncoder.encode(EMAIL, "UTF-8")).openConnection();
        // Redirects are not followed, so the 302 reply's Location header can be handed back to
        // AuthActivity as a new intent.
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(form.getHeaderField("Location"))));
        // AuthActivity finishes once it receives that redirect.
        assertTrue(auth.get().isFinishing());
        // Pausing and resuming brings the login screen back to the front as after the browser; it
        // must then show the connected message before being closed.
        login.pause().resume();
        assertEquals(app.getString(R.string.message_drive_01), ((TextView) login.get().findViewById(R.id.textMessage)).getText().toString());
        login.get().findViewById(R.id.buttonClose).performClick();
    }

    private static Fragment openDatabaseScreen() {
        // Builds a fresh ActivityDatabase on each call and returns the fragment in its container,
        // the object dropbox is called on.
        ActivityDatabase screen = Robolectric.buildActivity(ActivityDatabase.class).setup().get();
        return screen.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    private static void addExpense(Database database, String amount) {
        // Writes an expense to Cash and Food with a fixed date and time, so the row count alone
        // tells one backup from another.
        database.writeMovement(0, "Cash", "Food", amount, "-", "", "06/03/2024", "09:00 am", "", "", true, false);
    }
}
