/*
 * Lays out the app's storage and moves files out of an older app folder under the external storage
 * root. The constructor creates backups, documents and temporary folders in the app-specific
 * external files directory and an app folder under DCIM. If the older folder exists it then runs
 * searchFiles, which moves .db and .sqlite files to backups, other top-level files to documents
 * and images to the DCIM folder, clears the old temp folder and removes emptied folders. The
 * public methods copy files, sort them newest first, prune old backups, clear the temporary folder
 * and pass images to the media scanner; the folder getters build paths without creating anything.
 */
package mic.app.gastosdiarios.files;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;

@SuppressWarnings("all")
public class FileManager {

    private static final String TAG = "FILE_MANAGER";

    private final Context context;
    private final Function func;
    private final File folderDCIM;
    private final File folderApp;
    private final File folderTemp;

    public FileManager(Context context) {
        this.context = context;
        func = new Function(context);
        // Folders directly under the external storage root; searchFiles only reads and empties
        // them.
        folderApp = new File(getRootDirectory(), getFolderApp());
        folderTemp = new File(getRootDirectory(), getFolderApp() + "/temp");
        createFolder(getFolderStorage(), "backups");
        createFolder(getFolderStorage(), "documents");
        createFolder(getFolderStorage(), "temporary");
        folderDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        createFolder(folderDCIM, getFolderApp());
        // The move runs on every construction while that folder still exists, including each time
        // a BackupManager is created.
        if (folderApp.exists())
            searchFiles();
    }

    private void createFolder(File folder, String name) {
        File file = new File(folder, "/" + name);
        if (!file.exists()) {
            // mkdir makes one level only and fails when the parent is missing; the failure is only
            // logged.
            if (file.mkdir())
                Log.i(TAG, name + " was created successfully!");
            else
                Log.i(TAG, name + " could not be created!");
        }
    }

    private String getFolderApp() {
        return func.getstr(R.string.app_folder);
    }

    private File getFolderStorage() {
        return context.getExternalFilesDir(null);
    }

    private File getRootDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    private void moveFiles(List<String> files, String folderFrom, String folderTo) {
        Log.i(TAG, "moveFiles() -> " + folderTo);
        for (String name : files) {
            // Source names are relative to the storage root and targets to the app-specific
            // folder; a source is deleted only after its copy succeeds, so a failed copy leaves it
            // in place for the next run.
            File from = new File(getRootDirectory(), folderFrom + "/" + name);
            File to = new File(getFolderStorage(), folderTo + "/" + name);
            if (copyFile(from, to))
                from.delete();
        }
    }

    /**
     * Both the old and new paths are handed to the media scanner as image/jpeg, whatever the file's
     * extension.
     */
    private void movePictures(List<String> files) {
        Log.i(TAG, "movePictures() -> Pictures");
        for (String name : files) {
            File from = new File(getRootDirectory(), getFolderApp() + "/images/" + name);
            File to = new File(getFolderPictures(), name);
            // Both paths are scanned so the gallery drops the old entry and lists the new one; the
            // original is removed only after a successful copy.
            if (copyFile(from, to)) {
                updateGallery(from);
                updateGallery(to);
                from.delete();
            }
        }
    }

