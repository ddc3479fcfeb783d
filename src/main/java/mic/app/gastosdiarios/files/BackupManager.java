/*
 * Makes, schedules, lists and restores copies of the app's SQLite database file.
 * createAutomaticBackup reads the chosen period from shared preferences and compares today's date,
 * week or month with the values saveBackupDate last stored. When they differ it calls
 * sendBackupTo, which acts on the saved destination and connection setting: a device copy through
 * generateBackup, or a server, Drive or Dropbox upload started through another activity or object.
 * Database copies go through copyFile, and saveBackupDate records the date, time and place that
 * getBackupDate later shows. The constructor casts its context to Activity, so it must be given
 * one.
 */
package mic.app.gastosdiarios.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.dropbox.Dropbox;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.NetworkState;

@SuppressWarnings("all")
public class BackupManager {

    private static final String TAG = "BACKUP_MANAGER";

    private final Activity activity;
    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final FileManager fileManager;
    private final Function func;
    private final File folderBackups;
    private final File folderTemporary;
    private final File fileDatabase;

    /**
     * Destination codes stored under backup_send_to and passed to saveBackupDate.
     */
    public final static int BACKUP_DEVICE = 0;
    public final static int BACKUP_SERVER = 1;
    public final static int BACKUP_DRIVE = 2;
    public final static int BACKUP_DROPBOX = 3;
    public final static int BACKUP_GMAIL = 4;
    /**
     * Connection rule stored under backup_connection; the wifi-or-cellular value 1 is declared
     * below.
     */
    private static final int CONNECTION_ONLY_WIFI = 0;
    /**
     * Period codes stored under backup_period.
     */
    private static final int PERIOD_NEVER = 0;
    private static final int PERIOD_DAILY = 1;
    private static final int PERIOD_WEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;

    public BackupManager(Context context) {
        // The cast throws ClassCastException for a context that is not an Activity, such as an
        // application context; the activity is the source of the upload intents.
        this.activity = (Activity) context;
        this.context = context;
        func = new Function(context);
        sharedPreferences = func.getSharedPreferences();
        // Path of the live database named "database"; restoreBackup overwrites this file directly.
        fileDatabase = new File(context.getDatabasePath("database").toString());
        fileManager = new FileManager(context);
        folderBackups = fileManager.getFolderBackups();
        folderTemporary = fileManager.getFolderTemporary();
    }

    private File generateBackup() {
        Log.i(TAG, "generateBackup()");
        Database database = new Database(context);
        // Fallback name without extension, used when func.getDate returns a string that is not 10
        // characters long.
        String fileName = "database";
        String date = func.getDate();
        if (date.length() == 10) {
            String day = func.doubleDigit(func.getDayInteger(date));
            String month = func.doubleDigit(func.getMonthInteger(date));
            int year = func.getYearInteger(date);
            // A 10-character date yields a name shaped like database-YYYY-MM-DD.sqlite, 26
            // characters long, which puts it among the files FileManager.cleanFolderBackups prunes
            // (names of 20 or more characters).
            fileName = "database-" + year + "-" + month + "-" + day + ".sqlite";
        }
        File backup = null;
        // An empty movements table means null is returned, and uploadToDrive and uploadToDropbox
        // then start nothing.
        if (!database.isTableEmpty("table_movements")) {
            backup = new File(folderBackups, fileName);
            // An existing file for today is returned as it is, without copying again and without
            // saving the backup date again, so at most one dated copy is written per day.
            if (!backup.exists()) {
                if (!copyFile(fileDatabase, backup)) {
                    return null;
                }
                // Recorded as a device backup even when the copy is then handed to Drive or
                // Dropbox.
                saveBackupDate(BACKUP_DEVICE);
            }
        }
        return backup;
    }

