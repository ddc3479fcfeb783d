/*
 * Settings screen for database backups, with buttons for manual backup, restore search, reset and
 * details. Three clickable labels open list dialogs that store the backup period, destination and
 * connection in SharedPreferences under "backup_period", "backup_send_to" and "backup_connection".
 * Each change clears the automatic-backup date markers, and updateScreen then shows or hides the
 * dependent rows. The create and search buttons open a destination list; the tapped position goes
 * to execute, which routes it to the device, the server, Drive, Dropbox or Gmail. onAttach must
 * run before onCreateView, because every helper built there uses the stored context, and onResume
 * carries on a pending Dropbox action flagged in preferences.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterBackupOption;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.dropbox.Dropbox;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.ResetDatabase;
import mic.app.gastosdiarios.files.SearchBackupsOnDevice;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.google.GmailApi;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.TestData;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentDatabase extends Fragment {

    /**
     * Label-style TextViews styled by Theme.setSpinner; each shows the current choice and opens
     * its list dialog on click.
     */
    private TextView spinnerBackup, spinnerSendTo, spinnerConnection;
    /**
     * Rows whose visibility updateScreen sets from the stored period and destination.
     */
    private LinearLayout layoutSendTo, layoutConnection;
    private SharedPreferences preferences;

    private Theme theme;
    private Function func;
    private BackupManager backupManager;
    private Database database;
    private CustomDialog customDialog;

    private Context context;
    private Activity activity;
    /**
     * The first onResume after this instance is created only sends analytics; every later resume
     * checks the pending Dropbox flag instead.
     */
    private boolean isFirstOpen = true;
    private Button buttonCreate, buttonSearch, buttonReset, buttonDetails;

    private static final String TAG = "FRAGMENT_DATABASE";
    /**
     * File name used for every backup target here: the device copy, Drive and Dropbox uploads, and
     * the Gmail attachment.
     */
    private static final String BACKUP_NAME = "database.sqlite";
    /**
     * Action codes shared by dialogBackup, getListOptions and execute.
     */
    private static final int BACKUP_CREATE = 0;
    private static final int BACKUP_SEARCH = 1;
    /**
     * Period codes equal the positions of the entries built by getListMenu(DATABASE_PERIOD), so
     * the tapped position is stored as the code itself.
     */
    private static final int PERIOD_DAILY = 1;
    private static final int PERIOD_NEVER = 0;
    private static final int PERIOD_WEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;
    /**
     * Connection codes equal the positions in the connection list in the same way.
     */
    private static final int CONNECTION_ONLY_WIFI = 0;
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;
    /**
     * Selectors passed to getListMenu and updateText to pick which list or label to build.
     */
    private static final int DATABASE_PERIOD = 0;
    private static final int DATABASE_SEND_TO = 1;
    private static final int DATABASE_CONNECTION = 2;

    /**
     * Tap counter for the version text in the details dialog; starting at 1, the third tap is the
     * first one that reaches the test-mode branch of activateTest.
     */
    private int counter = 1;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an Activity, because the cast throws otherwise. The same object is kept
        // as both activity and context: the activity is used for GoogleSignIn and Intents, the
        // context for the helpers.
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_database,
                container, false);
        // Theme wraps the inflated view, so its setX(id) calls below look up views inside this
        // layout.
        theme = new Theme(context, view);
        database = new Database(context);
        func = new Function(context);
        backupManager = new BackupManager(context);
        // Runs each time the view is created, before getBackupDate is read further down for the
        // last-backup label.
        backupManager.createAutomaticBackup();
        customDialog = new CustomDialog(context);
        // Must be assigned before updateText and updateScreen, which both read these preferences.
        preferences = func.getSharedPreferences();

        layoutSendTo = view.findViewById(R.id.layoutSendTo);
        layoutConnection = view.findViewById(R.id.layoutConnection);

        theme.setScrollMain(R.id.scrollMain);

        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        spinnerBackup = theme.setSpinner(R.id.spinnerBackup);
        spinnerSendTo = theme.setSpinner(R.id.spinnerSendTo);
        spinnerConnection = theme.setSpinner(R.id.spinnerConnection);

        // Labels start from the stored settings, using the same defaults as the list dialogs:
        // daily, device and Wi-Fi only.
        spinnerBackup.setText(updateText(DATABASE_PERIOD));
        spinnerSendTo.setText(updateText(DATABASE_SEND_TO));
        spinnerConnection.setText(updateText(DATABASE_CONNECTION));

        // Needs layoutSendTo and layoutConnection, which were looked up above.
        updateScreen();

        spinnerBackup.setOnClickListener(v -> getListBackups());
        spinnerSendTo.setOnClickListener(v -> getListSendTo());
        spinnerConnection.setOnClickListener(v -> getListConnection());

        buttonCreate = theme.setButton(R.id.buttonCreate);
        buttonSearch = theme.setButton(R.id.buttonSearch);
        buttonReset = theme.setButton(R.id.buttonReset);
        buttonDetails = theme.setButton(R.id.buttonDetails);

        TextView textLastBackup = theme.setTextView(R.id.textLastBackup);
        textLastBackup.setText(backupManager.getBackupDate());

        buttonCreate.setOnClickListener(v -> dialogBackup(BACKUP_CREATE));
        buttonSearch.setOnClickListener(v -> dialogBackup(BACKUP_SEARCH));
        buttonReset.setOnClickListener(v -> dialogResetDatabase());
        buttonDetails.setOnClickListener(v -> dialogDatabaseDetails());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFirstOpen) {
            new SetAnalytics(context);
            isFirstOpen = false;
        } else if (preferences.getBoolean("dropbox_continue", false)) {
            preferences.edit().putBoolean("dropbox_continue", false).apply();

            int action = preferences.getInt("dropbox_action", 0);
            dropbox(action);
        }
    }

    private void dialogResetDatabase() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_reset, true);
        customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // ResetDatabase is started and the dialog closes at once, without waiting for the reset to
        // finish.
        buttonOk.setOnClickListener(view -> {
            new ResetDatabase(context).execute();

            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Builds one list dialog for both create and search. The tapped row's position, not its text,
     * goes to execute, so the order in getListOptions decides which destination runs.
     */
    private void dialogBackup(int action) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_backup, true);
        ListView listBackups = dialog.findViewById(R.id.listBackups);
        TextView titleDialog = dialog.findViewById(R.id.titleDialog);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        List<ModelImageText> imageTexts = getListOptions(action);

        titleDialog.setText((action == BACKUP_CREATE) ? R.string.database_backup : R.string.database_search);
        listBackups.setAdapter(new AdapterBackupOption(context, imageTexts));
        listBackups.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is dismissed before execute, so any dialog or activity that execute opens
            // is not stacked under it.
            dialog.dismiss();

            execute(action, position);
        });
        buttonClose.setOnClickListener(view -> dialog.dismiss());
    }

    private void getListBackups() {
        List<ModelImageText> listIconText = getListMenu(DATABASE_PERIOD);
        // The stored period is used directly as a list index; it has to be 0 to 3, since the
        // period list has four entries, and it defaults to daily (1).
        int selected = preferences.getInt("backup_period", PERIOD_DAILY);
        ModelImageText model = listIconText.get(selected);
        model.setChecked(true);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterImageText adapterImageText = new AdapterImageText(context,
                func.isTablet(), listIconText, true);
        listView.setAdapter(adapterImageText);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelImageText imageText = listIconText.get(position);

            spinnerBackup.setText(imageText.getString());
            // The position is the period code, because the list order matches the PERIOD_
            // constants: 0 never, 1 daily, 2 weekly, 3 monthly.
            preferences.edit().putInt("backup_period", position).apply();

            // Changing the period drops the recorded automatic-backup markers, and updateScreen
            // hides the destination rows if "never" was picked.
            resetBackupDate();
            updateScreen();

            dialog.dismiss();
        });
    }

    /**
     * Shows row and column counts for six tables, each fetched through getCount, plus the database
     * version. Tapping the version text counts toward test mode in activateTest.
     */
    private void dialogDatabaseDetails() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_database_details, true);

        LinearLayout layoutTable = dialog.findViewById(R.id.layoutTable);
        layoutTable.setBackgroundResource(theme.getBackgroundResource());

        customDialog.setHeaderDialog(R.id.database_header_1);
        customDialog.setHeaderDialog(R.id.database_header_2);
        customDialog.setHeaderDialog(R.id.database_header_3);
        customDialog.setCellDialog(R.id.database_name_1);
        customDialog.setCellDialog(R.id.database_name_2);
        customDialog.setCellDialog(R.id.database_name_3);
        customDialog.setCellDialog(R.id.database_name_4);
        customDialog.setCellDialog(R.id.database_name_5);
        customDialog.setCellDialog(R.id.database_name_6);

        TextView row1 = customDialog.setCellDialog(R.id.database_row_1);
        TextView row2 = customDialog.setCellDialog(R.id.database_row_2);
        TextView row3 = customDialog.setCellDialog(R.id.database_row_3);
        TextView row4 = customDialog.setCellDialog(R.id.database_row_4);
        TextView row5 = customDialog.setCellDialog(R.id.database_row_5);
        TextView row6 = customDialog.setCellDialog(R.id.database_row_6);

        TextView col1 = customDialog.setCellDialog(R.id.database_col_1);
        TextView col2 = customDialog.setCellDialog(R.id.database_col_2);
        TextView col3 = customDialog.setCellDialog(R.id.database_col_3);
        TextView col4 = customDialog.setCellDialog(R.id.database_col_4);
        TextView col5 = customDialog.setCellDialog(R.id.database_col_5);
        TextView col6 = customDialog.setCellDialog(R.id.database_col_6);

        row1.setText(getCount("table_movements", "rows"));
        row2.setText(getCount("table_categories", "rows"));
        row3.setText(getCount("table_automatics", "rows"));
        row4.setText(getCount("table_cardviews", "rows"));
        row5.setText(getCount("table_accounts", "rows"));
        row6.setText(getCount("table_budgets", "rows"));

        col1.setText(getCount("table_movements", "cols"));
        col2.setText(getCount("table_categories", "cols"));
        col3.setText(getCount("table_automatics", "cols"));
        col4.setText(getCount("table_cardviews", "cols"));
        col5.setText(getCount("table_accounts", "cols"));
        col6.setText(getCount("table_budgets", "cols"));

        TextView textVersion = customDialog.setTextDialog(R.id.textVersion);
        textVersion.setText(func.getstr(R.string.database_version) + " " + database.getVersion());
        // Each tap passes this dialog so that activateTest can close it before showing its
        // confirmation.
        textVersion.setOnClickListener(view -> activateTest(dialog));

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }

    @SuppressLint("SetTextI18n")
    private void activateTest(Dialog dialog) {
        // Counter trace: 1 becomes 2 on the first tap and 3 on the second; from the third tap on,
        // the else branch runs, because counter is never lowered again.
        if (counter < 3) {
            counter++;
        } else {
            Database database1 = new Database(context);
            // Test data is offered only when the movements table is empty; otherwise an attention
            // message is shown and the details dialog stays open.
            boolean isTableEmpty = database1.isTableEmpty("table_movements");

            if (!isTableEmpty) {
                customDialog.createDialog(R.string.message_attention_20, "", R.layout.dialog_attention);
            } else {
                dialog.dismiss();

                Dialog dialogConfirm = customDialog.buildDialog(R.layout.dialog_confirm, true);
                TextView textBody = customDialog.setTextDialog(R.id.textBody);
                Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
                Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
                textBody.setText("Activate test mode?");

                buttonOk.setOnClickListener(v -> {
                    dialogConfirm.dismiss();
                    // TestData is started only after the user confirms, and the confirmation
                    // dialog closes first.
                    new TestData(context).execute();
                });
                buttonCancel.setOnClickListener(v -> dialogConfirm.dismiss());
            }
        }
    }

    private void getListSendTo() {
        List<ModelImageText> listIconText = getListMenu(DATABASE_SEND_TO);
        // The stored destination is used directly as a list index, so it has to be 0 to 3,
        // matching the four entries built for DATABASE_SEND_TO.
        int selected = preferences.getInt("backup_send_to", 0);
        ModelImageText model = listIconText.get(selected);
        model.setChecked(true);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        // This list is built with false for the last adapter argument, while the period and
        // connection lists pass true.
        AdapterImageText adapterImageText = new AdapterImageText(context,
                func.isTablet(), listIconText, false);
        listView.setAdapter(adapterImageText);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelImageText imageText = listIconText.get(position);

            // Position 0, the device, is open to all users; the other destinations need PRO, and
            // applyChanges can still refuse them when no account is linked.
            if (position == 0) {
                applyChanges(imageText.getString(), position);
            } else {
                if (func.isPRO()) {
                    applyChanges(imageText.getString(), position);
                } else {
                    customDialog.dialogLicenseRequired();
                }
            }
            dialog.dismiss();
        });
    }

    private void getListConnection() {
        List<ModelImageText> listIconText = getListMenu(DATABASE_CONNECTION);
        // The stored connection is used directly as an index into the two-entry connection list.
        int selected = preferences.getInt("backup_connection", CONNECTION_ONLY_WIFI);
        ModelImageText model = listIconText.get(selected);
        model.setChecked(true);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterImageText adapterImageText = new AdapterImageText(context,
                func.isTablet(), listIconText, true);
        listView.setAdapter(adapterImageText);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelImageText imageText = listIconText.get(position);

            spinnerConnection.setText(imageText.getString());
            // The position is the connection code: 0 is Wi-Fi only, 1 is Wi-Fi or cellular.
            preferences.edit().putInt("backup_connection", position).apply();

            // There is no updateScreen call here, because the connection choice does not change
            // which rows are visible.
            resetBackupDate();

            dialog.dismiss();
        });
    }

    /**
     * Entry order defines the values stored in preferences. It must stay in step with the PERIOD_
     * and CONNECTION_ constants and with the 0 to 3 destination numbers used by updateText,
     * applyChanges and updateScreen. An unknown selector returns an empty list.
     */
    private List<ModelImageText> getListMenu(int action) {
        List<ModelImageText> list = new ArrayList<>();

        if (action == DATABASE_PERIOD) {
            list.add(new ModelImageText(R.drawable.option_remove_icon, R.string.never));
            list.add(new ModelImageText(R.drawable.simple_date, R.string.daily));
            list.add(new ModelImageText(R.drawable.simple_date, R.string.weekly));
            list.add(new ModelImageText(R.drawable.simple_date, R.string.monthly));
        }

        if (action == DATABASE_SEND_TO) {
            list.add(new ModelImageText(R.drawable.cellphone_medium, R.string.database_device));
            list.add(new ModelImageText(R.drawable.server_medium, R.string.database_server));
            list.add(new ModelImageText(R.drawable.drive_medium, R.string.database_drive));
            list.add(new ModelImageText(R.drawable.dropbox_medium, R.string.database_dropbox));
        }

        if (action == DATABASE_CONNECTION) {
            list.add(new ModelImageText(R.drawable.backups_wifi, R.string.database_backup_connection_01));
            list.add(new ModelImageText(R.drawable.backups_mobile_data, R.string.database_backup_connection_02));
        }

        return list;
    }

    /**
     * Create returns five rows with Gmail at position 4; search returns four, so positions 0 to 3
     * mean the same destination in both. Only the device row is marked license-free.
     */
    private List<ModelImageText> getListOptions(int action) {
        List<ModelImageText> list = new ArrayList<>();

        list.add(add(R.string.database_device, R.drawable.cellphone_medium, false));
        list.add(add(R.string.database_server, R.drawable.server_medium, true));
        list.add(add(R.string.database_drive, R.drawable.drive_medium, true));
        list.add(add(R.string.database_dropbox, R.drawable.dropbox_medium, true));

        if (action == BACKUP_CREATE) {
            list.add(add(R.string.database_gmail, R.drawable.gmail_medium, true));
        }
        return list;
    }

    /**
     * For PRO users the plain title is used. Otherwise a licensed entry gets the license string in
     * parentheses: a title "T" becomes "T (" + license text + ")", while an unlicensed entry keeps
     * "T".
     */
    private ModelImageText add(int stringId, int drawableId, boolean withLicense) {
        String title = func.getstr(stringId);

        if (func.isPRO()) {
            return new ModelImageText(title, drawableId);
        } else {
            String license = withLicense ? " (" + func.getstr(R.string.dialog_license) + ")" : "";
            return new ModelImageText(title + license, drawableId);
        }
    }

    /**
     * Clears the daily, weekly and monthly automatic-backup markers together. It is called after
     * any change to period, destination or connection.
     */
    private void resetBackupDate() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("automatic_backup_daily", "");
        editor.putInt("automatic_backup_weekly", 0);
        editor.putString("automatic_backup_monthly", "");
        editor.apply();
    }

    /**
     * Visibility rules: with period "never", both rows are hidden. Otherwise the destination row
     * is shown, and the connection row is shown only when the destination is not the device (0).
     * INVISIBLE keeps the rows' space in the layout.
     */
    private void updateScreen() {
        int period = preferences.getInt("backup_period", PERIOD_DAILY);
        int sendTo = preferences.getInt("backup_send_to", 0);

        if (period == PERIOD_NEVER) {
            layoutSendTo.setVisibility(View.INVISIBLE);
            layoutConnection.setVisibility(View.INVISIBLE);
        } else {
            layoutSendTo.setVisibility(View.VISIBLE);
            if (sendTo == 0) {
                layoutConnection.setVisibility(View.INVISIBLE);
            } else {
                layoutConnection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps each stored code to its label string. A code that matches no branch, or an unknown
     * selector, leaves the result as an empty string.
     */
    private String updateText(int action) {
        String str = "";

        if (action == DATABASE_PERIOD) {
            // Same default as getListBackups and updateScreen, so an unset preference reads as
            // daily everywhere.
            int value = preferences.getInt("backup_period", PERIOD_DAILY);

            if (value == PERIOD_NEVER) {
                str = func.getstr(R.string.never);
            }

            if (value == PERIOD_DAILY) {
                str = func.getstr(R.string.daily);
            }

            if (value == PERIOD_WEEKLY) {
                str = func.getstr(R.string.weekly);
            }

            if (value == PERIOD_MONTHLY) {
                str = func.getstr(R.string.monthly);
            }
        }

        if (action == DATABASE_SEND_TO) {
            // 0 = device, 1 = server, 2 = Drive, 3 = Dropbox
            int value = preferences.getInt("backup_send_to", 0);

            if (value == 0) {
                str = func.getstr(R.string.database_device);
            }

            if (value == 1) {
                str = func.getstr(R.string.database_server);
            }

            if (value == 2) {
                str = func.getstr(R.string.database_drive);
            }

            if (value == 3) {
                str = func.getstr(R.string.database_dropbox);
            }
        }

        if (action == DATABASE_CONNECTION) {
            // Same default as getListConnection, so an unset preference reads as Wi-Fi only.
            int value = preferences.getInt("backup_connection", CONNECTION_ONLY_WIFI);

            if (value == CONNECTION_ONLY_WIFI) {
                str = func.getstr(R.string.database_backup_connection_01);
            }

            if (value == CONNECTION_WIFI_OR_CELLULAR) {
                str = func.getstr(R.string.database_backup_connection_02);
            }
        }
        return str;
    }

    /**
     * label (a string resource) goes straight to spinnerSendTo.setText; option is the destination
     * index stored. If the needed account is missing, an error is shown and neither label nor
     * preference changes.
     */
    private void applyChanges(int label, int option) {
        // Stays true unless the chosen destination's account check fails; position 0, the device,
        // has no check.
        boolean account = true;

        // server
        if (option == 1) {
            // Server and Drive both depend on the last Google sign-in for this activity; with
            // none, the error dialog is shown instead.
            if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
                showMessageError("server");
                account = false;
            }
        }

        // Google Drive
        if (option == 2) {
            if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
                showMessageError("drive");
                account = false;
            }
        }

        // Dropbox
        if (option == 3) {
            // A stored "dropbox" value of 0, which is also the default when the key is unset, is
            // treated as no linked account.
            int dropboxOAuth = preferences.getInt("dropbox", 0);

            if (dropboxOAuth == 0) {
                showMessageError("dropbox");
                account = false;
            }
        }

        // All or nothing: the label, the stored destination, the marker reset and the visibility
        // refresh happen only when the account check passed.
        if (account) {
            spinnerSendTo.setText(label);
            preferences.edit().putInt("backup_send_to", option).apply();

            resetBackupDate();
            updateScreen();
        }
    }

    /**
     * Chooses the dialog title and icon by destination name; any other string keeps the generic
     * attention title and icon. Both text lines are the same for every destination.
     */
    private void showMessageError(String function) {
        int title = R.string.dialog_attention;
        int drawable = R.drawable.icon_attention;

        if (function.equals("server")) {
            title = R.string.database_server;
            drawable = R.drawable.server;
        } else if (function.equals("drive")) {
            title = R.string.database_drive;
            drawable = R.drawable.drive;
        } else if (function.equals("dropbox")) {
            title = R.string.database_dropbox;
            drawable = R.drawable.dropbox;
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);
        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        titleDialog.setText(title);
        // The icon is placed below the title text: the four arguments are left, top, right and
        // bottom.
        titleDialog.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawable);
        textLine1.setText(R.string.manual_backup_required_01);
        textLine2.setText(R.string.manual_backup_required_02);
        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * For any position except the device, all four buttons are disabled for 3000 ms. This happens
     * even when the license check then refuses, because the disabling runs first.
     */
    private void execute(int action, int position) {
        if (position != 0) {
            setEnableButtons(false);
            // Handler() with no arguments binds to the calling thread's looper; this runs from a
            // list click, so the buttons are re-enabled on the main thread.
            new Handler().postDelayed(this::enableButtonsDelayed, 3000);
        }

        // The same PRO rule as getListSendTo: only the device entry works without a license.
        if (position != 0 && !func.isPRO()) {
            customDialog.dialogLicenseRequired();
        } else {
            // positions: 0 = device, 1 = server, 2 = Drive, 3 = Dropbox, 4 = Gmail
            if (action == BACKUP_CREATE) {
                switch (position) {
                    case 0:
                        saveBackupOnDevice();
                        break;
                    case 2:
                        drive(0);
                        break;
                    case 3:
                        dropbox(Dropbox.UPLOAD_BACKUP);
                        break;
                    case 4:
                        attachToGmail();
                        break;
                    case 1:
                        server(ServerApi.UPLOAD_FILE);
                }
            }

            if (action == BACKUP_SEARCH) {
                // There is no case 4 here, because the search list built by getListOptions has
                // only four entries.
                switch (position) {
                    case 0:
                        // The device search runs SearchBackupsOnDevice directly; the other search
                        // cases open screens or run helpers that list the backups.
                        new SearchBackupsOnDevice(context).execute();
                        break;
                    case 2:
                        drive(2);
                        break;
                    case 3:
                        dropbox(Dropbox.GET_BACKUPS_LIST);
                        break;
                    case 1:
                        server(ServerApi.GET_FILE_LIST);
                }
            }
        }
    }

    /**
     * Reads two slots of the returned status array: [0] decides success when it equals "success",
     * and [2] is passed as the detail text of either dialog.
     */
    private void saveBackupOnDevice() {
        String[] status = backupManager.createBackupOnDevice(BACKUP_NAME);

        if (status[0].equals("success")) {
            customDialog.createDialog(R.string.message_information_04, status[2], R.layout.dialog_information);
        } else {
            customDialog.createDialog(R.string.message_attention_21, status[2], R.layout.dialog_attention);
        }
    }

    /**
     * Drive work runs in the DriveV3 activity, with the action passed in "drive_action". Action 0
     * uploads and also passes the upload name and the database file's path; execute's search case
     * passes 2, which lists the files.
     */
    private void drive(int action) {
        Intent intent = new Intent(activity, DriveV3.class);
        intent.putExtra("drive_action", action);

        // 0 uploads the backup, other actions list the files
        if (action == 0) {
            File file = backupManager.getFileDatabase();
            intent.putExtra("file_drive", BACKUP_NAME);
            intent.putExtra("file_path", file.getAbsolutePath());
            Log.i(TAG, "Save backup on Google Drive...");
        } else {
            Log.i(TAG, "Get file list from Google Drive...");
        }

        context.startActivity(intent);
    }

    /**
     * Every action other than UPLOAD_BACKUP lists backups, including the stored code replayed from
     * onResume.
     */
    private void dropbox(int action) {
        if (action == Dropbox.UPLOAD_BACKUP) {
            Log.i(TAG, "Save backup on Dropbox...");
            File file = backupManager.getFileDatabase();
            // The upload takes the database file and upload name; the listing takes neither.
            new Dropbox(context, Dropbox.UPLOAD_BACKUP, file, BACKUP_NAME);
        } else {
            Log.i(TAG, "Get file list from Dropbox...");
            new Dropbox(context, Dropbox.GET_BACKUPS_LIST, null, null);
        }
    }

    /**
     * The action code, either UPLOAD_FILE or GET_FILE_LIST from execute, travels to the ServerApi
     * activity as the "server_action" extra.
     */
    private void server(int action) {
        Intent intent = new Intent(activity, ServerApi.class);
        intent.putExtra("server_action", action);
        context.startActivity(intent);
    }

    /**
     * Subject, an empty body and the attachment path are written to preferences rather than intent
     * extras, then the GmailApi activity is started. If createBackupTemp returns null, an
     * attention dialog naming the backup file is shown and nothing is started.
     */
    private void attachToGmail() {
        Log.i(TAG, "save backup on Gmail...");
        File file = backupManager.createBackupTemp(BACKUP_NAME);
        if (file != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("mail_subject", func.getstr(R.string.app_folder) + " -> " + BACKUP_NAME);
            editor.putString("mail_body", "");
            editor.putString("mail_attachment", file.getAbsolutePath());
            editor.apply();

            Intent intent = new Intent(activity, GmailApi.class);
            context.startActivity(intent);
        } else {
            customDialog.createDialog(R.string.message_attention_21, BACKUP_NAME, R.layout.dialog_attention);
        }
    }

    /**
     * Applies the same enabled state to all four buttons; execute disables them and
     * enableButtonsDelayed turns them back on.
     */
    private void setEnableButtons(boolean enabled) {
        buttonCreate.setEnabled(enabled);
        buttonSearch.setEnabled(enabled);
        buttonReset.setEnabled(enabled);
        buttonDetails.setEnabled(enabled);
    }

    /**
     * Zero-argument target for the postDelayed call in execute.
     */
    private void enableButtonsDelayed() {
        setEnableButtons(true);
    }

    /**
     * Converts the count returned by database.getCount to text; the second argument selects what
     * is counted, and dialogDatabaseDetails passes "rows" or "cols".
     */
    private String getCount(String tableName, String rowsOrColumns) {
        return String.valueOf(database.getCount(tableName, rowsOrColumns));
    }
}
