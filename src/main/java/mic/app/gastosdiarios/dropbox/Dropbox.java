/*
 * Uploads files to, downloads files from, and lists backups in the app's Dropbox folder as an
 * AsyncTask, showing progress and results in dialogs. Constructing an instance does the whole job.
 * With a stored token it builds a client, shows the connection dialog and calls execute. Without
 * one it saves the request to preferences and opens ActivityDropboxLogin instead, and never
 * executes. doInBackground picks the operation from the action code and sets the shared message
 * field, which onPostExecute shows, possibly followed by the backup list or a restore
 * confirmation. Listing and backup uploads also prune old automatic backups on Dropbox.
 */
package mic.app.gastosdiarios.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;

public class Dropbox extends AsyncTask<Void, Long, Boolean> {

    private static final String TAG = "DROPBOX_V2";
    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    /**
     * Action codes are read by doInBackground, getMessageConnection and onPostExecute;
     * DOWNLOAD_BACKUP is only used internally, from a click in the backup list.
     */
    public static final int UPLOAD_DOCUMENT = 1;
    public static final int UPLOAD_BACKUP = 2;
    private static final int DOWNLOAD_BACKUP = 3;
    public static final int GET_BACKUPS_LIST = 4;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 5;

    private final Context context;
    private final Function func;
    private final SharedPreferences preferences;
    private final CustomDialog customDialog;
    private final BackupManager backupManager;
    /**
     * Backups found in the Dropbox folder: filled by setListFiles, sorted and pruned by
     * cleanBackupFolder, and shown by dialogBackups, whose row positions index this list directly.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    /**
     * Dropbox path of the app folder with a leading and trailing slash, so a file's path is this
     * plus the bare file name.
     */
    private final String folderDropbox;

    private final int action;
    private final File file;
    private final String fileName;

    private DbxClientV2 client;
    private Dialog dlgProgress;
    private TextView textFileName;
    private TextView textMessage;
    private ProgressBar progressAction;
    private Button buttonClose;
    /**
     * Starts as the generic retry error; each operation overwrites it on success, so an operation
     * that sets nothing leaves that text for onPostExecute.
     */
    private String message;

    public Dropbox(Context context, int action, File file, String fileName) {
        this.context = context;
        this.func = new Function(context);
        this.preferences = func.getSharedPreferences();
        this.action = action;
        this.file = file;
        this.fileName = fileName;
        this.folderDropbox = "/" + func.getstr(R.string.app_folder) + "/";
        this.backupManager = new BackupManager(context);
        this.customDialog = new CustomDialog(context);
        this.message = func.getstr(R.string.message_error_try_again);

        // Lifts StrictMode thread checks for the calling thread, on which getEmail in
        // showDialogConnection makes its network request before the task starts.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Only the presence of a stored token is checked here; a token Dropbox rejects shows up
        // later as an exception in doInBackground.
        if (isLogged()) {
            logMessage("Dropbox: app is linked.");
            client = getClient();
            showDialogConnection();
        } else {
            logMessage("Dropbox: app isn't linked, open the ActivityLogin.");
            // The task is never executed on this path; the request survives only in the
            // preferences written by startActivityLogin.
            startActivityLogin(context, action, file, fileName);
        }
    }

    private void onBackupItemClick(AdapterView<?> parent, View view, int position, long id) {
        ModelFileBackup backup = listFiles.get(position);
        // The download target is a local file named after the backup; the constructor of the new
        // Dropbox executes it at once, so no further call is needed.
        File fileDownload = new BackupManager(context).getFileContainer(backup.getFileName());
        // Download the file from Dropbox
        new Dropbox(context, DOWNLOAD_BACKUP, fileDownload, backup.getFileName());
    }

    private void cleanBackupFolder() {
        logMessage("cleanBackupFolder()");

        // Indices 0 to 7 are kept. For example, with ten automatic entries, indices 8 and 9 are
        // deleted on Dropbox and dropped from the list, leaving eight.
        int totalAutoBackups = 7;

        // Sorting first puts the largest date strings at the front, so the entries past index 7
        // are those with the smallest dates.
        sortListFiles();

        for (int i = 0; i < listFiles.size(); i++) {
            ModelFileBackup backup = listFiles.get(i);
            // Delete expired backup files
            if (i > totalAutoBackups) {
                // Only entries that getFileType labelled automatic are removed; user backups and
                // other files stay at any position.
                if (backup.getFileFormat().equals(func.getstr(R.string.automatic))) {
                    deleteFile(backup.getFileName());
                    // The next entry moves to this index, so i steps back to test it too.
                    listFiles.remove(i--);
                }
            }
        }
    }

