/*
 * The screen's intent extras pick one of two flows, run on a background thread once the base
 * screen has a signed-in account. An upload sends one multipart request with the file's metadata
 * and bytes. The other flow fetches the file list, keeps only backup extensions, sorts them newest
 * first and shows them in a dialog. Picking a row and confirming downloads that file by its id and
 * copies it over the database. Every request goes through open, which adds the stored bearer
 * token, so execute must have set the token before any call.
 */
package mic.app.gastosdiarios.google;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;

/**
 * Uploads a file or the automatic backup to Google Drive, or lists the backups there and restores
 * the one chosen over the live database. It talks to the Drive v3 REST interface at the address in
 * the preference "url_drive", with the token of the signed-in Google account.
 */
public class DriveV3 extends GoogleAccountActivity {

    private static final String TAG = "DRIVE_V3";

    /**
     * Values read from the "drive_action" extra; any value other than GET_FILE_LIST takes the
     * upload path in run.
     */
    private static final int UPLOAD_FILE = 0;
    private static final int GET_FILE_LIST = 2;
    private static final int UPLOAD_AUTOMATIC_BACKUP = 3;

    private CustomDialog customDialog;
    private BackupManager backupManager;
    private int action;
    /**
     * Name the file has on Drive; set from the intent for uploads and replaced by the chosen row's
     * name before a restore.
     */
    private String fileDrive;
    private String filePath;
    private String email;
    private String token;
    /**
     * Parallel lists filled together in getBackups: the row at position n of the dialog has its
     * Drive id at listIds index n.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    private final List<String> listIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentConnection(R.drawable.drive, R.string.database_drive);
        customDialog = new CustomDialog(this);
        backupManager = new BackupManager(this);
        // With no extra the screen uploads.
        action = getIntent().getIntExtra("drive_action", UPLOAD_FILE);
        fileDrive = getIntent().getStringExtra("file_drive");
        filePath = getIntent().getStringExtra("file_path");

        textMessage.setText(action == GET_FILE_LIST ? R.string.message_progress_07 : R.string.message_dropbox_01);
        textFileName.setText(fileDrive);
        // Restores and lists may start without a file name, so the line stays hidden until there
        // is one.
        textFileName.setVisibility(fileDrive == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void execute(GoogleSignInAccount account) {
        email = account.getEmail();
        // Kept in a field because open reads it for every request, on the worker thread.
        token = account.getIdToken();
        textEmail.setText(email);
        // Network calls must not run on the UI thread; run posts its results back with
        // runOnUiThread.
        new Thread(this::run).start();
    }

    /**
     * Any IOException or JSONException skips the rest of the branch, so the backup date is saved
     * only after an upload returns without error.
     */
    private void run() {
        try {
            if (action == GET_FILE_LIST) {
                getBackups();
                runOnUiThread(this::onListReceived);
            } else {
                upload();
                if (action == UPLOAD_AUTOMATIC_BACKUP) {
                    backupManager.saveBackupDate(BackupManager.BACKUP_DRIVE);
                    // The automatic backup closes at once instead of waiting for the user to press
                    // close.
                    runOnUiThread(this::finish);
                } else {
                    runOnUiThread(() -> showMessageFinal(func.getstr(R.string.message_file_uploaded) + "\n\n" + fileDrive));
                }
            }
        } catch (IOException | JSONException e) {
            onError(e);
        }
    }

    private void upload() throws IOException, JSONException {
        Log.i(TAG, "upload(): " + fileDrive);
        // A random boundary is unlikely to appear inside the file bytes, which would otherwise cut
        // the part short.
        String boundary = UUID.randomUUID().toString();
        // SQLite files get their own type; any other file uses the type in the preference
        // "file_mime_type", or a generic binary type when it is unset.
        String mimeType = fileDrive.endsWith(".sqlite") || fileDrive.endsWith(".db") ? "application/x-sqlite3"
                : preferences.getString("file_mime_type", "application/octet-stream");
        JSONObject metadata = new JSONObject().put("name", fileDrive).put("mimeType", mimeType);

        HttpURLConnection connection = open("/upload/drive/v3/files?uploadType=multipart", "POST");
        connection.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
        connection.setDoOutput(true);
        // Body order matters for a multipart upload: boundary, JSON metadata part, boundary, file
        // part with its type, then the closing boundary with two trailing dashes.
        try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(filePath)) {
            out.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + metadata
                    + "\r\n--" + boundary + "\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
            copy(in, out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        // The request is only sent and checked when answer reads the response; a status of 300 or
        // more becomes an IOException here.
        Log.i(TAG, "uploaded: " + answer(connection));
    }

    private void getBackups() throws IOException, JSONException {
        // Asks only for id, name and modified time, the three fields read below.
        String fields = URLEncoder.encode("files(id,name,modifiedTime)", "UTF-8");
        JSONArray files = new JSONObject(answer(open("/drive/v3/files?fields=" + fields, "GET"))).getJSONArray("files");
        listFiles.clear();
        listIds.clear();
        List<JSONObject> backups = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            String name = files.getJSONObject(i).getString("name");
            // For a name with no dot, lastIndexOf returns -1, so the whole name is compared as the
            // extension.
            String extension = name.substring(name.lastIndexOf(".") + 1);
            if (extension.equals("db") || extension.equals("sqlite") || extension.equals("string")) {
                backups.add(files.getJSONObject(i));
            }
        }
        // Newest first
        Collections.sort(backups, (a, b) -> b.optString("modifiedTime").compareTo(a.optString("modifiedTime")));
        for (JSONObject backup : backups) {
            String name = backup.getString("name");
            // Replacing T with a space and keeping 16 characters leaves the date, hours and
            // minutes, dropping seconds and the zone part.
            String date = backup.optString("modifiedTime").replace('T', ' ');
            listFiles.add(new ModelFileBackup(name, date.length() > 16 ? date.substring(0, 16) : date, getFileType(name), 0));
            listIds.add(backup.getString("id"));
        }
    }

