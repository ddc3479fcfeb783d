/*
 * Restores a JSON backup into the local SQLite database as a background task, showing a progress
 * dialog that counts processed records and a result dialog at the end. The JSON holds a "content"
 * array of objects, each with a "table" name and its "records", and getRecords picks one table's
 * records out of it. The task first clears the database and builds id-to-name lookup lists for
 * accounts, categories and extras. Each restore method then turns backup rows into rows of the
 * matching local table, replacing numeric ids with those names. Rows go through insertInto, which
 * skips rows whose key columns already match, and each caught JSON error passes through
 * captureException, which marks the run failed and keeps its message for the final dialog.
 */
package mic.app.gastosdiarios.server;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreBackupJSON extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "SERVER_RESPONSE";

    /**
     * Sentinel ids that are mapped straight to localized labels in getAccountName and
     * getCategoryName instead of being looked up in the lists.
     */
    private static final int ID_TRANSFER = 10000;
    private static final int ID_ACCOUNT_ALL = 10001;
    private static final int ID_CATEGORY_ALL = 10002;

    private final Function func;
    private final CustomDialog customDialog;
    private final Database database;
    private final SQLiteDatabase db;
    private final Dialog dlg;

    private final ProgressBar progressBar;
    private final TextView textProgress;

    /**
     * Lookup lists filled from the backup before any restore runs and sorted by id; the restore
     * methods use them to turn backup ids into the names that the local tables store.
     */
    private final List<Value> listAccounts = new ArrayList<>();
    private final List<Value> listCategories = new ArrayList<>();
    private final List<Value> listExtras = new ArrayList<>();
    private final JSONObject jsonResponse;

    /**
     * maxLines is the progress bar maximum set in onPreExecute; currentLine counts every processed
     * record across list building and all restores; idExtra is the smallest extra id, or 0 when
     * there are no extras.
     */
    private int maxLines;
    private int currentLine;
    private int idExtra;

    /**
     * Cleared by captureException on any caught JSON error and returned from doInBackground;
     * message keeps only the text of the last error captured.
     */
    private boolean success = true;
    private String message = "";

    /**
     * Optional dialog set by the caller through setDlgParent and dismissed together with the
     * progress dialog when the task finishes.
     */
    private Dialog dlgParent;

    /**
     * Opens the writable database and builds the non-cancelable progress dialog up front, so
     * onPreExecute and onProgressUpdate can use progressBar and textProgress without further
     * setup.
     */
    RestoreBackupJSON(Context context, JSONObject jObj) {
        jsonResponse = jObj;

        func = new Function(context);
        customDialog = new CustomDialog(context);

        database = new Database(context);
        db = database.getWritableDatabase();

        dlg = customDialog.buildDialog(R.layout.dialog_progress_line, true);
        dlg.setCancelable(false);

        progressBar = customDialog.setProgress(R.id.progressBar, R.drawable.progressbar_dark_blue);
        textProgress = customDialog.setTextDialog(R.id.textProgress);

        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Steps must keep this order: the database is reset and the ISO code set first, the lookup
        // lists are built before any restore that converts ids, and currentLine starts at zero so
        // progress covers both passes.
        currentLine = 0;

        // Clears existing data before restoring, so the duplicate checks in insertInto mostly
        // guard against repeated rows inside the backup itself.
        database.reset(false);
        database.resetTable("table_preferences");
        database.unSelectAllCurrencies();
        database.setISOCode(getIsoCode());

        createAccountList();
        createCategoryList();
        createExtraList();

        restoreAccounts();
        restoreAutomatics();
        restoreBudgets();
        restoreCardviews();
        restoreCategories();
        restoreCurrencies();
        restoreMovements();
        restorePreferences();

        return success;
    }

    /**
     * Does not stop the task: the caller returns normally and later tables are still restored, but
     * the final result is reported as a failure with this message.
     */
    private void captureException(String msg, JSONException e) {
        success = false;
        message = msg;
        Log.e(TAG, msg);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Each account record adds an (id, name) pair; a missing key throws, so the list keeps only
     * the records read before the error and the run is marked failed.
     */
    private void createAccountList() {
        try {
            JSONArray records = getRecords("backup_accounts");
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                listAccounts.add(new Value(
                        jObj.getInt("id_account"), jObj.getString("name")));
                publishProgress(currentLine++);
            }
            sortList(listAccounts);
        } catch (JSONException e) {
            captureException("Error getting account list: ", e);
        }
    }

    private void createCategoryList() {
        try {
            JSONArray records = getRecords("backup_categories");
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                listCategories.add(new Value(
                        jObj.getInt("id_category"), jObj.getString("name")));
                publishProgress(currentLine++);
            }
            sortList(listCategories);
        } catch (JSONException e) {
            captureException("Error getting category list: ", e);
        }
    }

    /**
     * Extras are sorted ascending so that the first entry holds the smallest id, which becomes
     * idExtra; with an empty list idExtra stays 0 and the id range check in the name lookups is
     * switched off.
     */
    private void createExtraList() {
        try {
            JSONArray records = getRecords("backup_extras");
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                listExtras.add(new Value(jObj.getInt("id_extra"),
                        jObj.getString("category"), jObj.getString("account")));
                publishProgress(currentLine++);
            }
            sortList(listExtras);
            if (listExtras.size() > 0) {
                idExtra = listExtras.get(0).getId();
            }
        } catch (JSONException e) {
            captureException("Error getting extra list: ", e);
        }
    }

    private void dialogMessage() {
        final Dialog dlgMessage = customDialog.buildDialog(R.layout.dialog_information, false);
        dlgMessage.setCancelable(false);

        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        textLine1.setText(R.string.message_information_02);
        textLine2.setVisibility(View.GONE);
        buttonOk.setText(R.string.button_ok);

        buttonOk.setOnClickListener(v -> dlgMessage.dismiss());
    }

    /**
     * Resolves in a fixed order: the "all accounts" sentinel, then ids at or above idExtra from
     * the extras, then the accounts list, and finally the extras again; an id found nowhere yields
     * an empty string. With idExtra 500, id 10001 returns the label, 600 is searched only among
     * extras, and 12 is searched in the accounts list first.
     */
    private String getAccountName(int id) {
        if (id == ID_ACCOUNT_ALL) {
            return func.getstr(R.string.account_all);
        }
        // Ids from the first extra id onwards belong to the extras list
        if (id >= idExtra && idExtra != 0) {
            return getExtraAccount(id);
        }

        for (Value item : listAccounts) {
            if (item.getId() == id) {
                return item.getName();
            }
        }

        return getExtraAccount(id);
    }

    /**
     * Same order as getAccountName, with the transfer sentinel checked first; extras supply the
     * category through getName while accounts come from getNameAccount.
     */
    private String getCategoryName(int id) {
        if (id == ID_TRANSFER) {
            return func.getstr(R.string.transfer);
        }

        if (id == ID_CATEGORY_ALL) {
            return func.getstr(R.string.category_all);
        }

        if (id >= idExtra && idExtra != 0) {
            return getExtraCategory(id);
        }

        for (Value item : listCategories) {
            if (item.getId() == id) {
                return item.getName();
            }
        }

        return getExtraCategory(id);
    }

    /**
     * Converts "YYYY-MM-DD..." into "DD/MM/YYYY" by fixed character positions; a string shorter
     * than 10 characters yields func.getDate() instead, and a year of "0000" yields an empty
     * string.
     */
    private String getDate(String date) {
        if (date.isEmpty() || date.length() < 10) {
            return func.getDate();
        }

        String year = date.substring(0, 4);
        String month = date.substring(5, 7);
        String day = date.substring(8, 10);

        return year.equals("0000") ? "" : day + "/" + month + "/" + year;
    }

    private String getExtraAccount(int id) {
        for (Value item : listExtras) {
            if (item.getId() == id) {
                return item.getNameAccount();
            }
        }
        return "";
    }

    private String getExtraCategory(int id) {
        for (Value item : listExtras) {
            if (item.getId() == id) {
                return item.getName();
            }
        }
        return "";
    }

    /**
     * Reads the ISO code of the first currency record; an empty or missing currencies table throws
     * on index 0, which marks the run failed and falls back to "USD".
     */
    private String getIsoCode() {
        try {
            JSONArray records = getRecords("backup_currencies");
            JSONObject jObj = records.getJSONObject(0);
            return jObj.getString("iso_code");
        } catch (JSONException e) {
            captureException("Error getting records from table accounts: ", e);
            return "USD";
        }
    }

    private String getNumeric(String value) {
        return func.getFormattedValue(value);
    }

    /**
     * Returns an empty array when no entry names the table, so callers loop zero times; only a
     * missing or malformed "content" structure is reported as an error. Only the first matching
     * entry is used because of the break.
     */
    private JSONArray getRecords(String table) {
        String REC = "records", TBL = "table";
        JSONArray content;
        JSONArray records = new JSONArray();
        try {
            content = jsonResponse.getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                JSONObject detail = content.getJSONObject(i);
                if (detail.getString(TBL).equals(table)) {
                    records = detail.getJSONArray(REC);
                    break;
                }
            }
        } catch (JSONException e) {
            captureException("Error getting records: ", e);
        }
        return records;
    }

    /**
     * Expects "HH:MM..." with at least 6 characters and reads the hours from positions 0-1 and the
     * minutes from 3-4, so "09:45:00" gives func.getTime(9, 45); shorter input yields
     * func.getTime() instead.
     */
    private String getTime(String time) {
        if (time.isEmpty() || time.length() < 6) {
            return func.getTime();
        }

        int hh = func.strToInt(time.substring(0, 2));
        int mm = func.strToInt(time.substring(3, 5));

        return func.getTime(hh, mm);
    }

    /**
     * Runs on the UI thread from onPreExecute and parses the JSON once per getRecords call; its
     * sum becomes maxLines.
     */
    private int getTotalLines() {
        return  getRecords("backup_accounts").length()
                + getRecords("backup_accounts").length()
                + getRecords("backup_automatics").length()
                + getRecords("backup_budgets").length()
                + getRecords("backup_cardviews").length()
                + getRecords("backup_categories").length()
                + getRecords("backup_categories").length()
                + getRecords("backup_currencies").length()
                + getRecords("backup_movements").length()
                + getRecords("backup_preferences").length()
                + getRecords("backup_extras").length();
    }

    /**
     * Builds a parameterized statement from parallel lists, where field i receives value i. For
     * fields ["key", "value"] it produces "INSERT INTO t (key,value) VALUES (?,?);". Table, field
     * and where strings are concatenated into the SQL and only the values are bound, so those
     * strings must come from this class's constants.
     */
    private void insertInto(String table, String where, String[] whereArgs, List<String> fields, List<String> values) {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append(table);
        sql.append(" (");

        // Lists of unequal length return without inserting or reporting anything.
        if (fields.size() != values.size()) {
            return;
        }

        for (int i = 0; i < fields.size(); i++) {
            sql.append(fields.get(i));
            sql.append(",");
        }

        // Drops the trailing comma left by the field loop before the VALUES clause opens.
        sql = new StringBuilder(sql.substring(0, sql.length() - 1) + ") VALUES (");

        List<String> args = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            if (!fields.get(i).equals("_id")) {
                sql.append("?,");
                args.add(values.get(i));
            }
        }

        // Inserts only when no existing row matches the where clause, so the first row with a
        // given key wins and later duplicates are silently skipped.
        if (notFound(table, where, whereArgs)) {
            sql = new StringBuilder(sql.substring(0, sql.length() - 1) + ");");
            try {
                db.execSQL(sql.toString(), args.toArray());
            } catch (SQLiteException e) {
                Log.i(TAG, "insertInto(): " + e.getMessage());
            }
        }
    }

    /**
     * True when the query returns no row; the cursor is closed before returning so repeated checks
     * inside a transaction do not leak cursors.
     */
    private boolean notFound(String table, String where, String[] whereArgs) {
        String sql = "SELECT * FROM " + table + " WHERE " + where;

        Cursor cur = db.rawQuery(sql, whereArgs);
        boolean not_found = !cur.moveToFirst();
        cur.close();

        return not_found;
    }

    /**
     * Pattern shared by the restore methods: the whole table is written in one transaction, one
     * progress step is published per record, and a JSON error in any record abandons only this
     * table while the later restores still run.
     */
    private void restoreAccounts() {
        String TABLE = "backup_accounts";
        try {
            JSONArray records = getRecords(TABLE);
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList("account", "detail",
                        "initial_balance", "sign", "iso_code", "rate", "icon", "income",
                        "expense", "balance", "negative_max", "positive_max", "value_type",
                        "include_total", "selected"));
                // The account name is both the stored value and the duplicate key, so two backup
                // accounts with the same name collapse into one row.
                String name = jObj.getString("name");
                List<String> values = new ArrayList<>(Arrays.asList(name,
                        jObj.getString("detail"),
                        getNumeric(jObj.getString("initial_balance")),
                        jObj.getString("sign"),
                        jObj.getString("iso_code"),
                        jObj.getString("rate"),
                        jObj.getString("icon_name"),
                        getNumeric(jObj.getString("income")),
                        getNumeric(jObj.getString("expense")),
                        getNumeric(jObj.getString("final_balance")),
                        getNumeric(jObj.getString("negative_max")),
                        getNumeric(jObj.getString("positive_max")),
                        jObj.getString("value_type"),
                        jObj.getString("include_total"),
                        jObj.getString("selected")));
                String where = "account=?";
                insertInto("table_accounts", where, new String[]{name}, fields, values);
                publishProgress(currentLine++);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException e) {
            // The open transaction is ended unsuccessful, so this table's rows are rolled back.
            db.endTransaction();
            captureException("Error getting records from table accounts: ", e);
        }
    }

    private void restoreAutomatics() {
        String TABLE = "backup_automatics";
        try {
            JSONArray records = getRecords(TABLE);
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList("title", "period",
                        "repeat", "each", "enabled", "account", "category", "amount", "sign",
                        "detail", "code", "initial_date", "next_date", "counter", "selected"));
                // Ids are converted to names before the duplicate check, so the where clause
                // compares the same forms that are stored. The title is rebuilt from the localized
                // operations title plus the backup's operation id.
                String period = jObj.getString("period");
                String account = getAccountName(jObj.getInt("id_account"));
                String category = getCategoryName(jObj.getInt("id_category"));
                String amount = getNumeric(jObj.getString("amount"));
                String initial_date = getDate(jObj.getString("initial_date"));
                int id_operation = jObj.getInt("id_operation");
                List<String> values = new ArrayList<>(Arrays.asList(
                        func.getstr(R.string.operations_title) + " " + id_operation,
                        period,
                        jObj.getString("repeat_number"),
                        jObj.getString("each_number"),
                        jObj.getString("enabled"),
                        account,
                        category,
                        amount,
                        jObj.getString("sign"),
                        jObj.getString("detail"),
                        jObj.getString("operation_code"),
                        initial_date,
                        getDate(jObj.getString("next_date")),
                        jObj.getString("counter"),
                        "0"));
                String where = "period=? AND account=? AND category=? AND initial_date=? AND amount=?";
                insertInto("table_automatics", where,
                        new String[]{period, account, category, initial_date, amount}, fields, values);
                publishProgress(currentLine++);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException e) {
            db.endTransaction();
            captureException("Error getting records from table automatics: ", e);
        }
    }

    private void restoreBudgets() {
        String TABLE = "backup_budgets";
        try {
            JSONArray records = getRecords(TABLE);
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList("account", "category", "period",
                        "amount", "budget", "initial_date", "final_date", "show", "number",
                        "selected"));
                // The values "1", "0" and "0" for show, number and selected are fixed defaults
                // rather than taken from the backup.
                String period = jObj.getString("period");
                String account = getAccountName(jObj.getInt("id_account"));
                String category = getCategoryName(jObj.getInt("id_category"));
                String amount = getNumeric(jObj.getString("amount"));
                String budget = getNumeric(jObj.getString("budget"));
                List<String> values = new ArrayList<>(Arrays.asList(account,
                        category,
                        period,
                        amount,
                        budget,
                        getDate(jObj.getString("initial_date")),
                        getDate(jObj.getString("final_date")),
                        "1",
                        "0",
                        "0"));
                String where = "period=? AND account=? AND category=? AND amount=? AND budget=?";
                insertInto("table_budgets", where,
                        new String[]{period, account, category, amount, budget}, fields, values);
                publishProgress(currentLine++);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException e) {
            db.endTransaction();
            captureException("Error getting records from table budgets: ", e);
        }
    }

    private void restoreCardviews() {
        String TABLE = "backup_cardviews";
        try {
            JSONArray records = getRecords(TABLE);
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList("id_card", "name", "period",
                        "sign", "show", "number"));
                // The backup's "show_card" field maps to the local "show" column, and id_card
                // alone decides duplicates.
                String id_card = jObj.getString("id_card");
                List<String> values = new ArrayList<>(Arrays.asList(id_card,
                        jObj.getString("name"),
                        jObj.getString("period"),
                        jObj.getString("sign"),
                        jObj.getString("show_card"),
                        jObj.getString("number")));
                String where = "id_card=?";
                insertInto("table_cardviews", where, new String[]{id_card}, fields, values);
                publishProgress(currentLine++);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException e) {
            db.endTransaction();
            captureException("Error getting records from table cardviews: ", e);
        }
    }

    private void restoreCategories() {
        String TABLE = "backup_categories";
        try {
            JSONArray records = getRecords(TABLE);
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList("account", "category", "icon",
                        "sign", "number", "selected"));
                // A category is unique per account, name and sign, so the same name may exist
                // under different accounts or signs.
                String account = getAccountName(jObj.getInt("id_account"));
                String category = jObj.getString("name");
                String sign = jObj.getString("sign");
                List<String> values = new ArrayList<>(Arrays.asList(account,
                        category,
                        jObj.getString("icon_name"),
                        sign,
                        "0",
                        "0"));
                String where = "account=? AND category=? AND sign=?";
                insertInto("table_categories", where, new String[]{account, category, sign}, fields, values);
                publishProgress(currentLine++);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException e) {
            db.endTransaction();
            captureException("Error getting records from table categories: ", e);
        }
    }

    private void restoreCurrencies() {
        String TABLE = "backup_currencies";
        try {
            JSONArray records = getRecords(TABLE);
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList("iso_code", "symbol", "icon",
                        "selected"));
                // iso_code is the duplicate key; the default code was already set from the first
                // record in doInBackground.
                String iso_code = jObj.getString("iso_code");
                List<String> values = new ArrayList<>(Arrays.asList(jObj.getString("iso_code"),
                        jObj.getString("symbol"),
                        jObj.getString("icon_name"),
                        jObj.getString("selected")));
                String where = "iso_code=?";
                insertInto("table_currencies", where, new String[]{iso_code}, fields, values);
                publishProgress(currentLine++);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException e) {
            db.endTransaction();
            captureException("Error getting records from table currencies: ", e);
            Log.i(TAG, "" + e.getMessage());
        }
    }

    private void restoreMovements() {
        String TABLE = "backup_movements";
        try {
            JSONArray records = getRecords(TABLE);
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList("account", "category", "amount",
                        "sign", "detail", "date", "time", "picture", "code", "confirmed",
                        "transfer", "iso_code", "date_idx", "day", "week", "fortnight", "month",
                        "year", "selected"));
                // The amount is formatted once for the stored value and again for the where
                // argument, so the duplicate check compares it in stored form.
                String account = getAccountName(jObj.getInt("id_account"));
                String date_idx = jObj.getString("date_idx");
                String detail = jObj.getString("detail");
                String amount = jObj.getString("amount");
                List<String> values = new ArrayList<>(Arrays.asList(account,
                        getCategoryName(jObj.getInt("id_category")),
                        getNumeric(amount),
                        jObj.getString("sign"),
                        detail,
                        getDate(jObj.getString("date_record")),
                        getTime(jObj.getString("time_record")),
                        jObj.getString("picture"),
                        jObj.getString("operation_code"),
                        jObj.getString("confirmed"),
                        jObj.getString("transfer"),
                        jObj.getString("iso_code"),
                        date_idx,
                        jObj.getString("day"),
                        jObj.getString("week"),
                        jObj.getString("fortnight"),
                        jObj.getString("month"),
                        jObj.getString("year"),
                        "0"));
                String where = "date_idx=? AND account=? AND detail=? AND amount=?";
                insertInto("table_movements", where,
                        new String[]{date_idx, account, detail, getNumeric(amount)}, fields, values);
                publishProgress(currentLine++);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException e) {
            db.endTransaction();
            captureException("Error getting records from table movements: ", e);
        }
    }

    private void restorePreferences() {
        String TABLE = "backup_preferences";
        try {
            JSONArray records = getRecords(TABLE);
            db.beginTransaction();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jObj = records.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList("key", "value"));
                // The preferences table was emptied in doInBackground, so only a key repeated
                // inside the backup can be skipped here, and its first value is kept.
                String key = jObj.getString("key_name");
                List<String> values = new ArrayList<>(Arrays.asList(key, jObj.getString("value")));
                String where = "key=?";
                insertInto("table_preferences", where, new String[]{key}, fields, values);
                publishProgress(currentLine++);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException e) {
            db.endTransaction();
            captureException("Error getting records from table preferences: ", e);
        }
    }

    /**
     * Ascending by id; createExtraList relies on this to take the smallest extra id from index 0.
     */
    private void sortList(List<Value> list) {
        Collections.sort(list, (a, b) -> Integer.compare(a.getId(), b.getId()));
    }

    /**
     * Runs on the UI thread for each publishProgress call. The percentage is computed in integer
     * arithmetic before widening, so 7 of 40 records gives 700 / 40 = 17, shown as a whole number.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        double value = progress[0] * 100 / maxLines;
        String state = func.roundDouble(value) + " %";
        textProgress.setText(state);
        progressBar.setProgress(progress[0]);
    }

    /**
     * Must be called before execute so the caller's dialog is closed when the task finishes.
     */
    void setDlgParent(Dialog dlg) {
        this.dlgParent = dlg;
    }

    /**
     * Runs on the UI thread before doInBackground, so maxLines is set before the first progress
     * update divides by it.
     */
    @Override
    protected void onPreExecute() {
        maxLines = getTotalLines();
        progressBar.setMax(maxLines);
        textProgress.setText("0%");
    }

    /**
     * Both dialogs are closed first; on failure the attention dialog shows the last message
     * captured by captureException.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        if (isCancelled()) {
            return;
        }
        dlg.dismiss();
        if (dlgParent != null) {
            dlgParent.dismiss();
        }
        if (success) {
            dialogMessage();
        } else {
            customDialog.createDialog(R.string.message_attention_04, message, R.layout.dialog_attention);
        }
    }
}
