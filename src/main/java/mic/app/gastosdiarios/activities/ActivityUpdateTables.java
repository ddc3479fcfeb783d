/*
 * Migrates a legacy Spanish-named schema to the current tables, then recomputes the week number
 * stored on each movement. On create, the activity renames every legacy table it finds to an old_*
 * name, creates the new card-view and currency tables, and counts rows in the old and new movement
 * tables. UpdateTables copies each old_* table into the new tables row by row, but only when old
 * movements exist and the new movement table is still empty. When it finishes, it starts
 * UpdateWeekNumber, which fills the week column once per distinct date unless a preference row
 * marks this as done. Both tasks share the progress widgets and the start/end timing fields, then
 * the activity may open the main screen and closes.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityUpdateTables extends AppCompatActivity {

    /**
     * Key of the row in table_preferences whose value is "true" once week numbers have been
     * written; any other value means the update still has to run.
     */
    private static final String KEY = "week_is_updated";
    private static final String TAG = "UPDATE_TABLE";

    /**
     * Id passed to every write call here, for rows that are new.
     */
    private static final int NEW_RECORD = 0;
    /**
     * Period index given to the add cards that have to be created during the card-view migration.
     */
    private static final int MONTHLY = 3;

    private static final int CARD_BUTTONS_ADD_01 = 6;
    private static final int CARD_BUTTONS_ADD_02 = 7;
    private static final int CARD_BUTTONS_ADD_03 = 8;

    /**
     * Set in onCreate when a legacy table is renamed; the task reads them to decide whether there
     * is an old table to copy from.
     */
    private boolean existCardViews;
    private boolean existBudgets;
    /**
     * Shared by both tasks: each onPreExecute resets start and each onPostExecute sets end to log
     * how long that task took.
     */
    private long start, end;
    private Database database;
    private Function func;
    private SharedPreferences preferences;
    private ProgressBar progressBar;
    private TextView textProgress;

    /**
     * Number of tables migrated, only logged; the card-view step can add two when it has to
     * recreate default cards.
     */
    private int counter = 0;
    /**
     * Row counts taken in onCreate: they decide whether migration runs and set the progress-bar
     * maximum for copying movements.
     */
    private int countTableMovements;
    private int countOldMovements;

    /**
     * Turns a stored period label into its position in R.array.periods, falling back to 0 when the
     * label is missing. For example, a label matching the fourth entry yields 3.
     */
    private int getPeriod(String period) {
        int index = 0;
        List<String> list = func.getListFromResource(R.array.periods);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(period)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Reads the week-update flag; when the row is absent it inserts it as "false" so that the
     * later update by key has a row to change. Returns true only if the stored value is exactly
     * "true".
     */
    private boolean isUpdatedWeekNumber() {
        boolean value = false;
        Cursor c = database.getCursor("SELECT * FROM table_preferences WHERE key = '" + KEY + "'");
        if (c.moveToFirst()) {
            if (database.getString(c, "value").equals("true")) {
                value = true;
            }
        } else {
            database.writePreference(NEW_RECORD, KEY, "false");
        }
        c.close();
        return value;
    }

    /**
     * The fade transition has to be set right after startActivity to apply to this switch.
     */
    private void startActivityMain() {
        startActivity(new Intent(this, ActivityMain.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Only logs and does not call super, so back is not handled here while the migration runs.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tables);

        // objetos
        database = new Database(this);
        func = new Function(this);
        preferences = func.getSharedPreferences();

        // theme
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.textAppName);
        theme.setTextView(R.id.textMessage1);
        theme.setTextView(R.id.textMessage2);
        progressBar = theme.setProgressDrawable(R.id.progressBar, R.drawable.progressbar_dark_blue);
        textProgress = theme.setTextView(R.id.textProgress);

        // The legacy movement table marks an old schema. Renaming to old_* keeps the data readable
        // for the copy step while the new tables take over the names.
        if (database.isTableExists("movimientos")) {

            Log.i(TAG, "creating new tables");

            // The balances table is dropped instead of being renamed, so none of the steps below
            // copies it.
            database.deleteTable("balances");

            if (database.isTableExists("automaticas"))
                database.renameTable("automaticas", "old_automatics");

            if (database.isTableExists("cardviews")) {
                database.renameTable("cardviews", "old_cardviews");
                existCardViews = true;
            }

            if (database.isTableExists("categorias"))
                database.renameTable("categorias", "old_categories");

            if (database.isTableExists("cuentas"))
                database.renameTable("cuentas", "old_accounts");

            if (database.isTableExists("movimientos"))
                database.renameTable("movimientos", "old_movements");

            if (database.isTableExists("presupuestos")) {
                database.renameTable("presupuestos", "old_budgets");
                existBudgets = true;
            }

            if (database.isTableExists("registros"))
                database.renameTable("registros", "old_records");

            // The new card-view table is created here so updateTableCardviews can fill it, or fill
            // it with defaults when there is no legacy table.
            database.createTableCardviews();
            database.createTableCurrencies();

            // An old table with rows and an empty new table lets doInBackground copy once; a new
            // table with rows skips copying, so a rerun does not duplicate data.
            countOldMovements = database.getCount("old_movements", "rows");
            countTableMovements = database.getCount("table_movements", "rows");

            Log.i(TAG, "Version: " + database.getVersion());
            Log.i(TAG, "old_movements: " + countOldMovements + ", table_movements: " + countTableMovements);

        } else {
            // No legacy schema, so both counts are zero and doInBackground skips migration.
            countOldMovements = 0;
            countTableMovements = 0;
        }

        // The preference table must exist before UpdateWeekNumber reads and writes its flag.
        if (!database.isTableExists("table_preferences"))
            database.createTablePreferences();

        new UpdateTables().execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Forwards the back key to onBackPressed, which only logs, and then leaves the rest to the
        // default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed();
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateTables extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Copies each old account with its totals and limits, marking it positive unless its sign
         * is "-" and selected when it matches the stored current_account preference. If no account
         * ends up selected, it selects the cash account by its localized name, else the first
         * account. With ["Bank", "Cash"] and nothing selected, index is 1, so Cash gets selected;
         * with an empty list nothing is selected.
         */
        private void updateTableAccounts() {

            Log.i(TAG, "updating table account...");
            counter++;

            Cursor cursor = database.getCursor("SELECT * FROM old_accounts");
            String current = preferences.getString("current_account", "");

            if (cursor.moveToFirst()) {
                do {
                    String account = database.getString(cursor, "cuenta");
                    String comment = database.getString(cursor, "detalle");
                    String sign = database.getString(cursor, "signo");
                    String icon = database.getString(cursor, "icono");
                    double income = database.getDouble(cursor, "ingresos");
                    double expense = database.getDouble(cursor, "gastos");
                    double balance = database.getDouble(cursor, "saldo");
                    double min = database.getDouble(cursor, "maximo_negativo");
                    double max = database.getDouble(cursor, "maximo_positivo");

                    boolean positive = !sign.equals("-");
                    boolean selected = !current.isEmpty() && current.equals(account);

                    database.writeAccount(
                            NEW_RECORD,
                            account,
                            comment,
                            0.0,
                            sign,
                            "",
                            1.0,
                            icon,
                            income,
                            expense,
                            balance,
                            min,
                            max,
                            positive,
                            true,
                            selected);
                } while (cursor.moveToNext());
            }
            cursor.close();

            // check selected accounts
            int n = database.getListSelectedAccounts().size();
            if (n == 0) {
                Log.i(TAG, "Not selected accounts, the app will select one...");
                List<String> list = database.getListAccounts();

                int index = list.indexOf(func.getstr(R.string.cash));

                if (index == -1) {
                    if (list.size() >= 1) {
                        database.selectAccount(list.get(0));
                    }
                } else {
                    database.selectAccount(func.getstr(R.string.cash));
                }

            }
        }

        /**
         * Copies scheduled operations, numbering titles 1, 2, 3 after the operations label. The
         * repetition count is 0 when the stored value equals the infinity symbol, otherwise it is
         * parsed as an integer. The read date and the expiry date both become the current date,
         * and the day comes from that date.
         */
        private void updateTableAutomatics() {

            Log.i(TAG, "updating table automatics...");
            counter++;

            Cursor cursor = database.getCursor("SELECT * FROM old_automatics");

            if (cursor.moveToFirst()) {
                int n = 1;

                do {
                    String title = func.getstr(R.string.operations_title) + " " + n;
                    String period = database.getString(cursor, "regla");
                    String repeat = database.getString(cursor, "periodo");
                    String rule = database.getString(cursor, "repetir");
                    String account = database.getString(cursor, "cuenta");
                    String category = database.getString(cursor, "categoria");
                    double balance = database.getDouble(cursor, "cantidad");
                    String sign = database.getString(cursor, "tipo");
                    String comment = database.getString(cursor, "detalle");

                    String read = func.getDate();
                    String expires = read;
                    String infinite = func.getstr(R.string.infinite_symbol);
                    String uuid = func.createCode();
                    int times = 0;
                    if (!rule.equals(infinite))
                        times = func.strToInt(rule);

                    // Anything other than the localized expense label counts as income, so the
                    // symbol is "+" for income and "-" for expense.
                    boolean positive = !sign.equals(func.getstr(R.string.expense));
                    boolean repeat_monthly = false;

                    String signSymbol = "-";
                    if (positive) signSymbol = "+";

                    // el campo "periodo" tiene prioridad sobre "regla"
                    if (!repeat.isEmpty()) period = repeat;

                    n++;

                    // The day of month comes from today's date, not from the old row.
                    int day = func.getDayInteger(read);

                    // (int id, String title, int repeat, int times, int day, boolean repeat_monthly, String account, String category, double balance, String sign, String comment, String uuid, String read, String expires)
                    database.writeAutomatic(NEW_RECORD, title, getPeriod(period), times, day, repeat_monthly,
                            account, category, balance, signSymbol, comment, uuid, read, expires);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        /**
         * Copies budgets as they are, except that the localized "all" value in account or category
         * becomes the new all-accounts or all-categories label.
         */
        private void updateTableBudgets() {

            if (!existBudgets) {
                Log.i(TAG, "Table budgets DOESN'T EXISTS!");
                return;
            }

            Log.i(TAG, "updating table budgets...");
            counter++;

            Cursor cursor = database.getCursor("SELECT * FROM old_budgets");

            if (cursor.moveToFirst()) {
                do {

                    String account = database.getString(cursor, "cuenta");
                    String category = database.getString(cursor, "categoria");
                    int period = database.getInteger(cursor, "periodo");
                    double balance = database.getDouble(cursor, "cantidad");
                    double limit = database.getDouble(cursor, "presupuesto");
                    String date1 = database.getString(cursor, "fecha_inicial");
                    String date2 = database.getString(cursor, "fecha_final");
                    boolean show = database.getBoolean(cursor, "mostrar");

                    if (account.equals(func.getstr(R.string.all)))
                        account = func.getstr(R.string.account_all);
                    if (category.equals(func.getstr(R.string.all)))
                        category = func.getstr(R.string.category_all);

                    // (int id, String account, String category, int period, double balance, double budget, String date1, String date2, boolean show)
                    database.writeBudget(NEW_RECORD, account, category, period, balance, limit, date1, date2, show);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        /**
         * Copies the card layout and makes sure add cards 6, 7 and 8 exist. Without a legacy table
         * it writes the defaults and returns without adding to counter. If the legacy table has no
         * rows, it writes the defaults and marks all three add cards as present so none is written
         * twice. Any add card still missing is added hidden, monthly, with sign "-" at order 2, 3
         * or 4: for example, rows holding only card 6 lead to cards 7 and 8 being written at
         * orders 3 and 4.
         */
        private void updateTableCardviews() {

            // las tarjetas 6, 7 y 8 son las tarjetas para añadir
            if (!existCardViews) {
                database.createCardviews();
                Log.i(TAG, "Table cardviews DOESN'T EXISTS!");
                return;
            }

            Log.i(TAG, "updating table cardviews...");
            counter++;

            Cursor cursor = database.getCursor("SELECT * FROM old_cardviews");
            int items = 0;

            boolean exists_card06 = false;
            boolean exists_card07 = false;
            boolean exists_card08 = false;

            if (cursor.moveToFirst()) {
                do {

                    boolean visible = database.getString(cursor, "visible").equals("si");
                    int id = database.getInteger(cursor, "id_card");
                    int period = database.getInteger(cursor, "periodo");
                    int index = database.getInteger(cursor, "indice");
                    String title = database.getString(cursor, "nombre");
                    String sign = database.getString(cursor, "tipo");

                    // Records which add cards the old rows already contain; other ids are copied
                    // without being tracked.
                    switch (id) {
                        case CARD_BUTTONS_ADD_01:
                            exists_card06 = true;
                            break;
                        case CARD_BUTTONS_ADD_02:
                            exists_card07 = true;
                            break;
                        case CARD_BUTTONS_ADD_03:
                            exists_card08 = true;
                            break;
                    }

                    // (int id, int type, String title, int period, String sign, boolean visible, int order)
                    database.writeCardview(NEW_RECORD, id, title, period, sign, visible, index);
                    items++;

                } while (cursor.moveToNext());
            }

            if (items == 0) {
                Log.i(TAG, "creating table cardviews...");
                counter++;
                database.createCardviews();

                exists_card06 = true;
                exists_card07 = true;
                exists_card08 = true;
            }

            // tarjetas que faltan en la tabla "old_cardviews"
            if (!exists_card06)
                database.writeCardview(NEW_RECORD,
                        CARD_BUTTONS_ADD_01, MONTHLY, "-", false, 2);

            if (!exists_card07)
                database.writeCardview(NEW_RECORD,
                        CARD_BUTTONS_ADD_02, MONTHLY, "-", false, 3);

            if (!exists_card08)
                database.writeCardview(NEW_RECORD,
                        CARD_BUTTONS_ADD_03, MONTHLY, "-", false, 4);

            cursor.close();

        }

        /**
         * Older category tables may lack the icon column, so rows from them get the
         * "category_empty" icon.
         */
        private void updateTableCategories() {

            Log.i(TAG, "updating table categories...");
            counter++;

            Cursor cursor = database.getCursor("SELECT * FROM old_categories");

            // comprobar si existe la columna del icono
            boolean exist = database.isColumnExists("old_categories", "icono");

            if (cursor.moveToFirst()) {
                do {
                    String account = database.getString(cursor, "cuenta");
                    String category = database.getString(cursor, "categoria");
                    String sign = database.getString(cursor, "signo");
                    String icon = "category_empty";

                    if (exist)
                        icon = database.getString(cursor, "icono");

                    // (int id, String account, String category, String icon, String sign, boolean write)
                    database.writeCategory(NEW_RECORD, account, category, icon, sign, false);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        /**
         * Copies movements with amounts kept as text and with empty expiry and uuid; a movement is
         * marked verified only when its category is the localized transfer label. Each row
         * publishes its 0-based cursor position, which onProgressUpdate scales against
         * countOldMovements.
         */
        private void updateTableMovements() {

            Log.i(TAG, "updating table movements...");
            counter++;

            Cursor cursor = database.getCursor("SELECT * FROM old_movements");

            if (cursor.moveToFirst()) {
                do {
                    String account = database.getString(cursor, "cuenta");
                    String category = database.getString(cursor, "categoria");
                    String balance = database.getString(cursor, "cantidad");
                    String sign = database.getString(cursor, "signo");
                    String comment = database.getString(cursor, "detalle");
                    String date = database.getString(cursor, "fecha");
                    String time = database.getString(cursor, "hora");

                    boolean write = true;
                    boolean verified = category.equals(func.getstr(R.string.transfer));

                    // (int id, String account, String category, String num_balance, String sign, String comment, String date, String time, String expires, String uuid, boolean write, boolean verified)
                    database.writeMovement(NEW_RECORD, account, category, balance, sign, comment, date, time, "", "", write, verified);

                    publishProgress(cursor.getPosition());

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        /**
         * Copies saved records field by field; only the argument order changes, with account
         * placed before title.
         */
        private void updateTableRecords() {

            Log.i(TAG, "updating table records...");
            counter++;

            Cursor cursor = database.getCursor("SELECT * FROM old_records");

            if (cursor.moveToFirst()) {
                do {
                    String title = database.getString(cursor, "titulo");
                    String account = database.getString(cursor, "cuenta");
                    String category = database.getString(cursor, "categoria");
                    String balance = database.getString(cursor, "cantidad");
                    String sign = database.getString(cursor, "signo");
                    String comment = database.getString(cursor, "detalle");
                    String date = database.getString(cursor, "fecha");

                    // (int id, String account, String title, String category, String num_balance, String sign, String comment, String date)
                    database.writeRecord(NEW_RECORD, account, title, category, balance, sign, comment, date);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        /**
         * The steps run in a fixed order inside one try. A RuntimeException stops the remaining
         * steps and is reported to Crashlytics and the log. It always returns true, so the week
         * update follows whether or not the copy succeeded.
         */
        @Override
        protected Boolean doInBackground(Void... args) {

            if (countOldMovements > 0 && countTableMovements == 0) {
                Log.i(TAG, "UPDATING...");

                try {

                    updateTableAccounts();

                    updateTableAutomatics();

                    updateTableBudgets();

                    updateTableCardviews();

                    updateTableCategories();

                    updateTableMovements();

                    updateTableRecords();

                } catch (RuntimeException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e(TAG, "" + ex.getMessage());
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Runs on the UI thread after doInBackground; the elapsed milliseconds are divided by
            // 1000 for the log, e.g. 2500 ms gives 2.5 seconds.
            end = System.currentTimeMillis();
            double time = (end - start);
            Log.i(TAG, "Tables update completed... (" + (time / 1000) + " seconds)");
            Log.i(TAG, "Tables changed: " + counter);

            // actualizar el campo [week] de la tabla [table_movements]
            new UpdateWeekNumber().execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            start = System.currentTimeMillis();
            Log.i(TAG, "Start updating tables...");

            // The bar maximum is the old movement count, matching the cursor positions published
            // by updateTableMovements.
            progressBar.setMax(countOldMovements);
            textProgress.setText("0%");
        }

        @Override
        protected void onProgressUpdate(Integer... value) {
            super.onProgressUpdate(value);
            // The multiply and divide happen in integers before widening, so with 3 rows, position
            // 1 gives 100 / 3 = 33, shown as "33 %".
            double progress = (value[0] * 100) / countOldMovements;
            String percentage = func.roundDouble(progress) + " %";
            textProgress.setText(percentage);
            progressBar.setProgress(value[0]);
        }

    }

    /**
     * Writes the week number for each distinct movement date in table_movements, then stores
     * "true" under KEY so later launches skip this work.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateWeekNumber extends AsyncTask<Void, Integer, Boolean> {

        private final SQLiteDatabase db;
        private Cursor cursor;

        private int countMovements;

        /**
         * The writable handle is opened when the task is built, on the UI thread, and the
         * background loop uses it for its updates.
         */
        UpdateWeekNumber() {
            db = database.getWritableDatabase();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The cursor used here is opened in onPreExecute, which always runs before this
            // method, and it is closed after both branches.
            if (!isUpdatedWeekNumber()) {
                Log.i(TAG, "Updating...");

                try {

                    if (cursor.moveToFirst()) {
                        do {
                            String date = cursor.getString(0);
                            // One UPDATE per distinct date sets the same week on all movements of
                            // that day, with the week as text from the date.
                            db.execSQL("UPDATE table_movements SET week = ? WHERE date = ?",
                                    new Object[]{"" + func.getWeekInteger(date), date});

                            publishProgress(cursor.getPosition());

                        } while (cursor.moveToNext());
                    }

                    // indicar como actualizada
                    database.update("table_preferences", "value", "true", "key='" + KEY + "'");

                } catch (RuntimeException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.i(TAG, "" + ex.getMessage());
                }

            } else {
                Log.i(TAG, "Week number is updated, no changes were necessary...");
            }
            cursor.close();

            return true;
        }

        /**
         * When the caller asks for it, the main activity is opened with a fade; either way this
         * activity is closed.
         */
        @Override
        protected void onPostExecute(Boolean done) {
            end = System.currentTimeMillis();
            double time = (end - start);
            Log.i(TAG, "Week number update completed... (" + (time / 1000) + " seconds)");

            if (getIntent().getBooleanExtra("start_activity_main", false))
                startActivityMain();

            finish();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // reset flag
            if (getIntent().getBooleanExtra("force_week_update", false))
                database.update("table_preferences", "value", "0", "key='" + KEY + "'");

            Log.i(TAG, "Start week number update...");
            // Dates come ordered by date_idx, so progress follows the date order, and the distinct
            // count gives the progress-bar maximum.
            cursor = database.getCursor("SELECT DISTINCT date FROM table_movements ORDER BY date_idx");
            countMovements = cursor.getCount();

            start = System.currentTimeMillis();
            progressBar.setMax(countMovements);
            textProgress.setText("0%");
        }

        @Override
        protected void onProgressUpdate(Integer... value) {
            super.onProgressUpdate(value);
            // Same integer percentage as in the migration task, but scaled by the count of
            // distinct dates instead.
            double progress = (value[0] * 100) / countMovements;
            String percentage = func.roundDouble(progress) + " %";
            textProgress.setText(percentage);
            progressBar.setProgress(value[0]);
        }

    }

}
