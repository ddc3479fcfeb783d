/*
 * Runs the server backup workflow as a short-lived activity. The intent extra picks one of four
 * jobs: upload a backup, upload an automatic backup, list stored backups, or, for any other code,
 * email a saved password. The three backup jobs first sign in with a Google account, then look the
 * email up on the server. If the lookup fails they create the user, and either way they carry on
 * with the user id returned. Every call is a Volley JSON POST whose handler starts the next
 * request or ends in showMessageFinal, and the list, restore and delete steps share the listFiles
 * field.
 */
package mic.app.gastosdiarios.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.AppController;
import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views, the email and listFiles are fields because each step runs in a separate Volley or dialog
 * callback and reads what an earlier step left behind.
 */
public class ServerApi extends Activity {

    private static final String TAG = "SERVER_RESPONSE";

    /**
     * Passed to startActivityForResult and checked in onActivityResult to pick out the Google
     * sign-in result.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;

    /**
     * Function names that getUrlServer appends to the base URL, so searchUser posts to the base
     * followed by search_user.
     */
    private static final String FUNC_SEARCH_USER = "search_user";
    private static final String FUNC_CREATE_USER = "create_user";
    private static final String FUNC_FORGOT_PASSWORD = "forgot_password";
    private static final String FUNC_GET_BACKUPS_FROM_USER = "get_backups_from_user";
    private static final String FUNC_GET_ALL_TABLES = "get_all_tables";
    private static final String FUNC_SAVE_ALL_TABLES = "save_all_tables";
    private static final String FUNC_CREATE_BACKUP = "create_backup";
    private static final String FUNC_DELETE_BACKUPS = "delete_backups";

    /**
     * JSON field names exchanged with the server; the ones read and written here identify the
     * user, the backup and a backup's creation date, origin and automatic flag.
     */
    public static final String KEY_CODE = "operation_code";
    public static final String KEY_ID_USER = "id_user";
    public static final String KEY_ID_BACKUP = "id_backup";
    public static final String KEY_DATE_CREATION = "date_creation";
    public static final String KEY_CREATED_IN = "created_in";
    public static final String KEY_AUTOMATIC = "automatic";

    public static final String BACKUP_ACCOUNTS = "backup_accounts";
    public static final String BACKUP_CARDVIEWS = "backup_cardviews";
    public static final String BACKUP_CATEGORIES = "backup_categories";
    public static final String BACKUP_CURRENCIES = "backup_currencies";
    public static final String BACKUP_MOVEMENTS = "backup_movements";
    public static final String BACKUP_PREFERENCES = "backup_preferences";
    public static final String BACKUP_AUTOMATICS = "backup_automatics";
    public static final String BACKUP_EXTRAS = "backup_extras";
    public static final String BACKUP_BUDGETS = "backup_budgets";


    public static final String KEY_ID_CATEGORY = "id_category";
    public static final String KEY_NAME = "name";
    public static final String KEY_POSITIVE = "positive_limit";
    public static final String KEY_NEGATIVE = "negative_limit";
    public static final String KEY_ID_ACCOUNT = "id_account";
    public static final String KEY_ICON = "icon_name";

    public static final String KEY_TIME = "time_record";
    public static final String KEY_EACH = "each_number";
    public static final String KEY_REPEAT = "repeat_number";
    public static final String KEY_DATE_INITIAL = "initial_date";
    public static final String KEY_DATE_FINAL = "final_date";
    public static final String KEY_DATE_NEXT = "next_date";
    public static final String KEY_ID_OPERATION = "id_operation";

    public static final String KEY_SHOW = "show_card";
    public static final String KEY_BALANCE_FINAL = "final_balance";

    public static final String KEY_NAME2 = "key_name";

    public static final String KEY_ID_EXTRA = "id_extra";

    public static final String KEY_DATE = "date_record";


    /**
     * Action codes read from the server_action extra; any other value, for example 1, makes
     * onResume send the password mail instead of signing in.
     */
    public static final int UPLOAD_FILE = 0;
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;

