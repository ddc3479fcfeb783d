/*
 * Builds report exports (XLS or CSV) and database text backups, then delivers them to device
 * storage, Gmail, Dropbox or Google Drive. Each public setFileExcel... method fills the shared
 * fields (format, title, headers, rows, file name and source type), points the document and
 * temporary files at the chosen name, and opens the share dialog. That dialog lets the user change
 * format and destination, and each change is written to shared preferences. On send,
 * wasFileCreated writes the temporary file, then PRO users get sendFile directly, and others get a
 * license dialog whose rewarded video, if fully rewarded, calls sendFile when closed.
 */
package mic.app.gastosdiarios.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.StaleDataException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityProLicense;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.dropbox.Dropbox;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.google.GmailApi;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;

/**
 * One instance holds the state of one export at a time, because the dialog callbacks read the same
 * fields that the public setters fill.
 */
public class FileShare {

    private static final String TAG = "FILE_SHARE";
    /**
     * Log tag used only by the rewarded video listener.
     */
    private static final String ADS = "REWARDED_VIDEO";
    /**
     * The same object as context, cast so it can start activities, run transitions and create the
     * ad instance.
     */
    private Activity activity;

    private Function func;
    private Database database;
    private CustomDialog customDialog;
    private Context context;
    private FileManager fileManager;
    private SetAnalytics analytics;
    /**
     * fileTemporary is where each format is written. fileDocument is the copy target in the
     * documents folder when the destination is the device. Both are rebuilt whenever fileName
     * changes.
     */
    private File fileDocument, fileTemporary;
    private File folderDocuments, folderTemporary;
    private SharedPreferences preferences;

    // Report File Data
    private String fileName, sendTo, title, subtitle = "", format;
    /**
     * Column titles written as the CSV header row and passed to FileXLS.
     */
    private List<String> listHeaders;
    /**
     * Rows for the XLS writer. Each setter replaces this list before the dialog opens.
     */
    private List<ModelExport> listExport = new ArrayList<>();
    /**
     * Rows for the CSV writer, one string array per line, each cell written in quotes.
     */
    private List<String[]> listCSV = new ArrayList<>();
    /**
     * When true, the file is a report (XLS/CSV). When false, it is a backup (SQLITE/STRING). This
     * chooses the format list, the creation path and the preference key for the format.
     */
    private boolean isFileToExport;

    /*** FROM Movement List - Report by Date - Report by Category - Agenda - ***/
    private static final int MOVEMENT_LIST = 0, REPORT_BY_CATEGORY = 1,
            REPORT_BY_DATE = 2, REPORT_BY_DATE_DAY = 3, AGENDA = 4,
            TRENDS_BY_CATEGORY = 5;
    /**
     * Source type handed to FileXLS.create along with the temporary file.
     */
    private int from;

    // Share to device, e-mail, etc
    private static final int SHARE_DEVICE = 0, SHARE_MAIL = 1,
            SHARE_DROPBOX = 2, SHARE_GOOGLE_DRIVE = 3;
    /**
     * Holds one of the SHARE_* values. It is also set straight from the picker position, which
     * works because the picker lists destinations in the same 0..3 order.
     */
    private int shareWay;

    // File Options
    private final static int UPLOAD_FILE = 0;

    // Rewarded Video
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Set by onRewarded and cleared on load failure or leaving the app. It is read when the video
     * closes to decide whether to send.
     */
    private boolean isRewarded = false;

    // Dialog Controls
    private TextView textFileName;
    /**
     * A TextView styled as a spinner. Tapping it opens a list dialog instead of a real dropdown.
     */
    private TextView spinnerFormat;
    private TextView spinnerSendTo;
    private ImageView imageShare;
    private ImageView imageFormat;

    /**
     * Needs an Activity as context, because it is cast on the next lines and a non-Activity
     * context would throw ClassCastException.
     */
    public FileShare(Context context) {

        // Context from the main class
        this.context = context;
        this.activity = (Activity) context;

        // Set Classes
        database = new Database(context);
        func = new Function(context);
        customDialog = new CustomDialog(context);

        // Get shared preferences
        preferences = func.getSharedPreferences();

        // Last data
        sendTo = preferences.getString("share_send_to", getShareDefault());
        // The stored destination index defaults to the device. It must stay in step with
        // share_send_to, which holds the matching label.
        shareWay = preferences.getInt("share_way", SHARE_DEVICE);

        // Manage the files and folders
        fileManager = new FileManager(context);
        // Both folders come from FileManager. wasFileCreated creates them later if they are
        // missing.
        folderDocuments = fileManager.getFolderDocuments();
        folderTemporary = fileManager.getFolderTemporary();

        // Analytics
        analytics = new SetAnalytics(context);
    }