    private void searchFiles() {
        Log.i(TAG, "searchFiles():");
        List<String> list_backups = new ArrayList<>();
        List<String> list_docs = new ArrayList<>();
        List<String> list_images = new ArrayList<>();
        List<String> list_temp = new ArrayList<>();
        try {
            // requireNonNull turns a missing or unreadable folder (listFiles returning null) into
            // a NullPointerException caught below, so each of the three scans can fail without
            // stopping the others.
            for (File f : Objects.requireNonNull(folderApp.listFiles())) {
                String name = f.getName();
                if (f.isFile()) {
                    // Only top-level plain files are sorted; a name containing .db or .sqlite
                    // anywhere counts as a backup, any other file as a document, and subfolders
                    // are skipped.
                    if (name.contains(".db") || name.contains(".sqlite"))
                        list_backups.add(name);
                    else
                        list_docs.add(name);
                }
            }
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "No app folder!");
        }
        File images = new File(getRootDirectory(), getFolderApp() + "/images");
        try {
            for (File f : Objects.requireNonNull(images.listFiles()))
                list_images.add(f.getName());
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "No images folder!");
        }
        try {
            for (File f : Objects.requireNonNull(folderTemp.listFiles()))
                list_temp.add(f.getName());
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "No temp folder!");
        }
        // Moves run before any deletion, so folders are removed only after their files were
        // handled.
        if (!list_backups.isEmpty())
            moveFiles(list_backups, getFolderApp(), "backups");
        if (!list_docs.isEmpty())
            moveFiles(list_docs, getFolderApp(), "documents");
        if (!list_images.isEmpty())
            movePictures(list_images);
        // Temporary files are discarded, not moved.
        if (!list_temp.isEmpty()) {
            for (File f : Objects.requireNonNull(folderTemp.listFiles()))
                f.delete();
        }
        // File.delete fails on a directory that still has entries, so these removals succeed only
        // for empty folders; the app folder stays while its images subfolder exists.
        if (list_images.isEmpty())
            images.delete();
        if (list_temp.isEmpty())
            folderTemp.delete();
        if (list_docs.isEmpty() && list_backups.isEmpty())
            folderApp.delete();
    }

    public void cleanFolderBackups() {
        Log.i(TAG, "cleanFolderBackup()");
        if (getFolderBackups().exists()) {
            // Newest first, so positions in the list follow age.
            File[] files = sortFilesByDate(getFolderBackups().listFiles());
            if (files != null && files.length > 0) {
                List<File> listOfFiles = new ArrayList<>();
                for (File file : files) {
                    // Names of 20 or more characters match dated automatic names shaped like
                    // database-YYYY-MM-DD.sqlite (26), while user copies such as database.sqlite
                    // (15) are not pruned.
                    if (file.getName().length() >= 20) {
                        Log.i(TAG, file.getName() + ": " + file.getName().length());
                        listOfFiles.add(file);
                    }
                }
                for (int i = 0; i < listOfFiles.size(); i++) {
                    // Indices 0 to 7 are kept, so the eight newest long-named backups survive;
                    // with 10 such files, indices 8 and 9 are deleted.
                    if (i > 7)
                        listOfFiles.get(i).delete();
                }
            }
        }
    }

    public void cleanFolderTemporary() {
        Log.i(TAG, "cleanFolderTemp()");
        if (getFolderTemporary().exists()) {
            try {
                File[] files = sortFilesByDate(getFolderTemporary().listFiles());
                if (files != null && files.length > 0) {
                    // Only plain files are deleted; subfolders stay, and any exception is logged
                    // and swallowed.
                    for (File f : Objects.requireNonNull(getFolderTemporary().listFiles())) {
                        if (f.isFile())
                            f.delete();
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.i(TAG, "Error: " + e.getMessage());
            }
        }
    }

    public boolean copyFile(File from, File to) {
        Log.i(TAG, "copyFile()");
        try {
            // Unlike BackupManager.copyFile there is no writability check; an existing target is
            // truncated and overwritten with src.size() bytes.
            if (!to.exists())
                to.createNewFile();
            try (FileChannel src = new FileInputStream(from).getChannel();
                 FileChannel dst = new FileOutputStream(to).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "error: " + e.getMessage());
            Log.e(TAG, "source: " + from.getAbsolutePath());
            Log.e(TAG, "target: " + to.getAbsolutePath());
            return false;
        }
    }

    public File getFolderBackups() {
        // These getters return new File objects and create nothing; the folders exist only if the
        // constructor's createFolder calls succeeded.
        return new File(getFolderStorage(), "/backups");
    }

    public File getFolderDocuments() {
        return new File(getFolderStorage(), "/documents");
    }

    public File getFolderPictures() {
        return new File(folderDCIM, "/" + getFolderApp());
    }

    public File getFolderTemporary() {
        return new File(getFolderStorage(), "/temporary");
    }

    public File[] sortFilesByDate(File[] files) {
        if (files != null && files.length > 0) {
            // Sorts the given array in place by descending lastModified and returns the same
            // array; null or empty input comes back unchanged.
            Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        }
        return files;
    }

    /**
     * Hands the file to the media scanner, which adds it to the gallery (or drops the gallery row
     * of a file that is gone). Returns true once the scan is requested.
     */
    public boolean updateGallery(File file) {
        Log.i(TAG, "updateGallery");
        // With a null callback, completion is not observed, and the call returns while the scan
        // runs.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        Log.i(TAG, "file: " + file + " was sent to the gallery!");
        return true;
    }
}