    /**
     * Shown as the row's type: the user's own database, an automatic backup recognised by a
     * 26-character name ending in .sqlite, or else the plain file name.
     */
    private String getFileType(String fileName) {
        if (fileName.equals("database.sqlite")) {
            return func.getstr(R.string.user) + " sqlite";
        } else if (fileName.length() == 26 && fileName.endsWith(".sqlite")) {
            return func.getstr(R.string.automatic);
        }
        return fileName;
    }

    private void onListReceived() {
        // No backup files were found, so the screen ends with a message instead of an empty
        // dialog.
        if (listFiles.isEmpty()) {
            showMessageFinal(func.getstr(R.string.message_dropbox_05));
            return;
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_backups, true);

        TextView textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        ListView listBackups = customDialog.setListViewDialog(R.id.listBackups, 1);
        Button buttonDeleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        textTitle.setText(R.string.database_drive);
        textEmail.setText(email);
        // Hidden so the list only offers restoring.
        buttonDeleteAll.setVisibility(View.INVISIBLE);

        listBackups.setAdapter(new AdapterFileBackup(this, listFiles, 2));
        // The click position is passed on so the confirm dialog can read both the name and the id
        // at that index.
        listBackups.setOnItemClickListener((parent, view, position, id) -> dialogConfirmRestore(dialog, position));
        buttonClose.setOnClickListener(view -> {
            dialog.dismiss();
            finish();
        });
    }

    private void dialogConfirmRestore(Dialog dialogList, int position) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_04);

        buttonOk.setOnClickListener(view -> {
            dialog.dismiss();
            dialogList.dismiss();
            // Set before the thread starts, because restore reads fileDrive to name the local
            // download.
            fileDrive = listFiles.get(position).getFileName();
            textMessage.setText(R.string.message_dropbox_02);
            textFileName.setText(fileDrive);
            textFileName.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.VISIBLE);
            String idFile = listIds.get(position);
            // The id is captured on the UI thread so the worker does not read the list while it
            // runs.
            new Thread(() -> restore(idFile)).start();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    // Downloads the backup and copies it over the live database, as Dropbox does.
    private void restore(String idFile) {
        try {
            File fileDownload = backupManager.getFileContainer(fileDrive);
            HttpURLConnection connection = open("/drive/v3/files/" + idFile + "?alt=media", "GET");
            // Checked before reading, so an error status throws with the server's error text
            // instead of saving an error body as the backup.
            check(connection);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(fileDownload)) {
                copy(in, out);
            }
            // The download is written to a separate file first, and the database file is only
            // replaced after the whole download succeeded; the boolean result picks a success or
            // failure message.
            boolean restored = backupManager.copyFile(fileDownload, new File(getDatabasePath("database").toString()));
            runOnUiThread(() -> showMessageFinal(func.getstr(restored ? R.string.message_information_02 : R.string.message_attention_04)));
        } catch (IOException e) {
            onError(e);
        }
    }

    /**
     * The base address comes from the preference "url_drive", falling back to the public Google
     * APIs host, so the path must start with a slash.
     */
    private HttpURLConnection open(String path, String method) throws IOException {
        String url = preferences.getString("url_drive", "https://www.googleapis.com") + path;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Read timeout is 30 seconds and connect timeout 15 seconds; a timeout surfaces as an
        // IOException handled by onError.
        connection.setReadTimeout(30000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    private void check(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Any 3xx, 4xx or 5xx status counts as failure; the error body, when the server sends one,
        // is added to the message.
        if (code >= 300) {
            InputStream error = connection.getErrorStream();
            throw new IOException("HTTP " + code + (error != null ? ": " + read(error) : ""));
        }
    }

    /**
     * The connection is always disconnected, whether the status check or the read throws.
     */
    private String answer(HttpURLConnection connection) throws IOException {
        try {
            check(connection);
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
