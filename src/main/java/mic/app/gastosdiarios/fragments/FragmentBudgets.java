/*
 * Shows the spending budgets for a selected month and year, keeps each budget's spent total
 * current, and lets the user add, edit, delete and inspect budgets through dialogs. onCreateView
 * builds the helpers, restores the month and year from preferences, runs a one-time period
 * migration and binds a cursor over table_budgets to the list. onResume, month changes, saves,
 * deletes and edits made in the details dialog start asyncUpdate, which sums expenses per budget
 * in the background and then re-queries the list cursor and redraws the totals. Sums flow from
 * readingDatabase through getSum and getWhere, which turns a budget's period and the selected
 * month and year into a SQL condition, into getSumMultiCurrency, which queries each account and
 * converts by its rate. The fields month, year, pointer, period, accountBudget and cursor are
 * shared by the list, the menus and the edit dialog; showMenuActions sets pointer to the tapped
 * row's id, which saveBudget and delete later use.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterBudgets;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Uses setRetainInstance(true), so its fields outlive configuration changes while onCreateView
 * runs again and rebuilds the views, helpers and list cursor.
 */
public class FragmentBudgets extends Fragment {

    /**
     * Log tag for the per-budget sums and for each built where clause.
     */
    private static final String TAG = "FRAGMENT_BUDGETS";

    // Builder
    private Context context;
    /**
     * Helpers created in onCreateView from the attached context; the methods below use them
     * without null checks.
     */
    private Currency currency;
    private Database database;
    private CustomDialog customDialog;
    private Function func;
    private SharedPreferences preferences;

    // Values
    private volatile boolean isWorking = false;
    /**
     * Set when a row in the details dialog is tapped, so its Close button triggers a refresh only
     * if a record may have changed.
     */
    private boolean isEdited;
    /**
     * Running sums over all budgets: spent amount, converted to the app currency, and budget
     * limit. asyncUpdate zeroes and refills them; updateTotal shows them.
     */
    private double totalAmount;
    private double totalBudget;
    /**
     * Duration in milliseconds of the shake played on the category row when saving without a
     * category.
     */
    private final static int SHAKE_ANIMATION_DELAY = 1500;
    /**
     * Account shown in the edit dialog and used to filter the category list; starts as the first
     * selected account and changes when a budget is edited or an account is picked.
     */
    private String accountBudget;
    private String nameMonth;
    /**
     * Selected month as 1..12; with year it is restored from preferences, changed by go and
     * onMonthSelected, and read by getWhere for every sum.
     */
    private int month;
    private int year;
    /**
     * _id of the budget row last tapped in the list, or 0 while a new budget is being edited;
     * saveBudget writes to it and delete removes it.
     */
    private int pointer;
    /**
     * Period code (one of BUDGET_BY_*) of the budget in the edit dialog; also used as the index
     * into listPeriods.
     */
    private int period;
    /**
     * Period codes as read from the period column of table_budgets and handled by getWhere.
     */
    private final static int BUDGET_BY_DAY = 0;
    private final static int BUDGET_BY_WEEK = 1;
    private final static int BUDGET_BY_BIWEEK = 2;
    private final static int BUDGET_BY_MONTH = 3;
    private final static int BUDGET_BY_YEAR = 4;
    /**
     * Text size option passed to AdapterList in the details dialog.
     */
    private final static int TEXT_SMALL = 0;
    /**
     * Positions of the entries in the budget row menu, matched in onMenuActionSelected.
     */
    private final static int BUDGET_EDIT = 0;
    private final static int BUDGET_DELETE = 1;
    private final static int BUDGET_DETAILS = 2;
    /**
     * Direction codes for go.
     */
    private final static int BUDGET_GO_LEFT = 0;
    private final static int BUDGET_GO_RIGHT = 1;

    // Layout
    private EditText editBudget;
    private ImageView imageAccount;
    private ImageView imageCategory;
    private ListView listBudgets;
    private LinearLayout layoutProgress;
    private RelativeLayout layoutCategory;
    private ProgressBar progressBudget;
    private TextView textBudget;
    private TextView textMonth;
    private TextView textTotal;
    private TextView spinnerAccount;
    private TextView spinnerCategory;
    private TextView spinnerPeriod;

    // Adapter
    private AdapterBudgets adapter;
    /**
     * Cursor over all budgets ordered by category that feeds the list adapter; replaced on each
     * refresh and closed in onDestroy. editBudget(false) and dialogDetail read budget fields from
     * whatever row it is positioned on.
     */
    private Cursor cursor;