    private Function func;
    private SharedPreferences preferences;
    private Context context;
    /**
     * textMessage, progressAction and buttonClose first point at the activity layout.
     * showDialogProgress reassigns them to the progress dialog's views, so showMessageFinal writes
     * to whichever set was assigned last.
     */
    private TextView textMessage;
    private TextView textEmail;
    private Dialog dlgProgress;
    private ProgressBar progressAction;
    private Button buttonClose;
    private Button buttonDeleteAll;
    private ListView listBackups;
    /**
     * Signed-in email, set in signInResult before the user lookup and shown later in the backups
     * dialog.
     */
    private String email;
    private int action;
    /**
     * Cleared after the first onResume so returning from the sign-in screen does not restart the
     * flow.
     */
    private boolean isFirstOpen = true;
    /**
     * Backups last received from the server; the item-click handler indexes it by position and
     * deleteBackups sends every id it holds.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    private CustomDialog customDialog;


    /**
     * Requests only the email scope. The result comes back through onActivityResult under
     * REQUEST_CODE_SIGN_IN, and onResume runs again afterwards, which isFirstOpen guards against.
     */
    private void signIn() {
        logMessage("signIn()");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);
        startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Shows the list built by processList. listBackups and buttonDeleteAll are kept in fields
     * because updateList changes them after a delete, and delete-all starts disabled when the
     * server returned no backups.
     */
    private void dialogBackups() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_backups, true);

        TextView textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        listBackups = customDialog.setListViewDialog(R.id.listBackups, 1);
        buttonDeleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        if (listFiles.isEmpty()) buttonDeleteAll.setEnabled(false);

        textTitle.setText(R.string.database_server);
        textEmail.setText(email);
        AdapterFileBackup adapterFileBackup = new AdapterFileBackup(context, listFiles, 1);
        listBackups.setAdapter(adapterFileBackup);

        // The click position indexes listFiles directly, so the adapter must show rows in the
        // list's order.
        listBackups.setOnItemClickListener((parent, view, position, id) -> {
            String idBackup = listFiles.get(position).getIdBackup();
            dialogRestoreBackup(idBackup);
        });

        buttonDeleteAll.setOnClickListener(this::onDeleteAllClicked);

        // Closing this list ends the whole activity, not only the dialog.
        buttonClose.setOnClickListener(view -> {
            dialog.dismiss();
            finish();
        });

    }

    private void onDeleteAllClicked(View view) {
        deleteAllBackups();
    }

    /**
     * Confirmation step before deleting. Only the yes button sends the request, and it deletes
     * every backup in listFiles at once.
     */
    private void deleteAllBackups() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_10);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        // deleteBackups opens its own progress dialog before this confirmation is dismissed.
        buttonOk.setOnClickListener(v -> {
            deleteBackups();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * Asks before restoring. The chosen id is captured by the lambda, so the backup fetched is the
     * one clicked even if listFiles changes meanwhile.
     */
    private void dialogRestoreBackup(String idBackup) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_04);

        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            restore(idBackup);
        });

        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * Builds a new dialog from the same dialog_connection layout the activity uses and points
     * progressAction, textMessage and buttonClose at it. Later showMessageFinal calls therefore
     * update this dialog, and its close button stays hidden until a final message arrives.
     */
    private void showDialogProgress(int message) {
        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        // Cancelable, so the back key can dismiss it while a request is still pending.
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);

        imageLogo.setImageResource(R.drawable.server);
        textTitle.setText(R.string.database_server);

        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        TextView textFileName = dlgProgress.findViewById(R.id.textFileName);
        textFileName.setVisibility(View.GONE);
        textMessage.setText(message);

        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(this::onProgressCloseClicked);

    }

    /**
     * Dismisses only the progress dialog; the activity stays open.
     */
    private void onProgressCloseClicked(View view) {
        dlgProgress.dismiss();
    }

    /**
     * Ends a flow by showing the text, hiding the spinner and revealing the close button. That
     * button finishes the activity or dismisses the progress dialog, depending on which views are
     * current.
     */
    private void showMessageFinal(String message) {
        logMessage(message);

        textMessage.setText(message);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    /**
     * Reached from onResume for any code other than the three backup codes, with no sign-in. It
     * reads the saved password and the address stored under password_email, and an empty address
     * stops here with a message in the activity layout.
     */
    public void requestSendMailPassword() {
        Log.i(TAG, "requestSendMailPassword()");
        String URL_API = getUrlServer(FUNC_FORGOT_PASSWORD);
        String password = preferences.getString("password", "");
        String email = preferences.getString("password_email","");

        if(email.isEmpty()) {
            String msg = func.getstr(R.string.message_email_empty);
            showMessageFinal("requestSendMailPassword(): " + msg);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                URL_API, getPasswordObject(email, password),
                response -> onPasswordResponse(email, response),
                error -> onPasswordError(error));

        AppController.getInstance().addToRequestQueue(request,
                "sending_email_to_recover_password");
    }

    /**
     * Builds the mail request: the subject is the app name, a colon and the recovery title, and
     * the body is the recovery text, a space and the password. On a JSONException the error is
     * reported and the partly filled object is still returned.
     */
    private JSONObject getPasswordObject(String email, String password) {
        JSONObject json = new JSONObject();
        Log.i(TAG, "getPasswordObject()");
        try {
            String appName = func.getstr(R.string.app_name);
            String subject = func.getstr(R.string.password_recover);
            String message = func.getstr(R.string.password_text_2);

            json.put("email", email);
            json.put("password", password);
            json.put("subject", appName +": " + subject);
            json.put("message", message + " " + password);

        } catch (JSONException e) {
            String exception = "Failed to get json password: ";
            captureException(exception, e);
        }

        return json;
    }

    /**
     * Stores the email in the field first, because dialogBackups shows it later, then starts the
     * user lookup. A null account makes requireNonNull throw NullPointerException.
     */
    private void signInResult(GoogleSignInAccount account) {
        searchUser(email = Objects.requireNonNull(account).getEmail());
        textEmail.setText(email);
        logMessage("Signed in successfully: " + email);
    }

    /**
     * Handles only the sign-in request code. Any result other than RESULT_OK, such as a cancelled
     * chooser, ends with a message instead of a server call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn
                        .getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when sign-in failed, and its message is
                    // appended to the text shown.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    signInResult(account);
                } catch (ApiException e) {
                    String msg = "signInResult failed code:";
                    captureException(msg, e);
                    showMessageFinal(msg + e.getMessage());
                }
            } else {
                String msg = func.getstr(R.string.message_gmail_09);
                showMessageFinal(msg);
            }
        }
    }

    /**
     * First server call of every backup action. A success reply carries id_user; otherwise
     * onSearchUserResponse falls through to createUser.
     */
    private void searchUser(String email) {
        String URL_API = getUrlServer(FUNC_SEARCH_USER);

        if (!URL_API.isEmpty()) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    URL_API, getUserObject(email),
                    response -> onSearchUserResponse(email, response),
                    error -> onSearchUserError(error));

            AppController.getInstance().addToRequestQueue(request, "searching_user");
        } else {
            String msg = func.getstr(R.string.message_failed_connection) + "\n\ncode = 5001";
            showMessageFinal(msg);
        }
    }

    /**
     * Registers the email as a new user and continues to execute with the id the server returns,
     * so the requested action proceeds just as after a successful lookup.
     */
    private void createUser(String email) {
        String URL_API = getUrlServer(FUNC_CREATE_USER);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                URL_API, creteUserObject(email),
                response -> onCreateUserResponse(email, response),
                error -> onCreateUserError(error));

        AppController.getInstance().addToRequestQueue(request, "searching_user");
    }

    /**
     * Lookup payload shared by searchUser and getBackups: email and version V3 at the top level,
     * with license flag, device and location details nested under content. license is 1 when
     * func.isPRO() is true, else 0, and unset location preferences are sent as empty strings.
     */
    private JSONObject getUserObject(String email) {
        JSONObject json = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            content.put("license", func.isPRO() ? "1" : "0");
            content.put("android_v3", "1");
            content.put("version_v3", func.getAppVersion());
            content.put("country_code", preferences.getString("user_country_code", ""));
            content.put("city", preferences.getString("user_city", ""));
            content.put("device_name", Build.DEVICE);
            content.put("device_model", Build.MODEL);
            content.put("device_os_version", Build.VERSION.RELEASE);

            json.put("email", email);
            json.put("version", "V3");
            json.put("content", content);

        } catch (JSONException e) {
            String exception = "Failed to get json user: ";
            captureException(exception, e);
        }

        return json;
    }

    /**
     * Registration payload with the same device fields as getUserObject, but flat. It adds an
     * empty password and marks the account as coming from the V3 Android app, with 0 for the other
     * platforms.
     */
    private JSONObject creteUserObject(String email) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", "");

            json.put("license", func.isPRO() ? "1" : "0");

            json.put("android_v2", "0");
            json.put("android_v3", "1");
            json.put("ios", "0");

            json.put("version_v2", "");
            json.put("version_v3", func.getAppVersion());
            json.put("version_ios", "");

            json.put("country_code", preferences.getString("user_country_code", ""));
            json.put("city",  preferences.getString("user_city", ""));

            json.put("device_name", Build.DEVICE);
            json.put("device_model", Build.MODEL);
            json.put("device_os_version", Build.VERSION.RELEASE);

        } catch (JSONException e) {
            String exception = "Failed to create json user: ";
            captureException(exception, e);
        }

        return json;
    }

    /**
     * Posts the same payload as searchUser, keyed by email rather than user id; the reply reaches
     * the backups dialog through processList.
     */
    public void getBackups(String email) {
        String URL_API = getUrlServer(FUNC_GET_BACKUPS_FROM_USER);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                URL_API, getUserObject(email),
                response -> handleBackupsResponse(response),
                error -> onGetBackupsError(error));

        AppController.getInstance().addToRequestQueue(request,
                "searching_backups_from_user");
    }


    /**
     * Opens the progress dialog before the request so onRestoreResponse can pass it to
     * RestoreBackupJSON as its parent. The body holds only id_backup.
     */
    private void restore(String idBackup) {
        showDialogProgress(R.string.message_dropbox_02);

        String URL_API = getUrlServer(FUNC_GET_ALL_TABLES);
        JSONObject json = new JSONObject();
        insert(KEY_ID_BACKUP, idBackup, json);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                URL_API, json,
                response -> onRestoreResponse(response),
                error -> onRestoreError(error));

        AppController.getInstance().addToRequestQueue(request, "getting_backup_by_id");
    }

    /**
     * On success the whole response, tables included, goes to RestoreBackupJSON, and a copy is
     * written to jsonResponse.txt. Otherwise the server's message string is shown.
     */
    private void onRestoreResponse(JSONObject json) {
        Log.i(TAG, "restore(): " + json.toString());
        if (isSuccess(json)) {
            RestoreBackupJSON restoreBackupJSON = new RestoreBackupJSON(context, json);
            restoreBackupJSON.setDlgParent(dlgProgress);
            restoreBackupJSON.execute();

            writeToFile("jsonResponse.txt", json.toString());
        } else {
            String message = getString("message", json);
            showMessageFinal(message);
        }
    }

    private void onCreateUserResponse(String email, JSONObject json) {
        Log.i(TAG, "createUser(): " + json.toString());
        if (isSuccess(json)) {
            String idUser = getString(KEY_ID_USER, json);
            execute(email, idUser);
        } else {
            String message = getString("message", json);
            showMessageFinal(message);
        }
    }

    /**
     * Dispatches the action chosen in onCreate once a user id is known; uploads need the id, while
     * listing uses the email. Other codes do nothing here, but onResume never signs in for them.
     */
    private void execute(String email, String idUser) {
        switch (action) {
            case UPLOAD_FILE:
                createBackup(idUser, false);
                break;

            case UPLOAD_AUTOMATIC_BACKUP:
                createBackup(idUser, true);
                break;

            case GET_FILE_LIST:
                getBackups(email);
                break;
        }
    }

    /**
     * Any non-success reply is treated as an unknown user and leads to createUser. That includes a
     * reply without a boolean success field, since isSuccess then returns false.
     */
    private void onSearchUserResponse(String email, JSONObject json) {
        String message = "searchUser(): " + json.toString();
        logMessage(message);

        if (isSuccess(json)) {
            String idUser = getString(KEY_ID_USER, json);
            execute(email, idUser);
        }else {
            createUser(email);
        }
    }

    private void onPasswordResponse(String email, JSONObject json) {
        Log.i(TAG, "requestSendMailPassword(): " + json.toString());
        if(isSuccess(json)) {
            String message = func.getstr(R.string.password_message) + email;
            showMessageFinal(message);
        } else {
            String message = func.getstr(R.string.message_error_try_again);
            showMessageFinal(message);
        }
    }

    private void onPasswordError(VolleyError error) {
        String exception = "requestSendMailPassword(): " + error.getMessage();
        VolleyLog.d(TAG, exception);
        showMessageFinal(exception);
    }


    private void onCreateUserError(VolleyError error) {
        String exception = "createUser(): " + error.getMessage();
        VolleyLog.d(TAG, exception);
        showMessageFinal(exception);
    }


    /**
     * A connection failure is recognised by the exception class name inside Volley's message and
     * replaced with the localized failed-connection text, code 5002. Other errors show the raw
     * message.
     */
    private void onSearchUserError(VolleyError error) {
        String exception = "searchUser(): " + error.getMessage();
        VolleyLog.d(TAG, exception);

        if(exception.contains("java.net.ConnectException")) {
            exception = func.getstr(R.string.message_failed_connection) + "\n\ncode = 5002";
        }
        showMessageFinal(exception);
    }

    private void onGetBackupsError(VolleyError error) {
        String exception = "getBackups(): " + error.getMessage();
        VolleyLog.d(TAG, exception);
        showMessageFinal(exception);
    }

    private void handleBackupsResponse(JSONObject json) {
        Log.i(TAG, "getBackups(): " + json.toString());
        processList(json);
    }

    private void onRestoreError(VolleyError error) {
        String exception = "restore(): " + error.getMessage();
        VolleyLog.d(TAG, exception);
        showMessageFinal(exception);
    }

    /**
     * Rebuilds listFiles from the content array, one ModelFileBackup per entry from id_backup,
     * date_creation and created_in. A missing array yields an empty list, and a malformed entry
     * gives a row of empty strings, because getJSON and getString fall back to empty values. The
     * dialog opens in every case.
     */
    private void processList(JSONObject json) {
        JSONArray content = getContent(json);
        listFiles.clear();

        for (int i = 0; i < content.length(); i++) {
            JSONObject jsonContent = getJSON(i, content);
            String idBackup = getString(KEY_ID_BACKUP, jsonContent);
            String created = getString(KEY_DATE_CREATION, jsonContent);
            String version = getString(KEY_CREATED_IN, jsonContent);

            listFiles.add(new ModelFileBackup(idBackup, created, version));
        }

        dialogBackups();
    }

    /**
     * Returns an empty array instead of null when content is missing or not an array, so
     * processList can loop without checks.
     */
    private JSONArray getContent(JSONObject json) {
        JSONArray content = null;
        try {
            content = json.getJSONArray("content");
        } catch (JSONException e) {
            String exception = "getContent(): ";
            captureException(exception, e);
            content = new JSONArray();
        }
        return content;
    }

    /**
     * Falls back to an empty object, whose fields then read as empty strings through getString.
     */
    private JSONObject getJSON(int index, JSONArray content) {
        JSONObject jsonObject = null;
        try {
            jsonObject = content.getJSONObject(index);
        } catch (JSONException e) {
            String exception = "getJSON(): ";
            captureException(exception, e);
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    /**
     * Sends the ids of every backup in listFiles as one content array; for example, two listed
     * backups with ids 7 and 9 give content ["7","9"]. A JSON error aborts before any request.
     */
    private void deleteBackups() {
        showDialogProgress(R.string.message_deleting_backups);
        String URL_API = getUrlServer(FUNC_DELETE_BACKUPS);
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for(ModelFileBackup mfb : listFiles) {
                array.put(mfb.getIdBackup());
            }

            json.put("content", array);

        } catch (JSONException e) {
            String exception = "Failed to create json list: ";
            captureException(exception, e);
            exception += e.getMessage();
            showMessageFinal(exception);
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                URL_API, json,
                response -> onDeleteBackupsResponse(response),
                error -> onDeleteBackupsError(error));

        AppController.getInstance().addToRequestQueue(request,
                "deleting_backup_by_id");
    }

    private void onDeleteBackupsError(VolleyError error) {
        String exception = "deleteBackups(): " + error.getMessage();
        VolleyLog.d(TAG, exception);
        showMessageFinal(exception);
    }

    /**
     * On success clears the local list and disables delete-all, then finishes the activity. On
     * failure the server's message string is shown in the progress dialog.
     */
    private void onDeleteBackupsResponse(JSONObject json) {
        Log.i(TAG, "deleteBackups(): " + json.toString());
        if (isSuccess(json)) {
            func.toast(R.string.message_deleted_backups);
            updateList();
            finish();
        } else {
            String message = getString("message", json);
            showMessageFinal(message);
        }
    }

    private void updateList() {
        listFiles.clear();
        AdapterFileBackup adapterFileBackup = new AdapterFileBackup(
                context, listFiles, 1);
        listBackups.setAdapter(adapterFileBackup);
        buttonDeleteAll.setEnabled(false);
    }

    /**
     * Asks the server for a new backup record for the user, tagged created_in V3 and automatic 1
     * or 0. The tables are sent afterwards by sendTables once an id_backup comes back.
     */
    private void createBackup(String idUser, boolean automatic) {
        String CREATED_IN = "V3";
        String URL_API = getUrlServer(FUNC_CREATE_BACKUP);
        JSONObject json = new JSONObject();
        insert(KEY_ID_USER, idUser, json);
        insert(KEY_CREATED_IN, CREATED_IN, json);
        insert(KEY_AUTOMATIC, automatic ? "1" : "0", json);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                URL_API, json,
                response -> onCreateBackupResponse(automatic, response),
                error -> onCreateBackupError(error));

        AppController.getInstance().addToRequestQueue(request,
                "creating_backup");
    }

    /**
     * automatic becomes sendTables' close flag, so automatic backups finish silently while manual
     * ones show the saved message.
     */
    private void onCreateBackupResponse(boolean automatic, JSONObject json) {
        Log.d(TAG, "createBackup(): " + json.toString());
        if (isSuccess(json)) {
            String idBackup = getString(KEY_ID_BACKUP, json);
            sendTables(idBackup, automatic);
        } else {
            String message = getString("message", json);
            showMessageFinal(message);
        }
    }

    private void onCreateBackupError(VolleyError error) {
        String exception = "createBackup(): " + error.getMessage();
        VolleyLog.d(TAG, exception);
        showMessageFinal(exception);
    }

    /**
     * Second upload step: puts the local tables from CreateBackupJSON under content, keyed by the
     * new id_backup. A JSONException while building aborts with the error shown, and the full
     * payload is written to jsonDatabase.txt before posting.
     */
    private void sendTables(String idBackup, boolean close) {
        Log.i(TAG, "sendTables()");
        String URL_API =  getUrlServer(FUNC_SAVE_ALL_TABLES);
        JSONObject json = new JSONObject();
        insert(KEY_ID_BACKUP, idBackup, json);

        try {
            json.put("content", new CreateBackupJSON(context, idBackup).getJsonTables());
        } catch (JSONException e) {
            String exception = "Failed to create json tables: ";
            captureException(exception, e);
            exception += e.getMessage();
            showMessageFinal(exception);
            return;
        }

        writeToFile("jsonDatabase.txt", json.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                URL_API, json,
                response -> onSendTablesResponse(close, response),
                error -> onSendTablesError(error));

        AppController.getInstance().addToRequestQueue(request, "sending_tables");
    }

    private void onSendTablesError(VolleyError error) {
        String exception = "sendTables(): " + error.getMessage();
        VolleyLog.d(TAG, exception);
        showMessageFinal(exception);
    }

    /**
     * Failure text comes from getMessageError, which reads message as an array, unlike the other
     * handlers that read it as a string.
     */
    private void onSendTablesResponse(boolean close, JSONObject json) {
        Log.d(TAG, "sendTables(): " + json.toString());
        if (isSuccess(json)) {
            String message = context.getResources().getString(R.string.message_saved_backup);
            if(close) {
                finish();
            } else {
                showMessageFinal(message);
            }
        } else {
           String message = getMessageError(json);
            showMessageFinal(message);

        }
    }

    /**
     * Joins the entries with newlines after a fixed header; ["a","b"] gives the header, then a, a
     * newline, then b, with no trailing newline. If message is missing or not an array, only the
     * header is returned.
     */
    private String getMessageError(JSONObject json) {
        StringBuilder message = new StringBuilder("The server reports some errors:\n");
        try {
            JSONArray array = json.getJSONArray("message");
            for(int index = 0; index < array.length(); index++) {
                message.append(array.get(index));
                if(index < array.length() - 1) message.append("\n");
            }
        } catch (JSONException e) {
            String exception = "Failed to get message error: ";
            captureException(exception, e);
        }

        return message.toString();
    }

    /**
     * Returns false when success is missing or not a boolean, so a malformed reply takes the
     * failure branch of every handler.
     */
    private boolean isSuccess(JSONObject json) {
        boolean success = false;
        try {
            success = json.getBoolean("success");
        } catch (JSONException e) {
            String exception = "isSuccess(): ";
            captureException(exception, e);
        }
        return success;
    }

    /**
     * Returns an empty string when the key is missing, after reporting the exception, so callers
     * may pass an empty id on to the next request.
     */
    private String getString(String key, JSONObject json) {
        String string = "";
        try {
            string = json.getString(key);
        } catch (JSONException e) {
            String exception = "getString(): ";
            captureException(exception, e);
        }
        return string;
    }

    /**
     * A put that reports a failure instead of throwing; the key is then simply absent from the
     * request body.
     */
    private void insert(String key, String value, JSONObject json) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            String exception = "Failed to insert: " + value + " in key: " + key;
            captureException(exception, e);
        }
    }

    /**
     * Only prepares the screen, and the network flow waits for onResume. A missing server_action
     * extra defaults to 0, UPLOAD_FILE, and the two upload actions show a different progress text
     * from the others.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);
        context = this;
        customDialog = new CustomDialog(this);

        func = new Function(context);
        preferences = func.getSharedPreferences();
        action = getIntent().getIntExtra("server_action", 0);

        ImageView imageLogo = findViewById(R.id.imageLogo);
        TextView textTitle = findViewById(R.id.textTitle);

        imageLogo.setImageResource(R.drawable.server);
        textTitle.setText(R.string.database_server);

        progressAction = findViewById(R.id.progressAction);
        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);
        int message = (action == UPLOAD_FILE || action == UPLOAD_AUTOMATIC_BACKUP) ?
                R.string.message_dropbox_01 : R.string.message_progress_07;

        textMessage.setText(message);

        buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(this::onCloseClicked);

    }

    /**
     * Runs the chosen action only on the first resume. Returning from the Google sign-in activity
     * resumes this one again, and without isFirstOpen it would start sign-in or the password
     * request a second time.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isFirstOpen) {
            switch (action) {
                case UPLOAD_FILE:
                case GET_FILE_LIST:
                case UPLOAD_AUTOMATIC_BACKUP:
                    signIn();
                    break;

                default:
                    requestSendMailPassword();
                    break;
            }

            isFirstOpen = false;
        }
    }

    /**
     * The activity layout's close button finishes the activity, unlike the progress dialog's
     * button, which only dismisses it.
     */
    private void onCloseClicked(View view) {
        finish();
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    /**
     * Logs the caller's label and records the exception with Firebase Crashlytics; callers then go
     * on with their fallback value.
     */
    private void captureException(String message, Exception exception) {
        Log.e(TAG, message);
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    /**
     * Appends the function name to the base stored under url_server_api, or to a built-in default
     * base when that preference is unset; FUNC_SEARCH_USER yields the base followed by
     * search_user.
     */
    private String getUrlServer(String function) {
        return preferences.getString("url_server_api", "https://www.backup-api.example/api-db/dbAPI.php?apicall=") + function;
    }

    /**
     * Writes a copy of a request or response to the temporary folder from FileManager.
     * FileOutputStream without append replaces any earlier file of the same name, and the bytes
     * use the platform default charset. A write failure is only reported, never shown to the user.
     */
    private void writeToFile(String filename, String body) {
        try {
            File folderTemporary = new FileManager(context).getFolderTemporary();
            File file = new File(folderTemporary, filename);
            FileOutputStream streamWriter = new FileOutputStream(file);

            //Allow to overwrite
            streamWriter.write(body.getBytes());
            streamWriter.close();
        } catch (IOException e) {
            String exception = "File write failed: ";
            captureException(exception, e);
        }

    }
}
