/*
 * Describes a backup in one of three places, with one constructor for each. Fields a constructor
 * does not set stay empty Strings, never null.
 */
package mic.app.gastosdiarios.models;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A backup found on the device, the server or Dropbox.
 */
public class ModelFileBackup {
    private String fileName = "";
    private String fileDate = "";
    private String fileFormat = "";
    private String idBackup = "";

    // A backup file on the device; its date is the file's last change
    public ModelFileBackup(File file, String format) {
        this.fileName = file.getName();
        // The last-modified time is formatted in the device time zone with US digits. A file that
        // does not exist reports 0, which formats as the epoch moment.
        this.fileDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified()));
        this.fileFormat = format;
    }

    // A backup on the server: its id, creation date and the app version that made it
    public ModelFileBackup(String idBackup, String created, String version) {
        // A server backup has no file name, and its version text is kept in fileFormat.
        this.idBackup = idBackup;
        this.fileDate = created;
        this.fileFormat = version;
    }

    // A backup file on Dropbox
    public ModelFileBackup(String fileName, String fileDate, String fileType, int n) {
        // A Dropbox backup has no idBackup. The int parameter gives this constructor a signature
        // distinct from the three-String server one.
        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileFormat = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getIdBackup() {
        return idBackup;
    }
}
