/*
 * Runs the ServerApi activity against a StandInServer that serves files under a temporary folder.
 * setUp starts the server on a free port and writes its address into the url_server_api
 * preference, and tearDown stops it. start launches ServerApi with a server_action extra and
 * answers the sign-in request it starts for result with an account name. The tests then wait on
 * the looper for the close button or a dialog, and read the message text, database rows or files
 * the server wrote.
 */
package mic.app.gastosdiarios.server;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;
import java.nio.file.Files;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Function;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.waitForLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backups on the app's server and the password mail, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server starts first because the preference URL needs its port.
        server = StandInServer.start(0, folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        new Function(app).getSharedPreferences().edit()
                .putString("url_server_api", "http://127.0.0.1:" + server.getPort() + "/api-db/dbAPI.php?apicall=").apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void backupOnTheServerIsRestoredIntoAnEmptiedDatabase() {
        Database database = new Database(app);
        database.createCurrencies();
        database.setISOCode("USD");
        String cash = app.getString(R.string.cash);
        database.createCategories(cash);
        database.createAccounts(true);
        // The first expense category from resources, which matches the categories that
        // createCategories wrote.
        String category = app.getResources().getStringArray(R.array.categories_expense)[0];
        database.writeMovement(0, cash, category, "12.5", "-", "lunch", "05/03/2024", "12:30 pm", "", "", true, false);

        // Action 0 must end with the saved-backup message.
        Activity upload = start(0);
        waitForLooper(() -> closeShown(upload));
        assertEquals(app.getString(R.string.message_saved_backup), text(upload));

        // After the reset, the movements table is empty, so any movement found later came from the
        // server.
        database.reset(false);
        assertEquals(0, count(database, "SELECT * FROM table_movements"));

        Activity list = start(2);
        // The wait lasts until the latest dialog contains the backup list.
        waitForLooper(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listBackups) != null);
        ListView listBackups = ShadowDialog.getLatestDialog().findViewById(R.id.listBackups);
        // Only one backup is on the server, the one uploaded above.
        assertEquals(1, listBackups.getAdapter().getCount());
        // The row is selected first, and OK then starts the restore.
        listBackups.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        waitForLooper(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView line = dialog == null ? null : dialog.findViewById(R.id.textLine1);
            return line != null && line.getText().toString().equals(app.getString(R.string.message_information_02));
        });

        // The query matches detail, amount and sign exactly, so only the original movement counts.
        assertEquals(1, count(database, "SELECT * FROM table_movements WHERE detail='lunch' AND amount=12.5 AND sign='-'"));
        assertEquals(1, count(database, "SELECT * FROM table_accounts WHERE account='" + cash + "'"));
    }

    @Test
    public void forgottenPasswordIsMailedByTheServer() throws Exception {
        // The password and the mail address are both stored, so the server's mail can be checked
        // for each.
        new Function(app).getSharedPreferences().edit().putString("password", "4321")
                .putString("password_email", "user@example.com").apply();

        Activity activity = Robolectric.buildActivity(ServerApi.class, new Intent(app, ServerApi.class).putExtra("server_action", 5)).setup().get();
        waitForLooper(() -> closeShown(activity));

        assertEquals(app.getString(R.string.password_message) + "user@example.com", text(activity));
        // Exactly one mail file must be written under api/password_mails in the server folder.
        File[] mails = new File(folder.getRoot(), "api/password_mails").listFiles();
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
        assertTrue(mail.contains("user@example.com") && mail.contains("4321"));
    }

    @Test
    public void serverDownShowsTheConnectionError() {
        // The server is stopped before start, so the request cannot connect.
        server.stop();
        Activity activity = start(2);
        waitForLooper(() -> closeShown(activity));

        // The message must end with the code shown after two line breaks.
        assertEquals(app.getString(R.string.message_failed_connection) + "\n\ncode = 5002", text(activity));
    }

    // Starts the screen and picks the account in the sign-in answer.
    private Activity start(int action) {
        Activity activity = Robolectric.buildActivity(ServerApi.class,
                new Intent(app, ServerApi.class).putExtra("server_action", action)).setup().get();
        // ServerApi starts the sign-in activity for result. Answering it with RESULT_OK and
        // KEY_ACCOUNT_NAME lets the action go ahead.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        return activity;
    }

    private static boolean closeShown(Activity activity) {
        // A visible close button means the action has finished, whether it succeeded or failed.
        return activity.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textMessage)).getText().toString();
    }

    private static int count(Database database, String sql) {
        // The count is the number of rows returned, and the cursor is closed afterwards.
        try (Cursor cursor = database.getCursor(sql)) {
            return cursor.getCount();
        }
    }
}