    /**
     * Clears the link flag and the token, so the next Dropbox instance takes the login path.
     */
    private void clearKeyToken() {
        SharedPreferences preferences = func.getSharedPreferences();
        preferences.edit().putInt("dropbox", 0).apply();
        preferences.edit().remove(ACCESS_TOKEN).apply();
    }

    /**
     * Calls onCancelled directly, which dismisses the progress dialog and finishes the login
     * screen if one is open.
     */
    private void dismissDialogAndCancel(Dialog dialog, View view) {
        dialog.dismiss();
        onCancelled();
    }

    private void deleteFile(String fileName) {
        logMessage("deleteFile(): " + fileName);

        try {
            String fileDropbox = folderDropbox + fileName;

            // The delete uses the lower-case path from the metadata. A failure in either call is
            // recorded and logged rather than thrown, and the caller still drops the entry from
            // listFiles.
            Metadata fileToDelete = client.files().getMetadata(fileDropbox);
            client.files().deleteV2(fileToDelete.getPathLower());
            logMessage("The file: " + fileName + " was successfully deleted!");
        } catch (DbxException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            logMessage("Error: " + exception.getMessage());
        }
    }

    private void dialogBackups() {
        logMessage("dialogBackups()");

        // The views below are looked up through this same helper instance, so the dialog must be
        // built first.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_backups, true);

        TextView textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        ListView listBackups = customDialog.setListViewDialog(R.id.listBackups, 1);
        Button buttonDeleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        //Disable button "Delete All"
        if (listFiles.isEmpty()) {
            buttonDeleteAll.setEnabled(false);
        }

        textTitle.setText(R.string.database_dropbox);
        textEmail.setText(getEmail());
        buttonDeleteAll.setVisibility(View.INVISIBLE);

        // The adapter is given listFiles itself, so a clicked position maps straight to the entry
        // that onBackupItemClick reads.
        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, 3));
        listBackups.setOnItemClickListener((parent, view, position, id) -> onBackupItemClick(parent, view, position, id));

        buttonClose.setOnClickListener(view -> dismissDialogAndCancel(dialog, view));
    }

    private void dialogConfirmRestore() {
        logMessage("dialogConfirmRestore()");

        // Uses its own CustomDialog instance, so the views fetched below come from this
        // confirmation dialog.
        CustomDialog customDialog = new CustomDialog(context);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        final TextView textBody = customDialog.setTextDialog(R.id.textBody);
        final Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_04);

        // OK dismisses the dialog and replaces the local database with the downloaded file through
        // restore.
        buttonOk.setOnClickListener(view -> confirmRestore(dialog, view));
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void downloadBackup() throws IOException, DbxException {
        logMessage("downloadBackup(): " + fileName);

        String fileDropbox = folderDropbox + fileName;
        // A missing path surfaces as a DbxException from getMetadata, which doInBackground turns
        // into the error message.
        Metadata fileToDownload = client.files().getMetadata(fileDropbox);

        if (fileToDownload != null) {
            // Download and save file into a directory of this application
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                client.files().download(fileToDownload.getPathLower()).download(outputStream);
            }
            message = func.getstr(R.string.message_file_downloaded) + "\n\n" + fileName;
        }
    }

    /**
     * Only the entries of the listing passed in are checked, by exact name match against the app
     * folder name.
     */
    private boolean existAppFolder(ListFolderResult result) {
        for (Metadata metadata : result.getEntries()) {
            if (metadata.getName().equals(func.getstr(R.string.app_folder))) {
                logMessage("App folder was found!");
                return true;
            }
        }

        return false;
    }

    private void confirmRestore(Dialog dialog, View view) {
        dialog.dismiss();
        restore(file);
    }

    private void getBackups() throws DbxException {
        logMessage("getBackups()");

        // The root is checked first, so a missing app folder yields the no-backups message instead
        // of an error from listing it.
        if (existAppFolder(client.files().listFolder(""))) {
            ListFolderResult result = client.files().listFolder(folderDropbox);
            setListFiles(result);

            if (listFiles.isEmpty()) {
                message = func.getstr(R.string.message_dropbox_05);
            }
        } else {
            message = func.getstr(R.string.message_dropbox_05);
        }
    }

    /**
     * Returns null when no token is stored; doInBackground then skips all work and returns false.
     */
    private DbxClientV2 getClient() {
        // Get Access Token
        String accessToken = preferences.getString(ACCESS_TOKEN, null);

        // Create configuration
        DbxRequestConfig config = new DbxRequestConfig("dropbox");

        // Create Dropbox Client
        return accessToken != null ? new DbxClientV2(config, accessToken) : null;
    }

    /**
     * Makes a blocking account request on the calling thread. On failure it records the error and
     * returns an empty string so the dialog still shows.
     */
    private String getEmail() {
        try {
            // Get Account info
            return client.users().getCurrentAccount().getEmail();
        } catch (DbxException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            logMessage(exception.getMessage());
        }
        return "";
    }

    /**
     * Returns the text after the last dot; with no dot, lastIndexOf gives -1, so the whole name
     * comes back, e.g. "README" gives "README".
     */
    private String getExtension(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    /**
     * In both accepted shapes the dot sits at index 19 (22 minus ".db", 26 minus ".sqlite"), so
     * substring(9, 19) takes the ten characters just before it. Any other name gets "", which
     * sorts last once sortListFiles reverses the order.
     */
    private String getFileDate(String fileName) {
        String fileDate = "";

        if (fileName.length() == 22 && getExtension(fileName).equals("db")) {
            fileDate = fileName.substring(9, 19);
        } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
            fileDate = fileName.substring(9, 19);
        }

        return fileDate;
    }

    /**
     * The exact name "database.sqlite" becomes the user label plus " sqlite", and 26-character
     * .sqlite names become the automatic label that cleanBackupFolder tests. Other names, and
     * null, come back unchanged.
     */
    private String getFileType(String fileName) {
        if (fileName != null) {
            if (fileName.equals("database.sqlite")) {
                fileName = func.getstr(R.string.user) + " sqlite";
            } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
                fileName = func.getstr(R.string.automatic);
            }
        }

        return fileName;
    }

    /**
     * Upload actions get one message and the download another; the listing falls through to the
     * default.
     */
    private int getMessageConnection() {
        if (action == UPLOAD_DOCUMENT || action == UPLOAD_BACKUP || action == UPLOAD_AUTOMATIC_BACKUP) {
            return R.string.message_dropbox_01;
        } else if (action == DOWNLOAD_BACKUP) {
            return R.string.message_dropbox_02;
        }
        return R.string.message_progress_07;
    }

    private void cancelTransfer(View view) {
        onCancelled();
    }

    private boolean isLogged() {
        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        return accessToken != null;
    }

    /**
     * The login screen registers itself statically, so a cancel that arrives while it is still
     * open closes it too.
     */
    private void killActivityLogin() {
        Activity activityLogin = ActivityDropboxLogin.getInstance();

        if (activityLogin != null) {
            activityLogin.finish();
        }
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    private void restore(File fileDownload) {
        logMessage("restore(): " + fileName);

        // Copies the downloaded file over the app's database file named "database"; the copy
        // result picks the text shown in the connection dialog.
        if (new BackupManager(context).copyFile(fileDownload, new File(context.getDatabasePath("database").toString()))) {
            textMessage.setText(R.string.message_information_02);
            textFileName.setText(fileName);
            textFileName.setVisibility(View.VISIBLE);
        } else {
            textMessage.setText(R.string.message_attention_04);
        }
    }

    private void setListFiles(ListFolderResult result) {
        for (Metadata metadata : result.getEntries()) {
            String fileName = metadata.getName();
            String fileExtension = getExtension(fileName);

            // Only names ending in db, sqlite or string are kept; entries are appended to the list
            // this instance started with empty.
            if (fileExtension.equals("db") || fileExtension.equals("sqlite") || fileExtension.equals("string")) {
                listFiles.add(new ModelFileBackup(fileName, getFileDate(fileName), getFileType(fileName), 0));
            }
        }

        // Pruning runs on every listing, so opening the backup list can delete old automatic
        // backups on Dropbox.
        cleanBackupFolder();
    }

    private void showDialogConnection() {
        logMessage("showDialogConnection()");

        //Show Dialog connection
        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        // Set Theme Dialog
        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);

        imageLogo.setImageResource(R.drawable.dropbox);
        textTitle.setText(R.string.database_dropbox);

        // Get INSTANCES from Dialog
        TextView textEmail = dlgProgress.findViewById(R.id.textEmail);
        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        textFileName = dlgProgress.findViewById(R.id.textFileName);
        buttonClose = dlgProgress.findViewById(R.id.buttonClose);

        // Set Values
        textEmail.setText(getEmail());
        textMessage.setText(getMessageConnection());
        // The close button stays hidden while the transfer runs. onPostExecute shows it, except
        // for automatic backups, where it dismisses the dialog instead.
        buttonClose.setVisibility(View.GONE);
        // Set LISTENERS
        dlgProgress.findViewById(R.id.buttonClose).setOnClickListener(view -> cancelTransfer(view));

        // Execution is tied to the constructor; callers must not call execute again, because an
        // AsyncTask can run only once.
        execute();
    }

    private void sortListFiles() {
        // Compares date strings ignoring case, then reverses, so the largest date string comes
        // first.
        Collections.sort(listFiles, (file1, file2) -> file1.getFileDate().compareToIgnoreCase(file2.getFileDate()));
        Collections.reverse(listFiles);
    }

    private void startActivityLogin(Context context, int action, File file, String fileName) {
        logMessage("startActivityLogin()");

        // Save config settings
        SharedPreferences.Editor editor = preferences.edit();
        // Keeps the request so it can be read back after sign-in; only the local file's name is
        // stored, not its path.
        editor.putInt("dropbox_action", action);
        editor.putString("file_name", fileName);
        // False makes ActivityDropboxLogin finish itself once a token arrives.
        editor.putBoolean("dropbox_show_message", false);
        if (file != null) {
            editor.putString("file_output", file.getName());
        }
        editor.apply();

        // The context must be an Activity here, otherwise the cast throws ClassCastException.
        Activity activity = (Activity) context;
        activity.startActivity(new Intent(activity, ActivityDropboxLogin.class));
    }

    private void uploadBackup() throws IOException, DbxException {
        logMessage("uploadBackup(): " + fileName);

        String fileDropbox = folderDropbox + fileName;

        try (FileInputStream inputStream = new FileInputStream(file)) {
            // OVERWRITE replaces any Dropbox file at the same path, so uploading a backup under an
            // existing name does not fail.
            client.files().uploadBuilder(fileDropbox).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        }

        // Listing after the upload counts the new file before setListFiles prunes old automatic
        // backups.
        if (existAppFolder(client.files().listFolder(""))) {
            ListFolderResult result = client.files().listFolder(folderDropbox);
            setListFiles(result);
        }

        message = func.getstr(R.string.message_file_uploaded) + "\n\n" + fileName;

        // Records the backup time only after the upload and pruning finish; an exception above
        // skips it.
        backupManager.saveBackupDate(BackupManager.BACKUP_DROPBOX);
    }

    private void uploadDocument() throws IOException, DbxException {
        logMessage("uploadDocument(): " + fileName);

        String fileDropbox = folderDropbox + fileName;

        try (FileInputStream inputStream = new FileInputStream(file)) {
            client.files().uploadBuilder(fileDropbox).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        }

        message = func.getstr(R.string.message_file_uploaded) + "\n\n" + fileName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // With no client nothing runs and false is returned, leaving the default error message.
        if (client != null) {
            try {
                switch (action) {
                    case UPLOAD_DOCUMENT:
                        uploadDocument();
                        break;
                    case UPLOAD_BACKUP:
                        uploadBackup();
                        break;
                    case DOWNLOAD_BACKUP:
                        downloadBackup();
                        break;
                    case GET_BACKUPS_LIST:
                        getBackups();
                        break;
                    case UPLOAD_AUTOMATIC_BACKUP:
                        logMessage("automatic backup");
                        uploadBackup();
                        break;
                }
                // Returns true whenever the chosen operation ends without an exception, including
                // for action codes not listed.
                return true;
            } catch (DbxException | IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                message = func.getstr(R.string.message_error_try_again) + "\n\n" + e.getMessage();

                // If Dropbox token is malformed clear key token.
                if (message.contains("token is malformed")) {
                    clearKeyToken();
                }

                // Error texts naming the access-token header also clear the token, so the next
                // instance goes back to the login screen.
                if (message.contains("oauth2-access-token")) {
                    clearKeyToken();
                }

                // An invalid token keeps the stored key but replaces the message with a hint
                // pointing to the Dropbox entry in settings.
                if (message.contains("invalid_access_token")) {
                    message = func.getstr(R.string.message_dropbox_03) + "\n\n" + func.getstr(R.string.title_settings) + "-" + func.getstr(R.string.database_dropbox);
                }

                logMessage("Error: " + e.getMessage());
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        logMessage("onPostExecute(): " + result);

        if (!isCancelled()) {
            textMessage.setText(message);
            progressAction.setVisibility(View.GONE);

            if (action == UPLOAD_AUTOMATIC_BACKUP) {
                dlgProgress.dismiss();
            } else {
                buttonClose.setVisibility(View.VISIBLE);

                // The backup list opens only when the listing found files; an empty list leaves
                // the no-backups message in the connection dialog.
                if (action == GET_BACKUPS_LIST && !listFiles.isEmpty()) {
                    dialogBackups();
                }

                // Restore is offered only after a download that returned true.
                if (action == DOWNLOAD_BACKUP && result) {
                    dialogConfirmRestore();
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Reached by direct calls from the close buttons as well as from AsyncTask cancellation.
        // It dismisses the progress dialog and finishes any open login screen.
        dlgProgress.dismiss();
        killActivityLogin();
    }

}