    private int getPreference(String pref) {
        int preference = 0;
        try {
            preference = sharedPreferences.getInt(pref, PERIOD_NEVER);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            sharedPreferences.edit().putInt(pref, PERIOD_NEVER).apply();
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return preference;
    }

    private void sendBackupTo() {
        int send_to = sharedPreferences.getInt("backup_send_to", BACKUP_DEVICE);
        int connection = sharedPreferences.getInt("backup_connection", CONNECTION_ONLY_WIFI);

        NetworkState network = new NetworkState(context);
        Log.i(TAG, "sendBackupTo(): " + send_to);
        Log.i(TAG, "isWiFiAvailable(): " + network.isWiFiAvailable() + ", isNetworkAvailable(): " + network.isNetworkAvailable());
        // True when Wi-Fi or any network is up; only the CONNECTION_WIFI_OR_CELLULAR branches use
        // it.
        boolean isWiFiAvailable = network.isWiFiAvailable() || network.isNetworkAvailable();

        // Codes other than 0 to 3, BACKUP_GMAIL included, do nothing; upload branches run only for
        // PRO users and only when the connection rule holds, otherwise no date is saved and the
        // next createAutomaticBackup call tries again.
        switch (send_to) {
            case BACKUP_DEVICE:
                Log.i(TAG, "Backup on device...");
                generateBackup();
                break;
            case BACKUP_SERVER:
                if (func.isPRO()) {
                    Log.i(TAG, "Backup on server...");
                    if (connection == CONNECTION_ONLY_WIFI && network.isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        sendBackupToServer();
                    } else if (connection == CONNECTION_WIFI_OR_CELLULAR && isWiFiAvailable) {
                        Log.i(TAG, "network is available...");
                        sendBackupToServer();
                    }
                }
                break;
            case BACKUP_DRIVE:
                if (func.isPRO()) {
                    Log.i(TAG, "Backup on drive...");
                    if (connection == CONNECTION_ONLY_WIFI && network.isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        uploadToDrive(generateBackup());
                    } else if (connection == CONNECTION_WIFI_OR_CELLULAR && isWiFiAvailable) {
                        Log.i(TAG, "network is available...");
                        uploadToDrive(generateBackup());
                    }
                }
                break;
            case BACKUP_DROPBOX:
                if (func.isPRO()) {
                    Log.i(TAG, "Backup on dropbox...");
                    if (connection == CONNECTION_ONLY_WIFI && network.isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        uploadToDropbox(generateBackup());
                    } else if (connection == CONNECTION_WIFI_OR_CELLULAR && isWiFiAvailable) {
                        Log.i(TAG, "network is available...");
                        uploadToDropbox(generateBackup());
                    }
                }
                break;
        }
    }

    private void sendBackupToServer() {
        Intent intent = new Intent(activity, ServerApi.class);
        intent.putExtra("server_action", ServerApi.UPLOAD_AUTOMATIC_BACKUP);
        context.startActivity(intent);
        // The date is saved as soon as the ServerApi activity is launched, before the upload
        // itself has run.
        saveBackupDate(BACKUP_SERVER);
    }

    private void uploadToDrive(File backup) {
        // A null backup, from an empty table or a failed copy, starts nothing.
        if (backup != null) {
            Intent intent = new Intent(activity, DriveV3.class);
            intent.putExtra("file_drive", backup.getName());
            intent.putExtra("file_path", backup.getAbsolutePath());
            intent.putExtra("drive_action", 3);
            context.startActivity(intent);
        }
    }

    private void uploadToDropbox(File backup) {
        if (backup != null)
            new Dropbox(context, Dropbox.UPLOAD_AUTOMATIC_BACKUP, backup, backup.getName());
    }

    /**
     * Deletes each entry directly inside the backups folder and ignores each result; a subfolder
     * that still has entries stays, as File.delete fails on it.
     */
    void deleteAllBackups() {
        if (folderBackups.exists()) {
            File[] files = folderBackups.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files)
                    file.delete();
            }
        }
    }

    public boolean copyFile(File source, File target) {
        try {
            // Returns false and copies nothing when the backups folder is not writable, whatever
            // folders source and target are in, so restoreBackup and createBackupTemp depend on
            // this check too.
            if (folderBackups.canWrite()) {
                if (!target.exists())
                    target.createNewFile();
                // FileOutputStream truncates an existing target, transferFrom copies src.size()
                // bytes from position 0, and try-with-resources closes both channels.
                try (FileChannel src = new FileInputStream(source).getChannel();
                     FileChannel dst = new FileOutputStream(target).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                return true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, e.getMessage() + "");
        }
        return false;
    }

    public void createAutomaticBackup() {

        // Defaults to daily when the key was never set.
        int period = sharedPreferences.getInt("backup_period", PERIOD_DAILY);
        String date = func.getDate();

        Log.i(TAG, "createAutomaticBackups(): " + period);

        switch (period) {
            case PERIOD_NEVER:
                Log.i(TAG, "PERIOD_NEVER:");
                break;
            case PERIOD_DAILY:
                String dateSaved = sharedPreferences.getString("automatic_backup_daily", "");
                // Whole date strings are compared, so any other day triggers a backup, and so does
                // the empty default on first run.
                if (!dateSaved.equals(date)) {
                    Log.i(TAG, "PERIOD_DAILY: " + dateSaved + " != " + date);
                    sendBackupTo();
                } else
                    Log.i(TAG, "PERIOD_DAILY: today is not necessary...");
                break;
            case PERIOD_WEEKLY:
                int weekSaved = getPreference("automatic_backup_weekly");
                int weekDay = func.getWeekInteger(date);
                // Week number of today against the one saveBackupDate stored; a mismatch triggers
                // a backup.
                if (weekSaved != weekDay) {
                    Log.i(TAG, "PERIOD_WEEKLY: " + weekSaved + " != " + weekDay);
                    sendBackupTo();
                } else
                    Log.i(TAG, "PERIOD_WEEKLY: this week is not necessary...");
                break;
            case PERIOD_MONTHLY:
                int monthSaved = getPreference("automatic_backup_monthly");
                int monthDay = func.getMonthInteger(date);
                // Only the month number is compared, as stored by saveBackupDate.
                if (monthSaved != monthDay) {
                    Log.i(TAG, "PERIOD_MONTHLY: " + monthSaved + " != " + monthDay);
                    sendBackupTo();
                } else
                    Log.i(TAG, "PERIOD_MONTHLY: this month is not necessary...");
                break;
        }
    }

    /**
     * Returns three strings: "success" or "error", the matching localized message, and the target
     * path; unlike generateBackup it ignores whether the movements table is empty and overwrites a
     * file of the same name.
     */
    public String[] createBackupOnDevice(String fName) {
        File file = new File(folderBackups, fName);
        if (copyFile(fileDatabase, file))
            return new String[]{"success", func.getstr(R.string.message_information_04), file.toString()};
        else
            return new String[]{"error", func.getstr(R.string.message_attention_21), file.toString()};
    }

    /**
     * Returns null when the temporary folder does not exist or the copy fails.
     */
    public File createBackupTemp(String fName) {
        File db_temp = null;
        if (folderTemporary.exists()) {
            db_temp = new File(folderTemporary, fName);
            // copyFile also requires a writable backups folder, so a read-only backups folder
            // makes this return null.
            if (!copyFile(fileDatabase, db_temp))
                db_temp = null;
        }
        return db_temp;
    }

    public List<ModelFileBackup> createListBackups(boolean allFiles) {
        // listFiles returns null for a missing folder and sortFilesByDate passes null through,
        // which the check below handles; files come newest first.
        File[] fileList = fileManager.sortFilesByDate(folderBackups.listFiles());
        List<ModelFileBackup> modelFiles = new ArrayList<>();

        if (fileList != null && folderBackups.exists() && fileList.length > 0) {
            for (File f : fileList) {
                if (f.isFile()) {
                    String name = f.getName();
                    String path = f.getAbsolutePath();
                    // Text after the last dot; a path with no dot gives the whole path, since
                    // lastIndexOf returns -1 and adding one gives 0.
                    String ext_file = path.substring(path.lastIndexOf(".") + 1);
                    // Checks run in order: database.sqlite is labelled a user copy, any other
                    // .sqlite file automatic, and database.string is listed only when allFiles is
                    // true; .db and other files are left out.
                    if (name.equals("database.sqlite"))
                        modelFiles.add(new ModelFileBackup(f, func.getstr(R.string.user) + " sqlite"));
                    else if (ext_file.equals("sqlite"))
                        modelFiles.add(new ModelFileBackup(f, func.getstr(R.string.automatic)));
                    else if (name.equals("database.string") && allFiles)
                        modelFiles.add(new ModelFileBackup(f, func.getstr(R.string.user) + " string"));
                }
            }
        }
        return modelFiles;
    }

    public String getBackupDate() {
        String date = sharedPreferences.getString("last_backup_date", "");
        String time = sharedPreferences.getString("last_backup_time", "");
        String place = sharedPreferences.getString("last_backup_place", "");
        String message = func.getstr(R.string.database_backup_last) + "\n";
        message += func.getDateToDisplay(date) + ", " + time + "\n (" + place + ")";
        // An empty saved date means no backup was ever recorded, and the message built above is
        // discarded.
        return date.isEmpty() ? func.getstr(R.string.database_no_backup) : message;
    }

    public File getFileContainer(String backupName) {
        File file = new File(folderTemporary, backupName);
        try {
            // Creates an empty file in the temporary folder if none exists; on IOException the
            // error is shown in a toast and the File is still returned, possibly with nothing on
            // disk.
            file.createNewFile();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return file;
    }

    public File getFileDatabase() {
        return fileDatabase;
    }

    public boolean restoreBackup(String file) {
        // Accepts any name containing .sqlite or .db anywhere, looks it up in the backups folder
        // and copies it over the live database; other names return false without touching it.
        if (file.contains(".sqlite") || file.contains(".db")) {
            File database_from = new File(folderBackups, file);
            return copyFile(database_from, fileDatabase);
        }
        return false;
    }

    public void saveBackupDate(int sendTo) {
        Log.i(TAG, "saveBackupDate()");
        // BACKUP_DEVICE and any unknown code, BACKUP_GMAIL included, keep the device label.
        String place = func.getstr(R.string.database_device);
        switch (sendTo) {
            case BACKUP_DEVICE:
                break;
            case BACKUP_SERVER:
                place = func.getstr(R.string.database_server);
                break;
            case BACKUP_DRIVE:
                place = func.getstr(R.string.database_drive);
                break;
            case BACKUP_DROPBOX:
                place = func.getstr(R.string.database_dropbox);
                break;
        }
        String date = func.getDate();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_backup_date", date);
        editor.putString("last_backup_time", func.getTime());
        editor.putString("last_backup_place", place);
        // Writing all three period keys means a backup to any place satisfies the daily, weekly
        // and monthly checks in createAutomaticBackup for the current day, week and month.
        editor.putString("automatic_backup_daily", date);
        editor.putInt("automatic_backup_weekly", func.getWeekInteger(date));
        editor.putInt("automatic_backup_monthly", func.getMonthInteger(date));
        editor.apply();
    }
}