    // Theme
    private Theme theme;

    // Data
    private List<String> listPeriods;



    public FragmentBudgets() {
        // Required empty public constructor
    }

    // Get context
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the helpers built in onCreateView and for the dialogs and adapters created
        // later.
        this.context = context;
    }

    // Create view
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_budgets, container, false);

        currency = new Currency(context);
        database = new Database(context);
        customDialog = new CustomDialog(context);
        func = new Function(context);
        preferences = func.getSharedPreferences();

        // Selected account
        accountBudget = database.getFirstSelectedAccount();

        // Budget - number and name of month
        month = preferences.getInt("budget_number_month", func.getMonthInteger(func.getDate()));
        // Both default to the month and year of func.getDate() when nothing is stored yet;
        // saveChanges writes them back.
        year = preferences.getInt("budget_number_year", func.getYearInteger(func.getDate()));
        theme = new Theme(context, view);
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        // View progress
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);

        // Set header components
        ImageButton buttonLeft = theme.setImageButtonCell(R.id.buttonLeft);
        ImageButton buttonRight = theme.setImageButtonCell(R.id.buttonRight);
        textMonth = theme.setCellSunday(R.id.textMonth);
        // updateNameMonth writes into textMonth, so it must run after textMonth is assigned.
        updateNameMonth();

        // Update periods
        updatePeriods();

        // List periods
        listPeriods = func.getListFromResource(R.array.reports_03);
        listPeriods.remove(1);
        
        // Listview cursor; a view made again closes the cursor of the adapter it replaces
        if (cursor != null) cursor.close();
        cursor = getBudgetsCursor();

        // Configure adapter an listview
        adapter = new AdapterBudgets(context, cursor, database, func);
        listBudgets = theme.setListView(R.id.listBudgets, 5);
        listBudgets.setAdapter(adapter);

        // Floating action button new budget
        ActivityMain.actionButtonAdd.setOnClickListener(v -> onAddButtonClick(v));

        // On listview item click
        listBudgets.setOnItemClickListener((adapterView, itemView, pos, id) -> onBudgetItemClick(adapterView, itemView, pos, id));

        // Header button action
        buttonLeft.setOnClickListener(v -> onPreviousMonthClick(v));
        buttonRight.setOnClickListener(v -> onNextMonthClick(v));
        textMonth.setOnClickListener(v -> onMonthTextClick(v));

        // Budget status
        theme.setTextView(R.id.text01);
        theme.setTextView(R.id.text02);

        // Kept as fields because updateTotal rewrites them after each refresh.
        textTotal = theme.setTextView(R.id.textTotal);
        textBudget = theme.setTextView(R.id.textBudget);
        progressBudget = view.findViewById(R.id.progressBudget);

        // View
        return view;
    }

    // On budget item click
    private void onBudgetItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Row menus, like adding a budget, open only when func.isPRO() is true; otherwise the
        // license dialog is shown.
        if (func.isPRO()) {
            showMenuActions(view, id);
        } else {
            customDialog.dialogLicenseRequired();
        }
    }

    // Add new budget
    private void onAddButtonClick(View view) {
        if (func.isPRO()) {
            editBudget(true);
        } else {
            customDialog.dialogLicenseRequired();
        }
    }

    // Previous month
    private void onPreviousMonthClick(View view) {
        go(BUDGET_GO_LEFT);
    }

    // Next month
    private void onNextMonthClick(View view) {
        go(BUDGET_GO_RIGHT);
    }

    // On month text tap
    private void onMonthTextClick(View view) {
        getListMonths();
    }

    // Close the budgets cursor
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This closes only the list cursor; the detail dialog's cursor is closed by its own Close
        // button, or when the dialog is cancelled.
        if (cursor != null)
            cursor.close();
    }

    // Resume data
    @Override
    public void onResume() {
        // Sums are recomputed each time the fragment resumes, not only when the view is created.
        super.onResume();

        // Google analytics
        new SetAnalytics(context);

        // Update listview
        new asyncUpdate().execute();
    }

    // Reading sum of budget and amount spent
    @SuppressLint("StaticFieldLeak")
    private class asyncUpdate extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs readingDatabase on a worker thread; besides filling the totals it writes each
         * budget's spent sum back through setTotalSpent.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // isWorking stops a second task from summing while another one is still running. The
            // skipped task still returns true and refreshes the list in onPostExecute. Totals are
            // reset here, off the UI thread, because readingDatabase only adds to them; the flag is
            // cleared as soon as the sums are done, so a task queued behind this one sums as well.
            if (!isWorking) {
                isWorking = true;
                totalAmount = 0;
                totalBudget = 0;
                readingDatabase();
                isWorking = false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task can finish after the fragment has left its activity, when the list and
            // progress views may be gone, so nothing is touched unless isFragmentSafe holds.
            if (isFragmentSafe() && !isCancelled()) {
                listBudgets.setVisibility(View.VISIBLE);
                layoutProgress.setVisibility(View.GONE);
                // Re-queries table_budgets after the sums were written, so the adapter reads the
                // updated rows.
                updateAdapter();
                updateTotal();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The totals of the last sums stay shown while loading.
            updateTotal();
            // The list stays hidden behind the progress layout until onPostExecute swaps them
            // back.
            listBudgets.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
        }
    }

    // Is fragment safe
    private boolean isFragmentSafe() {
        // True only while the fragment is added to a live activity, is neither being removed nor
        // detached, and still has its view; onPostExecute checks it before touching views.
        return !isRemoving() && getActivity() != null && !isDetached()
                && isAdded() && getView() != null;
    }

    // Cursor of budgets ordered by category
    private Cursor getBudgetsCursor() {
        // Returns a new cursor on each call; the caller owns it and must close it or hand it to
        // the adapter.
        String table = "table_budgets";
        String fields = "*";
        String order = "category";
        return database.getCursorOrder(table, fields, order);
    }

    // Update data in listview adapter
    private void updateAdapter() {
        // The field is pointed at the new cursor and the same cursor is handed to changeCursor,
        // which swaps it into the adapter.
        cursor = getBudgetsCursor();
        adapter.changeCursor(cursor);
    }

    // Update name of month
    private void updateNameMonth() {
        // A month outside 1..12 leaves nameMonth as it was. The resource array is zero-based, so
        // month 3 reads element 2, which is shown followed by ", " and the year.
        if (month >= 1 && month <= 12)
            nameMonth = func.getElementFromResource(this.month-1, R.array.months) + ", " + year;
        textMonth.setText(nameMonth);
    }

    // One-time migration: shift the stored period of each budget down by one
    private void updatePeriods() {
        // The mere presence of this preference row marks the migration as done; its value is never
        // checked.
        String query = "SELECT * FROM table_preferences WHERE key = 'budget_reduce_period'";
        Cursor cursor = database.getCursor(query);
        // Only when the marker row is absent are the stored budgets rewritten.
        if (!cursor.moveToFirst()) {
            Cursor cBudget = database.getCursorOrder("table_budgets", "*", "_id");
            if (cBudget.moveToFirst()) {
                do {
                    int id = database.getInteger(cBudget, "_id");
                    String account = database.getString(cBudget, "account");
                    String category = database.getString(cBudget, "category");
                    int period = database.getInteger(cBudget, "period");
                    double oldBudget = database.getDouble(cBudget, "amount");
                    double newBudget = database.getDouble(cBudget, "budget");
                    // Period 0 is left as it is; a stored 4 becomes 3 and a stored 1 becomes 0.
                    if (period >= 1)
                        database.writeBudget(id, account, category, period-1, oldBudget, newBudget, "", "", true);
                } while (cBudget.moveToNext());
            }
            cBudget.close();
            // Writing the marker makes every later call skip the loop.
            database.writePreference(0, "budget_reduce_period", "true");
        }
        // The marker cursor is closed whether or not the migration ran.
        cursor.close();
    }

    // Get months of the year
    private void getListMonths() {
        // The current header text and the plain month names go to createListToChoose; the tapped
        // position is handled in onMonthSelected.
        String month = textMonth.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = getMonths();
        func.createListToChoose(dialog, month, list).setOnItemClickListener((adapterView, view, pos, id) -> onMonthSelected(list, dialog, adapterView, view, pos, id));
    }

    // List of month names
    private List<String> getMonths() {
        // Read from the same R.array.months as updateNameMonth, so position pos corresponds to
        // month pos+1.
        String[] months = getResources().getStringArray(R.array.months);
        List<String> list = new ArrayList<>();
        Collections.addAll(list, months);
        return list;
    }

    // Compute the amount spent for each budget and the overall totals
    private void readingDatabase() {
        // Called only from asyncUpdate.doInBackground, off the UI thread; each budget's sum is
        // added to totals the caller has already zeroed.
        Cursor cBudget = database.getCursorOrder("table_budgets", "*", "_id");
        if (cBudget.moveToFirst()) {
            do {
                int id = database.getInteger(cBudget, "_id");
                String account = database.getString(cBudget, "account");
                String category = database.getString(cBudget, "category");
                int period = database.getInteger(cBudget, "period");
                double budget = database.getDouble(cBudget, "budget");
                // The sum combines this row's account, category and period with the selected month
                // and year.
                double total = getSum(account, category, period);
                Log.i(TAG, "account: " + account
                        + ", category: " + category
                        + ", period: " + period
                        + ", total: " + total);
                // Writes the computed sum back to this budget's row, found by its _id.
                database.setTotalSpent(id, total);
                totalAmount += total;
                totalBudget += budget;
            } while (cBudget.moveToNext());
        }
        cBudget.close();
    }

    // Sum of expenses for the given account, category and period
    private double getSum(String account, String category, int period) {
        String where = getWhere(account, category, period);
        // Only entries with sign "-" are summed, so a budget measures expenses.
        String sign = "-";
        return getSumMultiCurrency(sign, where);
    }

    // Sum over all accounts, converting by the account rate when its currency differs from the app currency
    public double getSumMultiCurrency(String sign, String where) {
        // The result is in the app currency: each account's sum is multiplied by that account's
        // rate when its ISO code is non-empty, differs from the app's and the rate is positive;
        // otherwise it is added unchanged. For example, 100 spent in an account with rate 0.5 adds
        // 50.
        double result = 0;
        String currencyApp = database.getISOCode();
        String table = "table_accounts";
        String field = "account";
        Cursor cursor = database.getCursorOrder(table, "*", field);
        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "account");
                String currencyAcc = database.getString(cursor, "iso_code");
                double rate = database.getDouble(cursor, "rate");
                double total;
                // An empty where sums every entry of the account with the given sign.
                if (where.isEmpty()) {
                    total = database.getSum(sign, "account ='" + escapeSql(account) + "'");
                } else {
                    // When where already names an account, this query also requires the loop's
                    // account, so only rows matching both conditions count.
                    total = database.getSum(sign, "account ='" + escapeSql(account) + "' AND " + where);
                }
                if (!currencyApp.equals(currencyAcc)
                        && !currencyAcc.isEmpty()
                        && rate > 0) {
                    total *= rate;
                }
                result += total;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    // Escapes single quotes for use inside a quoted SQL literal
    private String escapeSql(String value) {
        // Doubles each single quote, so "Car's fund" becomes "Car''s fund" inside a quoted
        // literal; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    // Get the query to query Database for amounts
    private String getWhere(String account, String category, int period) {
        // Builds one budget's condition: a time filter chosen by period and the selected month and
        // year, then account and category filters unless they are the "All" entries, then the
        // transfer exclusions. A monthly budget in month 3 on account "Cash" with category All
        // starts year='<year>' AND month='3' AND account='Cash'.
        String where = "";
        String year = "";
        int biweek;
        int week;
        Calendar calendar = Calendar.getInstance();
        // Today's day of the month is combined with the selected month and year, so the daily,
        // weekly and biweekly filters look at that day inside the selected month.
        int day = calendar.get(Calendar.DATE);
        // Day and month go through func.doubleDigit and are joined with the year as
        // day/month/year, the text compared with the date column.
        String date = func.doubleDigit(day) + "/" + func.doubleDigit(month) + "/" + this.year;
        switch (period) {
            // Daily budget
            case BUDGET_BY_DAY:
                where = "date='" + date + "'";
                break;

            // Weekly budget
            case BUDGET_BY_WEEK:
                year = String.valueOf(this.year);
                // Week number of the built date, matched together with the year column.
                week = func.getWeekInteger(date);
                where = "year='" + year + "' AND week='" + week + "'";
                break;

            // Biweekly budget
            case BUDGET_BY_BIWEEK:
                year = String.valueOf(this.year);
                // Fortnight number of the built date, compared with the fortnight column.
                biweek = func.getBiweekInteger(date);
                where = "year='" + year + "' AND fortnight='" + biweek + "'";
                break;

            // Monthly budget
            case BUDGET_BY_MONTH:
                // The month column is compared with the plain integer, for example month='3'.
                year = String.valueOf(this.year);
                where = "year='" + year + "' AND month='" + this.month + "'";
                break;

            case BUDGET_BY_YEAR:
                year = String.valueOf(this.year);
                where = "year='" + year + "'";
                break;
        }
        // Adds the filters by account and category if they are not "All"
        if (!account.equals(func.getstr(R.string.account_all)))
            where += " AND " + "account='" + escapeSql(account) + "'";
        // A specific category narrows the sum to that category; "All" adds no category filter.
        if (!category.equals(func.getstr(R.string.category_all))) {
            if (where.isEmpty()) {
                where += " AND " + "category='" + escapeSql(category) + "'";
            } else
                where += " AND " + "category='" + escapeSql(category) + "'";
        }
        // Get exceptions query transfers from transfer preferences
        where += " " + func.getSqlTransfer("transfers_budgets");
        // Saving in SharedPreferences
        preferences.edit().putString("sum_where", where).apply();
        // The same condition is saved under sum_where and cursor_where, with date_idx under
        // cursor_order; every call overwrites them, so they hold the last budget processed.
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", "date_idx").apply();
        Log.i(TAG, "where: " + where);
        return where;
    }

    // Move to the previous or next month
    private void go(int where) {
        // Left steps back a month, wrapping month 1 to month 12 of the previous year; right steps
        // forward, wrapping month 12 to month 1 of the next year. The header, the sums and the
        // stored month and year all follow each step.
        if (where == BUDGET_GO_LEFT) {
            if (month > 1) {
                month--;
            } else {
                month = 12;
                year--;
            }
            updateNameMonth();
            new asyncUpdate().execute();
            saveChanges();
        }
        if (where == BUDGET_GO_RIGHT) {
            if (month < 12) {
                month++;
            } else {
                month = 1;
                year++;
            }
            updateNameMonth();
            new asyncUpdate().execute();
            saveChanges();
        }
    }

    // Save current month number and name
    private void saveChanges() {
        // Persists month and year so the next onCreateView restores the same period; the shown
        // month name is saved under budget_name_month.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("budget_number_month", month);
        editor.putInt("budget_number_year", year);
        editor.putString("budget_name_month", nameMonth);
        editor.apply();
    }


    // On month selected
    private void onMonthSelected(List<String> list, Dialog dialog, AdapterView<?> adapterView, View view, int pos, long id) {
        // Positions from getMonths are zero-based, so position 0 selects month 1; year is left
        // unchanged.
        month = pos + 1;
        nameMonth = list.get(pos);
        // The label is built from the tapped list entry instead of through updateNameMonth.
        String monthText = nameMonth + ", " + year;
        textMonth.setText(monthText);
        new asyncUpdate().execute();
        dialog.dismiss();
    }

    // Update total budget status
    private void updateTotal() {
        // Shows the running totals; setProgressBudget gets both values along with the total view
        // and the progress bar.
        textTotal.setText(currency.format(totalAmount));
        textBudget.setText(currency.format(totalBudget));
        theme.setProgressBudget(textTotal, progressBudget, totalAmount, totalBudget);
    }

    // Show edit new budget dialog
    private void editBudget(boolean isNewBudget) {

        // Edit budget dialog
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_budget, true);
        TextView titleView = customDialog.setTitleDialog(R.id.titleDialog);
        // Dialog views go into fields so the account, category and period pickers can update them;
        // each call replaces them with the views of the newest dialog.
        imageAccount = dialog.findViewById(R.id.imageAccount);
        imageCategory = dialog.findViewById(R.id.imageCategory);
        editBudget = customDialog.setEditDialog(R.id.editAmount);
        spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        spinnerCategory = customDialog.setSpinnerDialog(R.id.spinnerCategory);
        spinnerPeriod = customDialog.setSpinnerDialog(R.id.spinnerPeriod);
        layoutCategory = dialog.findViewById(R.id.layoutCategory);
        LinearLayout layoutDate = dialog.findViewById(R.id.layoutDate);
        layoutDate.setVisibility(View.GONE);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        editBudget.addTextChangedListener(func.getWatcher(editBudget, buttonSave));

        // New budget
        if (isNewBudget) {
            // pointer is reset to 0 so saveBudget passes id 0 rather than the _id of the last
            // tapped row.
            pointer = 0;
            // A new budget starts as monthly, for the current accountBudget, with an empty amount
            // and the category placeholder text that saveBudget rejects.
            period = BUDGET_BY_MONTH;
            String newBudget = "";
            String newAccount = accountBudget;

            int iconAccount = database.getAccountIcon(newAccount);
            int iconCategory = R.drawable.cat_symbol_10;

            // Update interface
            titleView.setText(R.string.budget_new);
            editBudget.setText(newBudget);
            spinnerAccount.setText(newAccount);
            spinnerCategory.setText(R.string.spinner_category);
            spinnerPeriod.setText(listPeriods.get(period));
            imageAccount.setImageResource(iconAccount);
            imageCategory.setImageResource(iconCategory);
            buttonSave.setEnabled(false);

        // Edit budget
        } else {
            // Values come from the field cursor at its current row, not from pointer.
            String pAccount = database.getString(cursor, "account");
            String pCategory = database.getString(cursor, "category");
            int pPeriod = database.getInteger(cursor, "period");
            String newBudget = database.getString(cursor, "budget");

            // accountBudget switches to the edited budget's account, so the category list and
            // icons use it.
            accountBudget = pAccount;
            period = pPeriod;

            int iconCategory = database.getCategoryIcon(pCategory, "-", accountBudget, false);
            int iconAccount = database.getAccountIcon(accountBudget);

            // The "All" category and the "All" account get the fixed cat_all and acc_cards
            // drawables instead of the looked-up icons.
            if (pCategory.equals(func.getstr(R.string.category_all)))
                iconCategory = R.drawable.cat_all;

            if (pAccount.equals(func.getstr(R.string.account_all)))
                iconAccount = R.drawable.acc_cards;

            // Update interface
            titleView.setText(R.string.budget_edit);
            editBudget.setText(newBudget);
            spinnerAccount.setText(pAccount);
            spinnerCategory.setText(pCategory);
            spinnerPeriod.setText(listPeriods.get(period));
            imageAccount.setImageResource(iconAccount);
            imageCategory.setImageResource(iconCategory);
        }

        // Open dialog select account
        spinnerAccount.setOnClickListener(view -> onAccountSpinnerClick(view));

        // Open dialog select category
        spinnerCategory.setOnClickListener(view -> onCategorySpinnerClick(view));

        // Open dialog to select period
        spinnerPeriod.setOnClickListener(view -> onPeriodSpinnerClick(view));

        // Save budget
        buttonSave.setOnClickListener(view -> onSaveClick(dialog, view));

        // Cancel dialog
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    // Save budget
    private void saveBudget(Dialog dialog) {
        // An amount that is empty or parses to 0 fails. Both checks run before deciding, so a bad
        // amount and a missing category are reported together.
        String budget = editBudget.getText().toString();
        String account = spinnerAccount.getText().toString();
        String category = spinnerCategory.getText().toString();
        double newBudget = func.strToDouble(editBudget.getText().toString());
        boolean saveBudget = true;

        // Check blank fields
        if (budget.equals("") || func.strToDouble(budget) == 0) {
            saveBudget = false;
            customDialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
        }
        // Category text still equal to the placeholder means no category was chosen.
        if (category.equals(func.getstr(R.string.spinner_category))) {
            saveBudget = false;
            startAnimationCategory();
        }
        if (saveBudget) {
            int id = pointer;
            // Writes with id pointer, the current period and the parsed limit, then recomputes the
            // sums before the dialog closes.
            database.writeBudget(id, account, category, period, 0, newBudget, "", "", false);
            func.toast(R.string.message_toast_01);
            new asyncUpdate().execute();
            dialog.dismiss();
        }
    }

    // Start animation to select category
    private void startAnimationCategory() {
        // Shakes the category row for SHAKE_ANIMATION_DELAY milliseconds and shows a hint toast.
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutCategory);
        func.toast(R.string.message_attention_33);
    }

    // On listview selection item
    private void showMenuActions(View view, long id) {
        // Row ids are long; the int cast lets pointer serve as the budget _id in saveBudget and
        // delete.
        pointer = (int)id;
        Dialog dialogMenu = customDialog.buildPopupDialog(R.layout.dialog_listview);
        List<ModelImageText> actions = func.getListActions(false);
        // Details is appended after the common actions; onMenuActionSelected treats positions 0, 1
        // and 2 as edit, delete and details.
        actions.add(new ModelImageText(R.drawable.option_details, R.string.budget_detail));
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, func.isTablet(), actions, true));
        listView.setOnItemClickListener((parent, v, position, itemId) -> onMenuActionSelected(view, dialogMenu, parent, v, position, itemId));
        customDialog.setPositionChange(dialogMenu, view);
    }

    // Dialog budget detail
    private void dialogDetail() {
        // The budget's fields are read from the list cursor before a local cursor of the same name
        // is declared; from that line on, cursor means the movements cursor, which the Close
        // button or cancelling closes.
        isEdited = false;
        Currency mCurrency = new Currency(context);
        String table = "table_movements";
        String fields = "*";
        // The header total shows the amount column of the budget row.
        double budget = database.getDouble(cursor, "amount");
        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        int period = database.getInteger(cursor, "period");
        // Reuses the budget's sum condition, restricted to expense rows and ordered by date_idx.
        String where = getWhere(account, category, period) + " AND sign='-'";
        Cursor cursor = database.getCursorWhere(table, fields, where, "date_idx");
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listView = customDialog.setListViewDialog(R.id.listDetail, 5);
        TextView textView = customDialog.setTotalText(R.id.textTotal);
        textView.setText(mCurrency.format(budget));
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        TextView textCurrency = customDialog.setTextDialog(R.id.textCurrencyUsed);
        // When isCurrencyHidden is true, the ISO code in use is shown under the list.
        if (mCurrency.isCurrencyHidden()) {
            String text = func.getstr(R.string.currency_used) + " " + mCurrency.getIsoCode();
            textCurrency.setText(text);
            textCurrency.setVisibility(View.VISIBLE);
        } else {
            textCurrency.setVisibility(View.GONE);
        }
        AdapterList adapterList = new AdapterList(context, cursor, database, func, mCurrency, TEXT_SMALL, true);
        listView.setAdapter(adapterList);

        // Tapping a movement marks the dialog as edited and opens the record menu, which also
        // receives the total view.
        listView.setOnItemClickListener((adapterView, view, pos, id) -> onDetailItemClick(adapterList, textView, adapterView, view, pos, id));
        buttonExport.setOnClickListener(view -> onExportClick(cursor, view));
        buttonClose.setOnClickListener(view -> onDetailCloseClick(cursor, dialog, view));
        dialog.setOnCancelListener(d -> cursor.close());
        // An empty result shows a notice and disables export; the dialog stays open.
        if (cursor.getCount() == 0) {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
            buttonExport.setEnabled(false);
        }
    }

    // Show list of current accounts
    private void showListAccounts() {
        // Picking an account is also limited to func.isPRO(). An "All" entry with the acc_cards
        // icon is appended and marked selected when the spinner already shows "All".
        if (func.isPRO()) {
            String account = spinnerAccount.getText().toString();
            List<ModelAccounts> listAccounts = database.getListRowAccounts(account);
            String accountAll = func.getstr(R.string.account_all);
            boolean isSelected = account.equals(accountAll);
            listAccounts.add(new ModelAccounts(accountAll, R.drawable.acc_cards, isSelected));
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterAccountsSelection adapterAccounts = new AdapterAccountsSelection(context, func.isTablet(), listAccounts);
            listView.setAdapter(adapterAccounts);
            listView.setOnItemClickListener((adapterView, view, pos, id) -> onAccountSelected(listAccounts, dialog, adapterView, view, pos, id));
        } else {
            customDialog.dialogLicenseRequired();
        }
    }

    // Show the list of current categories
    private void showListCategories() {
        String category = spinnerCategory.getText().toString();
        // Categories are listed for sign "-" and the current accountBudget, so they depend on the
        // account chosen before.
        List<ModelCategories> listCategories = database.getListRowCategories(category, "-", accountBudget, false);
        boolean isSelected = category.equals(func.getstr(R.string.category_all)) || category.equals(func.getstr(R.string.category_all));
        String all = func.getstr(R.string.category_all);
        // "All" is appended as the last choice and marked selected when the spinner already shows
        // it.
        listCategories.add(new ModelCategories(all, "-", accountBudget, R.drawable.cat_all, isSelected));
        if (!listCategories.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterCategoriesSelection adapterCategories = new AdapterCategoriesSelection(context, func.isTablet(), listCategories);
            listView.setAdapter(adapterCategories);
            listView.setOnItemClickListener((adapterView, view, pos, id) -> onCategorySelected(listCategories, dialog, adapterView, view, pos, id));
        } else {
            customDialog.dialogCreateCategories(accountBudget);
        }
    }

    // Show list of periods
    private void showListPeriods() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // The current period's label is passed with the list; the tapped position becomes the new
        // period code.
        String item = listPeriods.get(period);
        func.createListToChoose(dialog, item, listPeriods).setOnItemClickListener((adapterView, view, pos, id) -> onPeriodSelected(dialog, adapterView, view, pos, id));
    }

    // Select account from dialog to choose account
    private void onAccountSelected(List<ModelAccounts> listAccounts, Dialog dialog, AdapterView<?> adapterView, View view, int pos, long id) {
        // Picking an account resets the category to the placeholder, because categories are listed
        // per account and the old choice may not belong to the new one.
        ModelAccounts info = listAccounts.get(pos);
        String account = info.getAccount();
        accountBudget = account;
        spinnerAccount.setText(account);
        imageAccount.setImageResource(info.getResource());
        spinnerCategory.setText(R.string.spinner_category);
        imageCategory.setImageResource(R.drawable.cat_symbol_10);
        dialog.dismiss();
    }

    // Select category from dialog to choose category
    private void onCategorySelected(List<ModelCategories> listCategories, Dialog dialog, AdapterView<?> adapterView, View view, int pos, long id) {
        ModelCategories info = listCategories.get(pos);
        spinnerCategory.setText(info.getCategory());
        imageCategory.setImageResource(info.getResource());
        dialog.dismiss();
    }

    // Select period from dialog to choose period
    private void onPeriodSelected(Dialog dialog, AdapterView<?> adapterView, View view, int pos, long id) {
        // The list position is used directly as the period code.
        period = pos;
        spinnerPeriod.setText(listPeriods.get(period));
        dialog.dismiss();
    }

    // Handle the action chosen in the budget menu
    private void onMenuActionSelected(View view, Dialog dialog, AdapterView<?> adapterView, View itemView, int pos, long id) {
        // Edit and details read the list cursor, delete uses pointer; the menu is dismissed after
        // whichever action runs.
        switch (pos) {
            case BUDGET_EDIT:
                editBudget(false);
                break;

            case BUDGET_DELETE:
                deleteBudget(view);
                break;

            case BUDGET_DETAILS:
                dialogDetail();
                break;
        }
        dialog.dismiss();
    }

    // Delete budget
    private void deleteBudget(View view) {
        // The budget is removed only after the yes button is pressed.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textView = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textView.setText(R.string.message_question_01);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        buttonOk.setOnClickListener(v -> onDeleteConfirmed(view, dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // Delete budget
    private void delete(View view, Dialog dialog) {
        // Removes the row whose _id equals pointer.
        database.delete("table_budgets", "_id='" + pointer + "'");
        func.toast(R.string.message_toast_02);
        dialog.dismiss();
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.delete);
        // view is the tapped list row passed down from showMenuActions, so the removal animation
        // plays on it.
        view.startAnimation(animation);
        // The refresh waits func.getAnimationDelay(), so the list is re-queried after the
        // animation instead of during it.
        new Handler().postDelayed(this::runAsyncUpdate, func.getAnimationDelay());
    }

    // Refresh the list once the delete animation has run
    private void runAsyncUpdate() {
        new asyncUpdate().execute();
    }

    // Option delete
    private void onDeleteConfirmed(View view, Dialog dialog, View button) {
        delete(view, dialog);
    }

    // On select item of budget details
    private void onDetailItemClick(AdapterList adapterList, TextView textView, AdapterView<?> adapterView, View view, int pos, long id) {
        // Any tap counts as a possible edit, even if the record menu is closed without a change.
        isEdited = true;
        MenuRecords menuRecords = new MenuRecords(context, adapterList);
        String signSave = "-";
        // The record menu acts on this movement id with the expense sign.
        menuRecords.setValues(id, signSave);
        menuRecords.setTotal(textView);
        menuRecords.show(view);
    }

    // Export list of budget details to an Excel file
    private void onExportClick(Cursor cursor, View view) {
        // Exports the rows of the details cursor; the cursor stays open for the dialog.
        new FileShare(context).setFileExcelFromMovementList(cursor);
    }

    // Close details dialog and update main budget
    private void onDetailCloseClick(Cursor cursor, Dialog dialog, View view) {
        // The movements cursor is closed before the dialog goes away; the sums are recomputed only
        // after a record was tapped.
        cursor.close();
        dialog.dismiss();
        if (isEdited)
            new asyncUpdate().execute();
    }

    // Save new budget
    private void onSaveClick(Dialog dialog, View view) {
        saveBudget(dialog);
    }

    // On click spinner to select account or category or period
    private void onAccountSpinnerClick(View view) {
        // Each spinner click opens its matching picker dialog.
        showListAccounts();
    }
    private void onCategorySpinnerClick(View view) {
        showListCategories();
    }
    private void onPeriodSpinnerClick(View view) {
        showListPeriods();
    }

}
