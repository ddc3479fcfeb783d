/*
 * Runs the DriveV3 and GmailApi screens end to end against a local StandInServer whose data is
 * kept under the temporary folder's server directory. setUp points the "url_drive" and "url_gmail"
 * preferences at that server. Each test starts a screen with an intent, answers its sign-in
 * request through start, and waits for the close button. It then compares the on-screen message
 * and the files the server wrote (drive/files.json, gmail/mails.json and the stored payloads) with
 * what was sent. The failure case stops the server before the upload.
 */
package mic.app.gastosdiarios.google;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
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
import java.util.Base64;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityPassword;
import mic.app.gastosdiarios.utils.Function;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.waitForLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drive uploads and restores, and Gmail mails, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DriveGmailTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server keeps its data in a subfolder named server, so the tests can read
        // server/drive and server/gmail below the temporary root.
        server = StandInServer.start(0, folder.newFolder("server"));
        app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + server.getPort();
        // Both URLs share one base; with "mail_send_to" empty, the Gmail tests find each mail
        // addressed to the account chosen at sign-in.
        new Function(app).getSharedPreferences().edit().putString("url_drive", url).putString("url_gmail", url)
                .putString("mail_send_to", "").apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void exportedListGoesToDrive() throws Exception {
        File export = folder.newFile("movements.xls");
        Files.write(export.toPath(), new byte[]{1, 2, 3, 4, 5});
        // drive_action 0 is the upload path in these tests: file_drive names the upload and
        // file_path points at its bytes.
        Activity drive = start(DriveV3.class, new Intent(app, DriveV3.class).putExtra("drive_action", 0)
                .putExtra("file_drive", export.getName()).putExtra("file_path", export.getAbsolutePath()));

        assertTrue(text(drive).startsWith(app.getString(R.string.message_file_uploaded)));
        // files.json maps each uploaded file's id to its metadata, and the content is stored in a
        // file named after that id; with a single upload, the first key is the only one.
        JSONObject files = new JSONObject(read(new File(folder.getRoot(), "server/drive/files.json"))).getJSONObject("files");
        String id = files.keys().next();
        assertEquals("movements.xls", files.getJSONObject(id).getString("name"));
        assertArrayEquals(Files.readAllBytes(export.toPath()), Files.readAllBytes(new File(folder.getRoot(), "server/drive/" + id).toPath()));
    }

    @Test
    public void backupRestoredFromDrivesList() throws Exception {
        File backup = folder.newFile("database.sqlite");
        // The empty file made by TemporaryFolder is removed so SQLite creates a fresh database at
        // that path.
        backup.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backup, null);
        db.execSQL("CREATE TABLE table_accounts (account TEXT)");
        db.execSQL("INSERT INTO table_accounts (account) VALUES ('Cash')");
        db.close();
        // The backup is first uploaded through the same path, so the server has exactly one entry
        // to offer for the restore.
        start(DriveV3.class, new Intent(app, DriveV3.class).putExtra("drive_action", 0)
                .putExtra("file_drive", "database.sqlite").putExtra("file_path", backup.getAbsolutePath()));

        // The live database, emptied
        File live = app.getDatabasePath("database");
        // The live database gets an empty table_accounts, so a Cash row can only come from the
        // restored file.
        live.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(live, null);
        db.execSQL("CREATE TABLE table_accounts (account TEXT)");
        db.close();

        // drive_action 2 is built without start, so the test waits for the backup list dialog
        // instead of the close button before going on.
        Activity drive = Robolectric.buildActivity(DriveV3.class, new Intent(app, DriveV3.class).putExtra("drive_action", 2)).setup().get();
        waitForLooper(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog list = ShadowDialog.getLatestDialog();
        ListView listBackups = list.findViewById(R.id.listBackups);
        // Exactly one backup is listed: the one uploaded above.
        assertEquals(1, listBackups.getAdapter().getCount());
        listBackups.performItemClick(null, 0, 0);
        // Choosing the row opens a confirmation dialog, and its OK starts the restore; the close
        // button shows once the restore ends.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        waitForLooper(() -> drive.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);

        assertEquals(app.getString(R.string.message_information_02), text(drive));
        // Opening read-only checks the restored file without changing it.
        db = SQLiteDatabase.openDatabase(live.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT account FROM table_accounts", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Cash", cursor.getString(0));
        cursor.close();
        db.close();
    }

    @Test
    public void backupMailedThroughGmailArrivesWithItsAttachment() throws Exception {
        File attachment = folder.newFile("database.sqlite");
        Files.write(attachment.toPath(), "backup bytes".getBytes("UTF-8"));
        // The mail's subject, body and attachment path come from these preferences, which GmailApi
        // reads when it is started.
        new Function(app).getSharedPreferences().edit().putString("mail_subject", "Backup")
                .putString("mail_body", "").putString("mail_attachment", attachment.getAbsolutePath()).apply();

        Activity gmail = start(GmailApi.class, new Intent(app, GmailApi.class));

        // The success message ends with the account name given at sign-in.
        assertEquals(app.getString(R.string.message_mail_sent) + "user@example.com", text(gmail));
        // mails.json keeps a list of sent mails; each mail's id names a folder that holds its
        // attachment under the attachment's file name.
        JSONObject mail = new JSONObject(read(new File(folder.getRoot(), "server/gmail/mails.json"))).getJSONArray("mails").getJSONObject(0);
        assertEquals("user@example.com", mail.getString("to"));
        assertEquals("Backup", mail.getString("subject"));
        assertArrayEquals(Files.readAllBytes(attachment.toPath()),
                Files.readAllBytes(new File(folder.getRoot(), "server/gmail/" + mail.getString("id") + "/database.sqlite").toPath()));
    }

    @Test
    public void passwordRecoveryMailArrives() throws Exception {
        // The recovery mail must carry this stored password.
        new Function(app).getSharedPreferences().edit().putString("password", "4321").apply();
        Activity password = Robolectric.buildActivity(ActivityPassword.class).setup().get();
        // Tapping the recover text asks for confirmation; its OK starts GmailApi, which shadowOf
        // records as the next started activity instead of running it.
        password.findViewById(R.id.textRecover).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        Intent intent = shadowOf(password).getNextStartedActivity();
        assertEquals(GmailApi.class.getName(), intent.getComponent().getClassName());

        // The recorded intent is then started through start, so the mail goes out with whatever
        // extras ActivityPassword put in it.
        Activity gmail = start(GmailApi.class, intent);

        assertEquals(app.getString(R.string.message_mail_sent) + "user@example.com", text(gmail));
        JSONObject sent = new JSONObject(read(new File(folder.getRoot(), "server/gmail/mails.json"))).getJSONArray("mails").getJSONObject(0);
        String mail = read(new File(folder.getRoot(), "server/gmail/" + sent.getString("id") + "/message.eml"));
        // message.eml holds the raw message; the body after the first blank line is decoded with
        // the MIME Base64 decoder, which also skips line breaks, and must read as the password
        // label followed by ": 4321".
        String body = new String(Base64.getMimeDecoder().decode(mail.substring(mail.indexOf("\r\n\r\n") + 4)), "UTF-8");
        assertEquals(app.getString(R.string.dialog_password) + ": 4321", body);
    }

    @Test
    public void driveShowsTheErrorWhenTheServerIsDown() throws Exception {
        // Stopping the server first makes the upload fail, so the screen shows the try-again
        // error; the empty file is enough because its content is never sent.
        server.stop();
        File export = folder.newFile("movements.csv");
        Activity drive = start(DriveV3.class, new Intent(app, DriveV3.class).putExtra("drive_action", 0)
                .putExtra("file_drive", export.getName()).putExtra("file_path", export.getAbsolutePath()));

        assertTrue(text(drive).startsWith(app.getString(R.string.message_error_try_again)));
    }

    // Starts the screen, picks the account in the sign-in answer and waits for the result.
    private Activity start(Class<? extends Activity> type, Intent intent) {
        // setup brings the activity to resumed; its sign-in request then shows up as the next
        // activity started for a result.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Replying RESULT_OK with KEY_ACCOUNT_NAME acts as the user picking that account, after
        // which the screen carries on with its job.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        // Runs the looper until the close button appears, which these tests treat as the end of
        // the job, whether it succeeded or failed.
        waitForLooper(() -> activity.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity) {
        // The screen's status text, where the result message is shown.
        return ((TextView) activity.findViewById(R.id.textMessage)).getText().toString();
    }

    private static String read(File file) throws Exception {
        // Server files are read as UTF-8 text.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