    /**
     * Mail details are passed to the GmailApi activity through shared preferences keys, not intent
     * extras, and are then followed by a plain start of that activity.
     */
    private void attachToGmail(File file) {

        SharedPreferences.Editor editor = func.getSharedPreferences().edit();
        // The subject is the app folder name, then " -> ", then the file name. For example,
        // "report_X.csv" gives "<folder> -> report_X.csv".
        editor.putString("mail_subject", func.getstr(R.string.app_folder) + " -> " + file.getName());
        editor.putString("mail_body", "");
        editor.putString("mail_attachment", file.getAbsolutePath());
        editor.apply();

        Intent intent = new Intent(activity, GmailApi.class);
        context.startActivity(intent);
    }

    /**
     * The layout is the title, a blank line, a header row, then one line per listCSV entry, all
     * ending in CRLF. Every cell is quoted and followed by a comma, so each line ends with a
     * trailing comma. Inner quotes in cells are doubled: He said "hi" becomes "He said ""hi""",.
     * Headers are quoted without doubling. On IOException it records the error, shows a dialog and
     * returns false.
     */
    private boolean createFileCSV() {
        try {
            // Returns false if the file already exists. The FileOutputStream below truncates it
            // either way, so an old file of the same name is overwritten.
            fileTemporary.createNewFile();
            FileOutputStream out = new FileOutputStream(fileTemporary);
            OutputStreamWriter osw = new OutputStreamWriter(out, Charset.forName("UTF-8"));

            osw.append(title).append("\r\n").append("\r\n");
            for (String header : listHeaders)
                osw.append("\"" + header + "\"").append(',');

            osw.append("\r\n");

            for (int i = 0; i < listCSV.size(); i++) {
                String[] line = listCSV.get(i);
                for (String cell : line) {
                    osw.append("\"" + cell.replace("\"", "\"\"") + "\"").append(',');
                }
                osw.append("\r\n");
            }

            // The writer is flushed and closed before the stream, so buffered UTF-8 output reaches
            // the file.
            osw.flush();
            osw.close();

            out.close();

            return true;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.message_attention_21, fileName, R.layout.dialog_attention);
            return false;
        }
    }

    /**
     * Writes a plain-text dump of nine tables. Each section is "[table=col1;col2;...]", one
     * semicolon-separated line per row from getLine, then "[end]" and a blank line. Returns false
     * after showing a dialog if any write fails.
     */
    private boolean createFileString() {
        Log.i(TAG, "createFileString()");

        try {
            fileTemporary.createNewFile();

            FileOutputStream fos = new FileOutputStream(fileTemporary);
            OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName("UTF-8"));

            // Get the tables to insert into the string file
            List<String> listTables = new ArrayList<>();
            listTables.add("table_accounts");
            listTables.add("table_automatics");
            listTables.add("table_budgets");
            listTables.add("table_cardviews");
            listTables.add("table_categories");
            listTables.add("table_currencies");
            listTables.add("table_movements");
            listTables.add("table_preferences");
            listTables.add("table_records");

            for (int i = 0; i < listTables.size(); i++) {
            String table = listTables.get(i);
            Log.i(TAG, "[" + table + "]");

            // Four tables get an ORDER BY so their rows come out in a stable order. The rest
            // follow whatever order the query returns.
            String query = "SELECT * FROM " + table;
            if (table.equals("table_accounts"))
                query += " ORDER BY account";
            if (table.equals("table_categories"))
                query += " ORDER BY category";
            if (table.equals("table_currencies"))
                query += " ORDER BY iso_code";
            if (table.equals("table_movements"))
                query += " ORDER BY date_idx";

            Cursor cursor = database.getCursor(query);

            // Column names come from the cursor itself, so the header always matches the columns
            // that getLine writes below.
            osw.append("[" + table + "=" + getColumnNames(cursor) + "]").append("\r\n");

            // An empty table still writes its header line and "[end]", just with no rows between
            // them.
            if (cursor.moveToFirst()) {
                do {
                    String line = getLine(cursor);
                    osw.append(line);
                    osw.append("\r\n");
                } while (cursor.moveToNext());
            }
            osw.append("[end]");
            osw.append("\r\n").append("\r\n");

            cursor.close();
        }

            osw.flush();
            osw.close();

            fos.close();
            return true;

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.message_attention_21, fileName, R.layout.dialog_attention);
            return false;
        }
    }

    /**
     * Offers two ways past the PRO check: opening the license screen, or watching a rewarded
     * video. The video link starts disabled with a progress message and is only enabled when the
     * ad loads.
     */
    private void dialogLicenseRequired() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_require, false);

        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);
        TextView textBenefits = customDialog.setTextAccent(R.id.textBenefits);
        TextView video = customDialog.setTextDialog(R.id.textWatchVideo);
        video.setText(R.string.message_progress_07);
        video.setEnabled(false);
        // The benefits text colour is passed on so the video link takes the same accent colour
        // once it becomes clickable.
        setRewardedVideo(video, textBenefits.getCurrentTextColor());
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        textBenefits.setOnClickListener(v -> openProLicense(dialog, v));

        /*** Watch the Video to continue without PRO licence ***/
        video.setOnClickListener(v -> dismissAndShowRewardedVideo(dialog, v));

        // Close this dialog
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Shows the pending file name, format and destination. Call it only after format and fileName
     * are set. The icon stays 0 for any format other than the four checked. The widgets are stored
     * in fields so that later format or destination choices can update them while the dialog is
     * open.
     */
    private void dialogShare() {

        int image = 0;
        if (format.equals("XLS"))
            image = R.drawable.file_xls;
        if (format.equals("CSV"))
            image = R.drawable.file_csv;
        if (format.equals("SQLITE"))
            image = R.drawable.database;
        if (format.equals("STRING"))
            image = R.drawable.file_string;

        // Create Dialog
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_share, true);

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);

        textFileName = dialog.findViewById(R.id.textFileName);
        spinnerSendTo = customDialog.setSpinnerDialog(R.id.spinnerSendTo);
        spinnerFormat = customDialog.setSpinnerDialog(R.id.spinnerFormat);
        imageFormat = dialog.findViewById(R.id.imageFile);
        imageShare = dialog.findViewById(R.id.imageShare);
        Button buttonCreate = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // sendTo and shareWay were loaded together in the constructor, so the label and icon shown
        // here describe the same destination.
        spinnerSendTo.setText(sendTo);
        spinnerFormat.setText(format);
        textFileName.setText(fileName);
        imageFormat.setImageResource(image);
        imageShare.setImageResource(getShareResource());

        spinnerSendTo.setOnClickListener(this::onSendToClick);
        imageFormat.setOnClickListener(this::onFormatImageClick);
        spinnerFormat.setOnClickListener(this::onFormatSpinnerClick);
        imageShare.setOnClickListener(this::onShareImageClick);
        buttonCreate.setOnClickListener(v -> onSendButtonClick(dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /*** Licence PRO Required
    ***/
    private void openProLicense(Dialog dialog, View view) {
        // The dialog is closed before the license screen opens, so nothing is sent on this path.
        dialog.dismiss();

        activity.startActivity(new Intent(context, ActivityProLicense.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Joins the cursor's column names with ";" by appending a separator after each and cutting off
     * the last one. For example, _id and account give "_id;account". It assumes at least one
     * column, because with none substring(0, -1) throws.
     */
    private String getColumnNames(Cursor cursor) {
        StringBuilder columns = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            columns.append(cursor.getColumnName(i));
            columns.append(";");
        }
        return columns.substring(0, columns.length() - 1);
    }

    /*** We add a DateTime to the Filename
    ***/
    private String getDateTimeName() {
        // Concatenates year, month, day, hour, minute and second, each later part passed through
        // func.doubleDigit. MONTH is zero-based, hence the +1. HOUR is the 12-hour field (0-11),
        // so 2 PM and 2 AM give the same value.
        Calendar c = Calendar.getInstance();

        return String.valueOf(c.get(Calendar.YEAR))
                + func.doubleDigit((c.get(Calendar.MONTH) + 1))
                + func.doubleDigit(c.get(Calendar.DAY_OF_MONTH))
                + func.doubleDigit(c.get(Calendar.HOUR))
                + func.doubleDigit(c.get(Calendar.MINUTE))
                + func.doubleDigit(c.get(Calendar.SECOND));
    }

    /*** Get one Header content
     ***/
    private String getHeader(int id) {
        return func.getHeader(id);
    }

    /*** Get the Headers ***/
    private List<String> getHeaders() {

        // Eight headers whose empty first entry sits above the row-number column, matching the
        // eight cells that getListCSV builds per row.
        List<String> list = new ArrayList<>();
        list.add("");
        list.add(getHeader(R.string.add_date));
        list.add(getHeader(R.string.add_time));
        list.add(getHeader(R.string.add_account));
        list.add(getHeader(R.string.add_category));
        list.add(getHeader(R.string.add_income));
        list.add(getHeader(R.string.add_expense));
        list.add(getHeader(R.string.add_description));

        return list;
    }

    /*** The values of a row are separated by semicolons
     ***/
    private String getLine(Cursor cursor) {
        // Builds one backup line from the current cursor row. Float columns are re-read with
        // getDouble, so the number is printed by String.valueOf(double): 12.5 comes out as "12.5".
        // Semicolons become spaces and apostrophes become "*", so a value cannot add a field
        // separator. A null value is appended by StringBuilder as the text "null".
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String value = cursor.getString(i);
            if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT)
                value = String.valueOf(cursor.getDouble(i));

            /*** Replace the 2 symbols can damage the File
             ***/
            if (value != null && !value.isEmpty()) {
                if (value.contains(";"))
                    value = value.replaceAll(";", " ");

                if (value.contains("'"))
                    value = value.replaceAll("'", "*");
            }

            line.append(value);
            line.append(";");
        }
        // Drops the final ";" added after the last column.
        return line.substring(0, line.length() - 1);
    }

    /*** Build the Matrix for CSV files
    ***/
    private List<String[]> getListCSV(Cursor cursor) {

        // Rows are numbered from 1. Each amount goes through Currency.format and lands in column 5
        // when sign is "+", and in column 6 for any other sign, with the other column left "". For
        // example, sign "-" and amount 20 fill only sRow[6]. The loop leaves the cursor past the
        // last row. If the cursor fails, it shows a dialog and returns the rows built so far.
        Currency currency = new Currency(context);
        List<String[]> list = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {

                int row = 1;

                do {
                    String sign = database.getString(cursor, "sign");
                    double dAmount = database.getDouble(cursor, "amount");
                    String sAmount = currency.format(dAmount);

                    String date = database.getString(cursor, "date");
                    String time = database.getString(cursor, "time");
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    String detail = database.getString(cursor, "detail");

                    String[] sRow = new String[]{String.valueOf(row), date, time,
                            account, category, "", "", detail};

                    if (sign.equals("+"))
                        sRow[5] = sAmount; // Income

                    else
                        sRow[6] = sAmount; // Expense

                    row++;

                    list.add(sRow);
                } while (cursor.moveToNext());
            }
        } catch (StaleDataException | IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.message_error_try_again, e.getMessage(), R.layout.dialog_attention);
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return list;
    }

    /*** Build the List of ModelExport (Income-Expense)
     ***/
    private List<ModelExport> getListExport(Cursor cursor) {

        // Same walk as getListCSV, but the amounts stay as doubles. A "+" row gets an income
        // amount and 0.0 expense, and any other sign does the reverse. Row numbers start at 1.
        List<ModelExport> list = new ArrayList<>();

        try {

            int currentPosition = cursor.getPosition();

            if (cursor.moveToFirst()) {

                int row = 1;

                do {
                    double amountIncome = 0.0, amountExpense = 0.0;
                    String date = database.getString(cursor, "date");
                    String time = database.getString(cursor, "time");
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    String sign = database.getString(cursor, "sign");
                    double amount = database.getDouble(cursor, "amount");
                    String detail = database.getString(cursor, "detail");

                    if (sign.equals("+")) amountIncome = amount;
                    else amountExpense = amount;

                    ModelExport export = new ModelExport(row, date, time, account, category, detail, amountIncome, amountExpense);
                    list.add(export);

                    row++;
                } while (cursor.moveToNext());
            }

            cursor.move(currentPosition);

        } catch (StaleDataException | IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            customDialog.createDialog(R.string.message_error_try_again, e.getMessage(), R.layout.dialog_attention);
            Log.i(TAG, "Error: " + e.getMessage());
        }

        return list;
    }

    /**
     * Reports offer XLS and CSV, backups offer SQLITE and STRING. Picking one goes to
     * onFormatItemSelected with the same list, so position lines up with the shown item.
     */
    private void getListFormats() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        List<ModelImageText> list = new ArrayList<>();
        if (isFileToExport) {
            list.add(new ModelImageText("XLS", R.drawable.file_xls));
            list.add(new ModelImageText("CSV", R.drawable.file_csv));
        } else {
            list.add(new ModelImageText("SQLITE", R.drawable.database));
            list.add(new ModelImageText("STRING", R.drawable.file_string));
        }

        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, func.isTablet(), list, false));
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                onFormatItemSelected(list, dialog, parent, itemView, position, id));
    }

    /*** The Devices or Apps that can Receive the File
     ***/
    private void getListWaysToShare() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        // Entry 1 of the resource array is skipped. Entries 0, 2, 3 and 4 become picker positions
        // 0 to 3, which match SHARE_DEVICE, SHARE_MAIL, SHARE_DROPBOX and SHARE_GOOGLE_DRIVE.
        List<String> listWaysToShare = func.getListFromResource(R.array.ways_to_share);

        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(listWaysToShare.get(0), R.drawable.cellphone_medium));
        list.add(new ModelImageText(listWaysToShare.get(2), R.drawable.gmail_medium));
        list.add(new ModelImageText(listWaysToShare.get(3), R.drawable.dropbox_medium));
        list.add(new ModelImageText(listWaysToShare.get(4), R.drawable.drive_medium));

        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, func.isTablet(), list, false));
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                onShareWaySelected(list, dialog, parent, itemView, position, id));
    }

    /**
     * The label stored as the default sendTo is array entry 0, the one shown for the device
     * destination.
     */
    private String getShareDefault() {
        List<String> listWaysToShare = func.getListFromResource(R.array.ways_to_share);
        return listWaysToShare.get(SHARE_DEVICE);
    }

    /**
     * Maps shareWay to the dialog's destination icon. A value outside the four constants gives 0.
     */
    private int getShareResource() {
        int resource = 0;

        if (shareWay == SHARE_GOOGLE_DRIVE)
            resource = R.drawable.drive;

        if (shareWay == SHARE_DROPBOX)
            resource = R.drawable.dropbox;

        if (shareWay == SHARE_MAIL)
            resource = R.drawable.gmail;

        if (shareWay == SHARE_DEVICE)
            resource = R.drawable.cellphone;

        return resource;
    }

    private void dismissAndShowRewardedVideo(Dialog dialog, View view) {
        // The license dialog closes first. If the ad has not loaded, showRewardedVideo does
        // nothing.
        dialog.dismiss(); showRewardedVideo();
    }

    private void onSendToClick(View view) {
        getListWaysToShare();
    }

    /*** Load another Rewarded Video to the next time **/
    private void loadRewardedVideo() {
        // The ad unit id comes from a string resource. Each call requests a fresh ad for the next
        // viewing.
        String idAdsRewarded = func.getstr(R.string.id_rewarded_video_take_photo);
        rewardedVideoAd.loadAd(idAdsRewarded, new AdRequest.Builder().build());
    }

    private void onFormatImageClick(View view) {
        getListFormats();
    }

    private void onFormatSpinnerClick(View view) {
        getListFormats();
    }

    private void onShareImageClick(View view) {
        getListWaysToShare();
    }

    /**
     * The file is created before the license check, so a rewarded viewer sends a file that already
     * exists. The share dialog is dismissed whether creation succeeds, fails or leads to the
     * license dialog.
     */
    private void onSendButtonClick(Dialog dialog, View view) {

        if (wasFileCreated()) {
            if (func.isPRO()) sendFile();
            else dialogLicenseRequired();
        }
        dialog.dismiss();
    }

    /**
     * Stores the format under share_format for reports and backup_format for backups. The public
     * setters read share_format as the default next time.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("share_file_name", fileName);
        editor.putString("share_send_to", sendTo);
        editor.putInt("share_way", shareWay);
        editor.putString(isFileToExport ? "share_format" : "backup_format", format);
        editor.apply();
    }

    /*** Save the temporary file to the documents folder
     ***/
    private void saveTempFile() {
        // The temporary file is copied into the documents folder. Either way, a dialog shows the
        // target path, as information or as an attention message.
        if (fileManager.copyFile(fileTemporary, fileDocument))
            customDialog.createDialog(R.string.message_information_04, fileDocument.toString(), R.layout.dialog_information);
        else
            customDialog.createDialog(R.string.message_attention_21, fileDocument.toString(), R.layout.dialog_attention);
    }

    /**
     * The device destination copies the file. The other three destinations receive the temporary
     * file itself. A shareWay outside the four cases sends nothing.
     */
    private void sendFile() {
        switch (shareWay) {
            case SHARE_DEVICE:
                analytics.setTracker("cellphone", "export_file_to");
                saveTempFile();
                break;

            case SHARE_GOOGLE_DRIVE:
                analytics.setTracker("google_drive", "export_file_to");
                uploadToDrive(fileTemporary);
                break;

            case SHARE_DROPBOX:
                analytics.setTracker("dropbox", "export_file_to");
                uploadToDropbox(fileTemporary);
                break;

            case SHARE_MAIL:
                analytics.setTracker("gmail", "export_file_to");
                attachToGmail(fileTemporary);
                break;
        }
    }

    private void setFileExcel() {

        // Both paths are built from the current fileName, so it must be set before this call.
        fileDocument = new File(folderDocuments, fileName);
        fileTemporary = new File(folderTemporary, fileName);
        isFileToExport = true;

        // The Excel MIME type is written to preferences under file_mime_type, whatever the current
        // format.
        preferences.edit().putString("file_mime_type",
                "application/vnd.ms-excel").apply();
    }

    /*** Configure the Rewarded Ads; a watched video sends the file without PRO
     ***/
    private void setRewardedVideo(TextView textView, int color) {
        // When the ad loads, the video link is enabled in the accent colour. When the video
        // closes, the file is sent if the reward was earned, otherwise a notice is shown, and
        // another ad is loaded.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.i(ADS, "Ad video is loaded...");
                textView.setText(R.string.license_promotion_button_2);
                textView.setTextColor(color);
                textView.setEnabled(true);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                // empty method
            }

            @Override
            public void onRewardedVideoStarted() {
                // empty method
            }

            @Override
            public void onRewardedVideoAdClosed() {

                // The file was already written by wasFileCreated before the license dialog
                // appeared, so only sending remains here.
                if (isRewarded)
                    sendFile();
                else
                    customDialog.createDialog(R.string.rewarded_not_seen_2, "", R.layout.dialog_information);

                // Loads the next ad so a later export can offer the video again.
                loadRewardedVideo();
                Log.i(ADS, "Ad video is closed...");
            }

            @Override
            public void onRewarded(RewardItem p0) {
                isRewarded = true;
                Log.i(ADS, "*** REWARDED ***");
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                isRewarded = false;
                Log.i(ADS, "User left application!");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int p0) {
                isRewarded = false;
                Log.i(ADS, "Failed to load video Ad...");
            }

            @Override
            public void onRewardedVideoCompleted() {
                // empty method
            }
        });

        // The first load. The link stays disabled until onRewardedVideoAdLoaded fires.
        loadRewardedVideo();
    }

    /**
     * Nothing happens when no ad is loaded.
     */
    private void showRewardedVideo() {
        if (rewardedVideoAd.isLoaded())
            rewardedVideoAd.show();
    }

    /**
     * For a report, the name keeps everything up to and including its last dot and gets the new
     * extension: "report_X.xls" with CSV becomes "report_X.csv". A name without a dot would become
     * just the extension. For a backup, the name is fixed as "database." plus the format. The
     * dialog widgets are refreshed and the choice is saved.
     */
    private void updateFileFormat(String format, int image) {
        this.format = format;

        if (isFileToExport) {
            // The name keeps its stem and takes the chosen format's extension.
            fileName = fileName.substring(0, fileName.lastIndexOf('.') + 1) + this.format.toLowerCase();
            // Rebuilds both file paths from the renamed fileName.
            setFileExcel();
        } else {
            fileName = "database." + this.format.toLowerCase();
            fileDocument = new File(folderDocuments, fileName);
            fileTemporary = new File(folderTemporary, fileName);
        }

        textFileName.setText(fileName);
        spinnerFormat.setText(this.format);
        imageFormat.setImageResource(image);
        saveChanges();
    }

    /**
     * Passes the file name, absolute path and the UPLOAD_FILE action to the DriveV3 activity as
     * extras.
     */
    private void uploadToDrive(File file) {
        Intent intent = new Intent(activity, DriveV3.class);
        intent.putExtra("file_drive", file.getName());
        intent.putExtra("file_path", file.getAbsolutePath());
        intent.putExtra("drive_action", UPLOAD_FILE);
        context.startActivity(intent);
    }

    private void uploadToDropbox(File file) {
        // A Dropbox object is created with the upload mode and the file, and no reference to it is
        // kept.
        new Dropbox(context, Dropbox.UPLOAD_DOCUMENT, file, file.getName());
    }

    /*** Format (XLS - CSV) clicked event
    ***/

    private void onFormatItemSelected(List<ModelImageText> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // The picker list is the same list given to the adapter, so position selects the shown
        // format.
        ModelImageText modelImageText = list.get(position);
        updateFileFormat(modelImageText.getText(), modelImageText.getResource());
        dialog.dismiss();
    }

    /**
     * Returns true when the file for the current format is ready or needs no writing here. For
     * reports it checks the documents folder is writable, creates missing folders, then writes XLS
     * or CSV. For backups only STRING is written here, so SQLITE returns true without writing.
     * Each failure shows a dialog and returns false.
     */
    private boolean wasFileCreated() {
        if (isFileToExport) {
            if (!folderDocuments.canWrite()) {
                String stardard_folder = func.getstr(R.string.message_information_18);
                customDialog.createDialog(R.string.message_attention_07, stardard_folder, R.layout.dialog_attention);
                return false;
            }

            if (!folderDocuments.exists() && !folderDocuments.mkdir()) {
                customDialog.createDialog(R.string.message_attention_05, folderDocuments.getAbsolutePath(), R.layout.dialog_attention);
                return false;
            }

            if (!folderTemporary.exists() && !folderTemporary.mkdir()) {
                customDialog.createDialog(R.string.message_attention_05, folderTemporary.getAbsolutePath(), R.layout.dialog_attention);
                return false;
            }

            if (format.equals("XLS"))
                return new FileXLS(context, title, subtitle, listExport, listHeaders).create(fileTemporary, from);

            if (format.equals("CSV"))
                return createFileCSV();

        } else if (format.equals("STRING"))
            return createFileString();

        return true;
    }

    /*** Ways to Send the Excel/CSV clicked event
    ***/

    private void onShareWaySelected(List<ModelImageText> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // This is safe only because getListWaysToShare lists destinations in the same order as the
        // SHARE_* constants.
        shareWay = position;
        ModelImageText modelImageText = list.get(position);
        imageShare.setImageResource(modelImageText.getResource());
        sendTo = modelImageText.getText();
        spinnerSendTo.setText(sendTo);
        saveChanges();
        dialog.dismiss();
    }

    /*** PUBLIC SPACE ***/

    /*** Agenda detail export
     * Includes the original Cursor object
     ***/
    public void setFileExcelAgendaDetail1(String date, Cursor cursor) {
        // Uses the last saved report format, or XLS if none is saved, and builds a name like
        // "<list>_<datetime>.xls". Both row lists are read from the same cursor, and each builder
        // starts again at moveToFirst.
        format = preferences.getString("share_format", "XLS");
        from = MOVEMENT_LIST;
        title = func.getstr(R.string.title_agenda) + " (" + func.getstr(R.string.detail) + ")";
        subtitle = date;
        fileName = func.getstr(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = getHeaders();
        listExport = getListExport(cursor);
        listCSV = getListCSV(cursor);

        analytics.setTracker("file_from_agenda_detail_1", "export_file_category");

        setFileExcel();
        dialogShare();
    }

    /*** Agenda detail export
     * Objects List of Strings and List of ModelExport
     ***/
    public void setFileExcelAgendaDetail2(String date, List<String[]> listCSV, List<ModelExport> listExport) {
        // Same setup as the cursor variant, but the caller provides both row lists ready-made.
        format = preferences.getString("share_format", "XLS");
        from = MOVEMENT_LIST;
        title = func.getstr(R.string.title_agenda) + " (" + func.getstr(R.string.detail) + ")";
        subtitle = date;
        fileName = func.getstr(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = getHeaders();
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_agenda_detail_2", "export_file_category");

        setFileExcel();
        dialogShare();
    }

    /*** Agenda export (Days of a Month)
     ***/
    public void setFileExcelFromAgenda(String date, List<String[]> listCSV, List<ModelExport> listExport) {
        // A month view has its own four columns, with no empty row-number column.
        format = preferences.getString("share_format", "XLS");
        from = AGENDA;
        title = func.getstr(R.string.title_agenda);
        subtitle = date;
        fileName = func.getstr(R.string.month) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = new ArrayList<>(Arrays.asList(getHeader(R.string.day),
                getHeader(R.string.add_income), getHeader(R.string.add_expense), getHeader(R.string.add_balance)));
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_agenda", "export_file_category");

        setFileExcel();
        dialogShare();
    }

    /*** Movement list export
     * Cursor is the cursor with the data from the Query
     ***/
    public void setFileExcelFromMovementList(Cursor cursor) {
        // Has no subtitle assignment, so any subtitle from an earlier export on this instance
        // stays in place.
        format = preferences.getString("share_format", "XLS");
        from = MOVEMENT_LIST;
        title = func.getstr(R.string.title_movement_list);
        fileName = func.getstr(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = getHeaders();
        listExport = getListExport(cursor);
        listCSV = getListCSV(cursor);

        analytics.setTracker("file_from_list", "export_file_category");

        setFileExcel();
        dialogShare();
    }

    /*** Report by category export
     ***/
    public void setFileExcelFromReportByCategory(String title, List<String[]> listCSV, List<ModelExport> listExport) {
        // Three headers, with an empty first one above the row-number column.
        format = preferences.getString("share_format", "XLS");
        from = REPORT_BY_CATEGORY;
        this.title = title;
        fileName = func.getstr(R.string.report) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = new ArrayList<>(Arrays.asList("", getHeader(R.string.add_category), getHeader(R.string.add_amount)));
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_reports_by_category", "export_file_category");

        setFileExcel();
        dialogShare();
    }

    /*** Report by date export
     ***/
    public void setFileExcelFromReportByDate(String title, int option, List<String[]> listCSV, List<ModelExport> listExport) {

        // Starts with "", period, income and expense. For option 0 (single day) column 1 becomes
        // category and a description column is added, giving five headers.
        List<String> listHeaders = new ArrayList<>(Arrays.asList("", getHeader(R.string.add_period),
                getHeader(R.string.add_income), getHeader(R.string.add_expense)));

        // Option 0: report of a single day
        if (option == 0) {
            listHeaders.set(1, getHeader(R.string.add_category));
            listHeaders.add(getHeader(R.string.add_description));
            from = REPORT_BY_DATE_DAY;
        } else
            from = REPORT_BY_DATE;

        format = preferences.getString("share_format", "XLS");
        this.title = title;
        fileName = func.getstr(R.string.report) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = listHeaders;
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_reports_by_date", "export_file_category");

        setFileExcel();
        dialogShare();
    }

    /*** Trends export
     ***/
    public void setFileExcelFromTrends(String title, List<String[]> listCSV, List<ModelExport> listExport) {
        // Trends use three headers with no leading empty column, and the name prefix comes from
        // the trend string.
        format = preferences.getString("share_format", "XLS");
        from = TRENDS_BY_CATEGORY;
        this.title = title;
        fileName = func.getstr(R.string.trend) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = new ArrayList<>(Arrays.asList(getHeader(R.string.add_period), getHeader(R.string.add_category), getHeader(R.string.add_amount)));
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_trends", "export_file_category");

        setFileExcel();
        dialogShare();
    }
}
