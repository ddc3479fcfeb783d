/*
 * Builds a per-category report of income or expense movements for a chosen day, date range, week,
 * fortnight, month or year, across the accounts currently selected. Each control change starts a
 * new asyncUpdate. Its UI-thread prepareViews shows progress, and createReport on the background
 * thread builds the SQL filters, reads movements, converts amounts, merges them by category, sorts
 * them and persists the choices to preferences. updateViews then draws the result. The fields hold
 * the current choices and the report list, shared by these steps, the detail dialog, and the graph
 * and export actions, which copy the sorted list into static and export lists.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.adapters.AdapterReportsByCategory;
import mic.app.gastosdiarios.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Report settings are read from preferences in onCreateView and written back by saveChanges after
 * every query, so the screen reopens on the last report shown.
 */
public class FragmentReportByCategory extends Fragment {

    private static final String TAG = "REPORT_BY_CATEGORY";
    /**
     * Log tag used only by the interstitial methods; TAG is used by updateNameMonth.
     */
    private static final String ADS = "ADVERTISING";

    /**
     * Each report refresh creates a new task; prepareViews runs on the UI thread before the query,
     * and updateViews runs after the query of the last refresh started.
     */
    @SuppressLint("StaticFieldLeak")
    private class asyncUpdate extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {
            // Refreshes run one after another. The flag is cleared as soon as the query is done, so
            // a refresh queued behind this one queries as well.
            if (!isWorking) {
                isWorking = true;
                createReport();
                isWorking = false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs for every finished task before the attachment and last-task checks, so a loaded
            // interstitial can appear even when this task does not redraw the views.
            showInterstitial();
            // The views are touched only while the fragment is attached and has a view, because
            // the query may finish after the user has left the screen. Only the last refresh
            // started draws: an earlier one would draw the list that the later one is filling.
            if (isFragmentSafe() && !isCancelled() && lastUpdate == this) {
                updateViews();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Assigned on the UI thread before the background work starts, so a task started later
            // overwrites it and the earlier task's onPostExecute skips drawing.
            lastUpdate = this;
            // Shows the progress layout and disables the controls before the query, so the user
            // cannot start new choices from half-updated views.
            prepareViews();
        }

    }

    /**
     * Stored in onAttach and used to build every helper in onCreateView; the views and dialogs
     * depend on it.
     */
    private Context context;
    private Currency currency;
    /**
     * The row source that getAmount, getString and isTransfer read from; createReport assigns it,
     * walks it row by row and closes it at the end.
     */
    private Cursor cursor;
    private CustomDialog customDialog;
    private Database database;
    private Function func;
    private InterstitialAd interstitialAd;
    private LinearLayout layoutEmpty, layoutProgress;
    private ListView listReport;
    private SharedPreferences preferences;
    private TextView spinnerType, spinnerLeft, spinnerRight, spinnerPeriod, textSelectedAccount, textTotal, textCurrencyUsed;
    private ImageButton buttonExport, buttonGraph;
    /**
     * isAllYears marks the "all" entry of the year picker; isEdited records that a movement was
     * changed from the detail dialog, so closing it refreshes the report.
     */
    private boolean isAllYears, isEdited;
    /**
     * Written and read by background tasks, so volatile makes each task see the latest value.
     */
    private volatile boolean isWorking = false;
    private asyncUpdate lastUpdate;
    /**
     * Sum of the converted amounts of every row in the last report, shown by updateViews as the
     * total.
     */
    private double totalAmount = 0;
    /**
     * One entry per category, filled on the background thread by updateList and read on the UI
     * thread by updateViews, the item click handler and updateListToExport.
     */
    private final List<ModelReportCategory> listModelReportCategory = new ArrayList<>();
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();
    /**
     * accountSelection holds one of the SELECTION_ constants; week, biweek and month are 1-based
     * numbers, set from picker positions plus one.
     */
    private int accountSelection, biweek, month, period = 0, type = 0, week, year;
    private List<String> listTypes = new ArrayList<>(), listPeriods = new ArrayList<>();
    /**
     * whereCursor and whereSum are rebuilt by each createReport and reused by dialogDetail for the
     * category detail query.
     */
    private String appIsoCode, dateReport, datePeriod1, datePeriod2, nameMonth, sheetName, titleGraph, whereCursor, whereSum;
    /**
     * Static so other classes can read the last graph data through the static getters;
     * updateListToExport refills all three in parallel, one entry per category.
     */
    private static final List<String> listCategories = new ArrayList<>();
    private static final List<String> listLabels = new ArrayList<>();
    private static final List<Double> listAmounts = new ArrayList<>();
  
    /**
     * These values are the positions in the reports_03 array; onPeriodPicked stores the picked
     * position, so the array order decides which report each entry runs.
     */
    private static final int REPORT_BY_DAY = 0;
    private static final int REPORT_BY_PERIOD = 1;
    private static final int REPORT_BY_WEEK = 2;
    private static final int REPORT_BY_BIWEEK = 3;
    private static final int REPORT_BY_MONTH = 4;
    private static final int REPORT_BY_YEAR = 5;

    /**
     * SELECTION_ONE_ACCOUNT skips currency conversion in getAmountExChange; the other two convert
     * accounts whose ISO code differs from the app's.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    public FragmentReportByCategory() {
    }

    private void onWeekPicked(TextView textView, List<String> listItems, Dialog dialog,
                              AdapterView<?> adapterView, View view, int position, long l) {
        // Picker positions are 0-based, so position 2 becomes week 3.
        week = position + 1;
        textView.setText(listItems.get(position));
        // The refresh is started before the dialog closes; prepareViews then rewrites the spinner
        // texts from the new field values.
        new asyncUpdate().execute();
        dialog.dismiss();
    }

    /**
     * Type 0 is the first entry of listTypes (income), so it maps to "+"; any other value,
     * including expense, maps to "-".
     */
    private String getSign() {
        if (type == 0) {
            return "+";
        } else {
            return "-";
        }
    }

    private void onYearPicked(List<String> listItems, TextView textView, Dialog dialog,
                              AdapterView<?> adapterView, View view, int position, long l) {
        String year = listItems.get(position);
        textView.setText(year);
        // Picking the "all" entry leaves the numeric year unchanged, so returning to a single-year
        // report keeps the last real year.
        isAllYears = year.equals(func.getstr(R.string.all));
        if (!isAllYears) {
            this.year = func.strToInt(year);
        }
        new asyncUpdate().execute();
        dialog.dismiss();
    }

    private void onAccountButtonClick(View view) {
        // The popup is anchored on the activity's toolbar, not on the button that was tapped.
        showPopupAccounts(ActivityMain.toolbar);
    }

    private void onEmptyLayoutClick(View view) {
        startAnimation();
    }

    private void onReportItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match because updateViews builds the adapter from this same sorted list.
        ModelReportCategory item = listModelReportCategory.get(position);
        dialogDetail(item.getCategory(), item.getAmount());
    }

    private void onTypeClick(View view) {
        getListTypes();
    }

    private void onPeriodClick(View view) {
        getListPeriods();
    }

    private void onGraphClick(View view) {
        // Refreshes the static lists and the export lists from the current report before the graph
        // screen opens.
        updateListToExport();
        // Title and report type are stored in preferences before the activity starts, so they are
        // there when it begins.
        preferences.edit().putString("report_title_graph", titleGraph).apply();
        preferences.edit().putString("report_type_graph", "reports_by_category").apply();
        Intent intent = new Intent(context, ActivityGraph.class);
        startActivity(intent);
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void onExportClick(View view) {
        updateListToExport();
        // The export lists are rebuilt first so the file reflects the report as currently sorted.
        new FileShare(context).setFileExcelFromReportByCategory(sheetName, listCSV, listExport);
    }

    private void onWeekYearClick(View view) {
        // false keeps the "all" entry out: a week report needs a real year.
        getListYears(spinnerRight, false);
    }

    private void onBiweekClick(View view) {
        getListBiweeks(spinnerLeft);
    }

    private void onBiweekYearClick(View view) {
        getListYears(spinnerRight, false);
    }

    private void onMonthClick(View view) {
        getListMonths(spinnerLeft);
    }

    private void onMonthYearClick(View view) {
        getListYears(spinnerRight, false);
    }

    private void onDetailItemClick(AdapterList adapterList, TextView textView, AdapterView<?> parent, View view, int position, long id) {
        // Marks the report as possibly changed, so onDetailCloseClick runs a refresh.
        isEdited = true;
        MenuRecords menuRecords = new MenuRecords(context, adapterList);
        menuRecords.setValues(id, "*");
        // Gives the menu the dialog's total text so it can update the shown total.
        menuRecords.setTotal(textView);
        menuRecords.show(view);
    }

    private void createReport() {
        String selectedSign = getSign();

        // Starts from the account filter; the trailing space lets each case append its " AND ..."
        // clauses directly.
        whereCursor = database.getSqlAccounts() + " ";

        // Each case sets the sheet and graph titles and two filters: whereCursor picks rows of the
        // chosen sign for the selected accounts, and whereSum picks the same period without sign
        // or account filter, since getSum receives the sign separately.
        switch (period) {
            case REPORT_BY_DAY:
                sheetName = func.getstr(R.string.report_title_per_day);
                titleGraph = sheetName + " - " + func.getDateToDisplay(dateReport);
                // The day report filters on both date and sign for rows, but its sum filter also
                // adds the year column, the year of that date.
                whereCursor += "AND date='" + dateReport + "' AND sign='" + selectedSign + "'";
                whereSum = "date='" + dateReport + "' AND year='" + func.getYearInteger(dateReport) + "'";
                break;
            case REPORT_BY_PERIOD:
                sheetName = func.getstr(R.string.report_title_by_period);
                titleGraph = sheetName + " - " + func.getDateToDisplay(datePeriod1) + " " + func.getstr(R.string.to) + " " + func.getDateToDisplay(datePeriod2);
                // The two bounds cover the whole of both end days, so a range from a day to itself
                // includes every movement of that day.
                String date_period1 = func.getDateIdx(datePeriod1, "00:00:00");
                String date_period2 = func.getDateIdx(datePeriod2, "23:59:59");
                whereCursor += "AND date_idx BETWEEN '" + date_period1 + "' AND '" + date_period2 + "' AND sign='" + selectedSign + "'";
                whereSum = "date_idx BETWEEN '" + date_period1 + "' AND '" + date_period2 + "'";
                break;
            case REPORT_BY_WEEK:
                sheetName = func.getstr(R.string.report_title_weekly);
                // For month 3 and expense, the month case below instead ends with "AND month='3'
                // AND year='...' AND sign='-'"; weeks and fortnights follow the same pattern with
                // their own column.
                titleGraph = sheetName + " - " + func.getWeekPeriod(week, year) + " " + year;
                whereCursor += "AND week='" + week + "' AND year='" + year + "' AND sign='" + selectedSign + "'";
                whereSum = "week='" + week + "' AND year='" + year + "'";
                break;
            case REPORT_BY_BIWEEK:
                sheetName = func.getstr(R.string.report_title_biweekly);
                // getBiweek turns the stored number into its display text, falling back to the
                // first entry for numbers out of range.
                titleGraph = sheetName + " - " + getBiweek(biweek) + " " + year;
                whereCursor += "AND fortnight='" + biweek + "' AND year='" + year + "' AND sign='" + selectedSign + "'";
                whereSum = "fortnight='" + biweek + "' AND year='" + year + "'";
                break;
            case REPORT_BY_MONTH:
                sheetName = func.getstr(R.string.report_title_monthly);
                titleGraph = sheetName + " - " + nameMonth + " " + year;
                whereCursor += "AND month='" + month + "' AND year='" + year + "' AND sign='" + selectedSign + "'";
                whereSum = "month='" + month + "' AND year='" + year + "'";
                break;
            case REPORT_BY_YEAR:
                sheetName = func.getstr(R.string.report_title_yearly);
                if (isAllYears) {
                    // With "all" picked, the year filter only excludes the '*' value, so every
                    // other year is included.
                    whereCursor += "AND year<>'*' AND sign='" + selectedSign + "'";
                    whereSum = "year<>'*'";
                    titleGraph = sheetName + " - " + func.getstr(R.string.year_all);
                } else {
                    whereCursor += "AND year='" + year + "' AND sign='" + selectedSign + "'";
                    whereSum = "year='" + year + "'";
                    titleGraph = sheetName + " - " + year;
                }
                break;
        }

        // Cleared before the query so repeated refreshes do not stack up categories or totals.
        listModelReportCategory.clear();
        totalAmount = 0;
        // getCursor also writes whereSum, the row filter and the empty order to preferences before
        // querying.
        cursor = getCursor(whereCursor, "");
        // The period sum is computed once and stored in every new category entry as its total.
        double sum = getSum(whereSum, selectedSign);

        // On an empty result the loop is skipped, the list stays empty and updateViews shows the
        // empty layout.
        if (cursor.moveToFirst()) {
            do {
                boolean isTransfer = isTransfer();
                String account = getString("account");
                String category = getString("category");
                // The converted amount feeds both the category entry and totalAmount.
                double amount = getAmountExChange(account);
                updateList(category, selectedSign, account, amount, sum, isTransfer);
            }
            while (cursor.moveToNext());
        }

        // Sorting happens after all rows are merged, because titles use the final counters.
        sortList();
        cursor.close();
        // Persists the choices that produced this report; runs on the background thread after the
        // cursor is closed.
        saveChanges();
    }

    private void onYearRangeClick(View view) {
        // true adds the "all" entry, used only by the yearly report.
        getListYears(spinnerRight, true);
    }

    private void dialogDetail(String category, double total) {
        // Reset for each dialog, so only edits made in this dialog trigger a refresh on close.
        isEdited = false;

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listView = customDialog.setListViewDialog(R.id.listDetail, 5);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        textTotal.setText(currency.format(total));
        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
        if (currency.isCurrencyHidden()) {
            String text = func.getstr(R.string.currency_used) + " " + currency.getIsoCode();
            textCurrencyUsed.setText(text);
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        // The category text is escaped and quoted as an SQL literal, so names containing quotes
        // still form a valid filter.
        String categoryLiteral = DatabaseUtils.sqlEscapeString(category);
        // Appends the category to the shared whereSum, which getCursor then writes to preferences;
        // it stays this way until the next createReport rebuilds it.
        whereSum += " AND category=" + categoryLiteral;

        // Same rows as the report, narrowed to one category and ordered by date_idx.
        Cursor cursorCategory = getCursor(whereCursor + " AND category=" + categoryLiteral, "date_idx");

        AdapterList adapter = new AdapterList(context, cursorCategory, database, func, currency, 0, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onDetailItemClick(adapter, textTotal, parent, view, position, id));

        // With no rows there is nothing to export, so the button is hidden.
        if (cursorCategory.getCount() == 0) {
            buttonExport.setVisibility(View.INVISIBLE);
        }

        // Both buttons capture cursorCategory; the close handler is the one that closes it.
        buttonExport.setOnClickListener(view -> onDetailExportClick(cursorCategory, view));
        buttonClose.setOnClickListener(view -> onDetailCloseClick(cursorCategory, dialog, view));
    }

    private void dialogMultiSelection() {
        // Each account carries its current selected state, which the adapter shows and
        // onAccountItemClick toggles.
        final List<ModelAccounts> listAccounts = database.getListRowAccounts(false, false);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_accounts, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, func.isTablet(), listAccounts);
        // Not cancelable, so the dialog only closes through OK, which requires at least one
        // selected account.
        dialog.setCancelable(false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onAccountItemClick(listAccounts, adapter, parent, view, position, id));

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        buttonOk.setOnClickListener(view -> onMultiSelectionOk(dialog, view));
    }

    private void dialogPeriod() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_period, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView textStartDate = customDialog.setSpinnerDialog(R.id.textDate1);
        TextView textEndDate = customDialog.setSpinnerDialog(R.id.textDate2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Shows the stored range; picking a date updates only the field and the text, not the
        // report.
        textStartDate.setText(func.getDateToDisplay(datePeriod1));
        textEndDate.setText(func.getDateToDisplay(datePeriod2));
        textStartDate.setOnClickListener(view -> onStartDateClick(textStartDate, view));
        textEndDate.setOnClickListener(view -> onEndDateClick(textEndDate, view));

        // OK starts the refresh with the dates onDatePicked already stored.
        buttonOk.setOnClickListener(view -> onPeriodDialogOk(dialog, view));
        // Cancel closes without a refresh; dates already picked in this dialog remain in
        // datePeriod1 and datePeriod2.
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void onDetailExportClick(Cursor cursor, View view) {
        // Exports the detail rows of the category, read from the dialog's own cursor.
        new FileShare(context).setFileExcelFromMovementList(cursor);
    }

    private void onDayClick(View v) {
        // dateFrom 0 means the single-day report; 1 and 2 are the range start and end.
        showDialogCalendar(spinnerRight, 0);
    }

    private void onDetailCloseClick(Cursor cursor, Dialog dialog, View view) {
        // A refresh is needed only if a movement was changed through the detail menu.
        if (isEdited) {
            new asyncUpdate().execute();
        }
        // The detail cursor is closed here because the adapter used it until now.
        cursor.close();
        dialog.dismiss();
    }

    private double getAmount() {
        // Reads the amount of the row cursor currently points at.
        return database.getDouble(cursor, "amount");
    }

    private double getAmountExChange(String account) {
        String isoCode = database.getISOCodeFromAccount(account);
        double amount = getAmount();
        // Amounts are converted only when several or all accounts are shown and the account's ISO
        // code differs from the app's: amount 10 with rate 20 becomes 200, while a single-account
        // report keeps 10.
        if (accountSelection != SELECTION_ONE_ACCOUNT && !appIsoCode.equals(isoCode)) {
            double rate = database.getRateFromAccount(account);
            amount *= rate;
        }
        return amount;
    }

    private String getBiweek(int biweek) {
        List<String> listBiweek = func.getBiweekList(year);
        int position = biweek - 1;
        // biweek 3 gives position 2 and the third entry; biweek 1, 0 or past the end all give the
        // first entry.
        if (position > 0 && position < listBiweek.size()) {
            return listBiweek.get(position);
        } else {
            return listBiweek.get(0);
        }
    }

    private Cursor getCursor(String where, String order) {
        // The transfer SQL clause is appended to every row query, after the caller's filter.
        final String transfers = func.getSqlTransfer("transfers_reports_by_category");
        // Each query stores the sum filter, row filter and order in preferences before the cursor
        // is returned.
        preferences.edit().putString("sum_where", whereSum).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", order).apply();
        return database.getCursorWhere("table_movements", "*", where + " " + transfers, order);
    }

    public static List<Double> getListAmounts() {
        // Returns the static list itself, so callers see the values of the last
        // updateListToExport.
        return listAmounts;
    }

    private void getListBiweeks(TextView textView) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // The fortnight list depends on the current year, so it is rebuilt each time the picker
        // opens.
        final List<String> listItems = func.getBiweekList(year);
        String text = textView.getText().toString();
        // The spinner's current text is passed so the list can mark the current choice.
        ListView listView = func.createListToChoose(dialog, text, listItems);
        listView.setOnItemClickListener((p, v, position, id) ->
                onBiweekPicked(textView, listItems, dialog, p, v, position, id));
    }

    public static List<String> getListCategories() {
        return listCategories;
    }

    public static List<String> getListLabels() {
        return listLabels;
    }

    private void getListMonths(TextView textView) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // Twelve month names from resources; the position picked becomes month via position plus
        // one.
        final List<String> listItems = func.getListFromResource(R.array.months);
        String text = textView.getText().toString();
        ListView listView = func.createListToChoose(dialog, text, listItems);
        listView.setOnItemClickListener((p, v, position, id) ->
                onMonthPicked(listItems, textView, dialog, p, v, position, id));
    }

    private void getListPeriods() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // The current period index picks the text the list marks as chosen.
        String text = listPeriods.get(period);
        ListView listView = func.createListToChoose(dialog, text, listPeriods);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onPeriodPicked(dialog, parent, view, position, id));
    }

    private void getListTypes() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // type indexes listTypes, so 0 is income and 1 is expense.
        String text = listTypes.get(type);
        ListView listView = func.createListToChoose(dialog, text, listTypes);
        listView.setOnItemClickListener((p, v, position, id) ->
                onTypePicked(dialog, p, v, position, id));
    }

    private void getListWeeks(TextView textView) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // Week texts are built for the current year.
        final List<String> listItems = func.getWeekList(year);
        String text = textView.getText().toString();
        ListView listView = func.createListToChoose(dialog, text, listItems);
        listView.setOnItemClickListener((p, v, position, id) ->
                onWeekPicked(textView, listItems, dialog, p, v, position, id));
    }

    private void getListYears(TextView textView, boolean isAll) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // Years come from the database in descending order; the optional "all" entry goes last.
        final List<String> listItems = database.getYears("DESC");
        if (isAll) {
            listItems.add(func.getstr(R.string.all));
        }
        String text = textView.getText().toString();
        ListView listView = func.createListToChoose(dialog, text, listItems);
        listView.setOnItemClickListener((p, v, position, id) ->
                onYearPicked(listItems, textView, dialog, p, v, position, id));
    }

    private String getString(String key) {
        // Reads a column of the current row of cursor.
        return database.getString(cursor, key);
    }

    private double getSum(String where, String sign) {
        final String transfers = func.getSqlTransfer("transfers_reports_by_category");
        // The sign selects income or expense; amounts are summed across currencies by the database
        // helper.
        return database.getSumMultiCurrency(sign, where + " " + transfers,
                getClass().getSimpleName() + " (935)");
    }

    private void onDateRangeClick(View view) {
        dialogPeriod();
    }

    private void onAccountItemClick(List<ModelAccounts> listAccounts, AdapterAccountsSelection adapter,
                                    AdapterView<?> parent, View view, int position, long id) {
        ModelAccounts item = listAccounts.get(position);
        String account = item.getAccount();
        if (item.isSelected()) {
            // The database selection is changed at once on each tap, so the selection persists
            // even before OK.
            database.unSelectAccount(account);
            item.setSelected(false);
        } else {
            database.selectAccount(account);
            item.setSelected(true);
        }
        listAccounts.set(position, item);
        // Redraws the list so the toggled check mark shows.
        adapter.notifyDataSetChanged();
    }

    /**
     * The view can be gone when a background query finishes, so onPostExecute checks the fragment
     * is still added, attached and has a view.
     */
    private boolean isFragmentSafe() {
        //noinspection RedundantIfStatement
        if (isRemoving() || getActivity() == null || isDetached() || !isAdded() || getView() == null)
            return false;
        else
            return true;
    }

    private boolean isTransfer() {
        // Stored in each category entry when that category is first seen.
        return database.getBoolean(cursor, "transfer");
    }

    private void onWeekClick(View view) {
        getListWeeks(spinnerLeft);
    }

    private void onMultiSelectionOk(Dialog dialog, View view) {
        List<String> listAccounts = database.getListSelectedAccounts();
        // With nothing selected the dialog stays open and an attention dialog explains why.
        if (listAccounts.isEmpty()) {
            customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
        } else {
            // One selected account is saved as a single-account report, which turns off currency
            // conversion in getAmountExChange.
            if (listAccounts.size() == 1) {
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
            }
            // An empty name keeps the database selection as it is and only refreshes text and
            // report.
            setAccount("");
            dialog.dismiss();
        }
    }

    private void onDatePicked(TextView textView, int dateFrom, String date) {
        // An empty date leaves every field unchanged.
        if (!date.isEmpty()) {
            textView.setText(func.getDateToDisplay(date));
            switch (dateFrom) {
                // Only the day report refreshes at once; range dates wait for the period dialog's
                // OK button.
                case 0:
                    dateReport = date;
                    new asyncUpdate().execute();
                    break;
                case 1:
                    datePeriod1 = date;
                    break;
                case 2:
                    datePeriod2 = date;
                    break;
            }
        }
    }

    private void onStartDateClick(TextView textView, View view) {
        showDialogCalendar(textView, 1);
    }

    private void onPopupAccountItemClick(PopupWindow popupWindow, List<ModelAccounts> items,
                                         AdapterView<?> parent, View view, int position, long id) {
        popupWindow.dismiss();
        // The last two popup items are the options for all accounts and multiple accounts: with 5
        // items, position 4 selects all, position 3 opens the multi-selection dialog, and 0 to 2
        // pick one account.
        if (position == items.size() - 1) {
            saveAccountSelection(SELECTION_ALL_ACCOUNTS);
            database.selectAllAccounts();
            setAccount("");
        } else if (position == items.size() - 2) {
            saveAccountSelection(SELECTION_MULTIPLE);
            dialogMultiSelection();
        } else {
            saveAccountSelection(SELECTION_ONE_ACCOUNT);
            setAccount(items.get(position).getAccount());
        }
    }

    private void onEndDateClick(TextView textView, View view) {
        showDialogCalendar(textView, 2);
    }

    private void prepareViews() {
        // Hides the old list, shows progress and zeroes the total while the query runs.
        listReport.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);
        textTotal.setText(currency.format(0));

        if (type != REPORT_BY_YEAR) {
            if (isAllYears) {
                year = func.getYearInteger(func.getDate());
            }
        }

        // Each period shows its own spinners and rewires their click listeners, since the same two
        // views serve every period.
        switch (period) {
            case REPORT_BY_DAY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(func.getDateToDisplay(dateReport));
                spinnerRight.setOnClickListener(this::onDayClick);
                break;
            case REPORT_BY_PERIOD:
                final String dateStart = func.getDateToDisplay(datePeriod1);
                final String dateEnd = func.getDateToDisplay(datePeriod2);
                // Displays the range as "start to end" using the stored dates.
                final String period = dateStart + " " + func.getstr(R.string.to) + " " + dateEnd;
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(period);
                spinnerRight.setOnClickListener(this::onDateRangeClick);
                break;
            case REPORT_BY_WEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(func.getWeekPeriod(week, year));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(this::onWeekClick);
                spinnerRight.setOnClickListener(this::onWeekYearClick);
                break;
            case REPORT_BY_BIWEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(getBiweek(biweek));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(this::onBiweekClick);
                spinnerRight.setOnClickListener(this::onBiweekYearClick);
                break;
            case REPORT_BY_MONTH:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(this::onMonthClick);
                spinnerRight.setOnClickListener(this::onMonthYearClick);
                break;
            case REPORT_BY_YEAR:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                // The yearly report shows the "all" text instead of the stored year when
                // isAllYears is set.
                spinnerRight.setText(isAllYears ? func.getstr(R.string.all) : String.valueOf(year));
                spinnerRight.setOnClickListener(this::onYearRangeClick);
                break;
        }

        // Controls stay disabled until updateViews re-enables them after the last refresh.
        setEnableControls(false);
    }

    private void onPeriodDialogOk(Dialog dialog, View view) {
        new asyncUpdate().execute();
        dialog.dismiss();
    }

    private void requestNewInterstitial() {
        // PRO users get no ads; showInterstitial also checks this.
        if (!func.isPRO()) {
            Log.i(ADS, "requestNewInterstitial()");

            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(func.getstr(R.string.id_interstitial_reports_by_category));

            AdRequest request = new AdRequest.Builder().build();
            interstitialAd.loadAd(request);
            // The listener only logs the outcome; showInterstitial checks isLoaded itself later.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    Log.i(ADS, "failed to load interstitial: " + error.getMessage());

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.i(ADS, "interstitial has been loaded!");
                }

            });
        }
    }

    private void saveAccountSelection(int value) {
        // Stored in the field for getAmountExChange and in preferences so the choice is read again
        // in onCreateView.
        accountSelection = value;
        preferences.edit().putInt("account_selection", value).apply();
    }

    private void saveChanges() {
        // Save values to preferences.
        SharedPreferences.Editor editor = preferences.edit();
        // Written as one editor and applied once, so all report settings are saved together.
        editor.putInt("report_category_type", type);
        editor.putInt("report_category_period", period);
        editor.putString("report_category_date", dateReport);
        editor.putInt("report_category_week_number", week);
        editor.putInt("report_category_biweek_number", biweek);
        editor.putString("report_category_month_name", nameMonth);
        editor.putInt("report_category_month_number", month);
        editor.putInt("report_category_year_number", year);
        editor.putString("report_category_period_1", datePeriod1);
        editor.putString("report_category_period_2", datePeriod2);
        editor.putBoolean("report_category_all_years", isAllYears);
        editor.apply();
    }

    private static int search(String strText, List<ModelReportCategory> listItems) {
        // Linear scan for an exact, case-sensitive category match; returns the first index or -1.
        for (int index = 0; index < listItems.size(); index++) {
            ModelReportCategory item = listItems.get(index);
            if (item.getCategory().equals(strText))
                return index;
        }
        return -1;
    }

    private void setAccount(String account) {
        // A non-empty name makes that account the only selected one, and Currency is rebuilt after
        // the selection changes.
        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);
            currency = new Currency(context);
        }
        // The toolbar text is recomputed from the database selection in both cases.
        String accounts = func.getSelectedAccounts(database);
        setTextSelectedAccount(accounts);
        new asyncUpdate().execute();
    }

    private void setEnableControls(boolean enable) {
        // Guarded for null, while the buttons are not, so calls assume the buttons are already set
        // in onCreateView.
        if (spinnerType != null) spinnerType.setEnabled(enable);
        if (spinnerPeriod != null) spinnerPeriod.setEnabled(enable);
        if (spinnerLeft != null) spinnerLeft.setEnabled(enable);
        if (spinnerRight != null) spinnerRight.setEnabled(enable);
        buttonExport.setEnabled(enable);
        buttonGraph.setEnabled(enable);
    }

    private void setTextSelectedAccount(String strText) {
        // With a maximum of 20, a 25-character text shows its first 20 characters plus "..."; a
        // text of exactly 20 is also cut, since the test is greater or equal.
        if (strText.length() >= func.getMaxLength()) {
            String result = strText.substring(0, func.getMaxLength()) + "...";
            textSelectedAccount.setText(result);
        } else {
            textSelectedAccount.setText(strText);
        }
    }

    private void showDialogCalendar(TextView textView, int dateFrom) {
        // dateFrom 0 starts from the report day; 1 and 2 start from the range ends.
        String date = dateReport;
        switch (dateFrom) {
            case 1:
                date = datePeriod1;
                break;
            case 2:
                date = datePeriod2;
                break;
        }
        // The callback carries dateFrom, so onDatePicked knows which field to set.
        DialogFragment newFragment = DialogFragmentCalendar.newInstance(context, date, newDate ->
                onDatePicked(textView, dateFrom, newDate));
        // The calendar is shown through the fragment manager and requires one to be present.
        FragmentManager fragmentManager = getFragmentManager();
        Objects.requireNonNull(fragmentManager);
        newFragment.show(fragmentManager, "DIALOG_FRAGMENT_CALENDAR");
    }

    private void showInterstitial() {
        // Skips PRO users and cases where no interstitial was requested.
        if (func.isPRO()) return;
        if (interstitialAd != null) {
            Log.i(ADS, "showInterstitial()");
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                Log.i(ADS, "interstitial was not loaded");
            }
        }
    }

    private void showPopupAccounts(View anchorView) {
        // The row list includes the trailing entries for multiple and all accounts that
        // onPopupAccountItemClick recognises by position.
        final List<ModelAccounts> listAccounts = func.getListRowAccounts(database);
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, func.isTablet(), listAccounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onPopupAccountItemClick(popupWindow, listAccounts, parent, view, position, id));

        customDialog.displayPopup(popupWindow, anchorView, listView);
    }

    private void sortList() {
        // Titles combine category and row count, for example "Food (3)".
        if (!listModelReportCategory.isEmpty()) {
            for (int index = 0; index < listModelReportCategory.size(); index++) {
                ModelReportCategory item = listModelReportCategory.get(index);
                item.setTitle(item.getCategory() + " (" + item.getCounter() + ")");
            }
        }

        // Sorts by amount, largest first; Double.compare keeps the order consistent for equal or
        // special values.
        Collections.sort(listModelReportCategory, (o1, o2) ->
                Double.compare(o2.getAmount(), o1.getAmount()));
    }

    private void startAnimation() {
        // One-second bounce on the empty layout, also played when the user taps it.
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(layoutEmpty);
    }

    private void onBiweekPicked(TextView textView, List<String> listItems, Dialog dialog,
                                AdapterView<?> adapterView, View view, int position, long l) {
        // Position 0 becomes fortnight 1, matching the numbers getBiweek expects.
        biweek = position + 1;
        textView.setText(listItems.get(position));
        new asyncUpdate().execute();
        dialog.dismiss();
    }

    private void updateList(String category, String sign, String account, double amount, double total, boolean isTransfer) {
        // Every row adds to the grand total, including rows merged into an existing category.
        totalAmount += amount;
        int position = search(category, listModelReportCategory);
        // A new category starts with counter 1; rows Food 5 then Food 3 end as one Food entry with
        // amount 8 and counter 2.
        if (position == -1) {
            listModelReportCategory.add(new ModelReportCategory(category, sign, account, amount, total, 1, isTransfer));
        } else {
            ModelReportCategory item = listModelReportCategory.get(position);
            int counter = item.getCounter() + 1;
            double newAmount = item.getAmount() + amount;
            item.setAmount(newAmount);
            item.setCounter(counter);
            listModelReportCategory.set(position, item);
        }
    }

    private void updateListToExport() {
        // All five lists are cleared and refilled together, so they stay the same length and order
        // as the report.
        listCategories.clear();
        listLabels.clear();
        listAmounts.clear();
        listExport.clear();
        listCSV.clear();
        for (int index = 0; index < listModelReportCategory.size(); index++) {
            ModelReportCategory item = listModelReportCategory.get(index);
            listCategories.add(item.getCategory());
            listLabels.add(currency.format(item.getAmount()));
            listAmounts.add(item.getAmount());
            // Same title form as sortList, numbered from 1 in the exported rows.
            String title = item.getCategory() + " (" + item.getCounter() + ")";
            ModelExport modelExport = new ModelExport((index + 1), title, item.getAmount());
            listExport.add(modelExport);
            listCSV.add(convertToArray(
                    String.valueOf(index + 1), title, currency.format(item.getAmount())));
        }
    }

    private void updateNameMonth() {
        // Month 3 gives index 2 and the third name; a month outside 1 to 12 leaves nameMonth as it
        // was.
        final List<String> listMonths = func.getListFromResource(R.array.months);
        try {
            int periodStart = 0, periodEnd = 12;
            int mIdx = month - 1;
            if (mIdx >= periodStart && mIdx <= periodEnd - 1) {
                nameMonth = listMonths.get(mIdx);
            }
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
            nameMonth = listMonths.get(0);
            month = 1;
        }
    }

    private void updateViews() {
        // Re-enables the controls that prepareViews disabled, whether or not the report has rows.
        setEnableControls(true);
        layoutProgress.setVisibility(View.GONE);
        // Graph, export, list and total are shown only when at least one category was found.
        if (!listModelReportCategory.isEmpty()) {
            buttonGraph.setVisibility(View.VISIBLE);
            buttonExport.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);

            textTotal.setVisibility(View.VISIBLE);
            textTotal.setText(currency.format(totalAmount));

            // When amounts are shown without a currency symbol, the ISO code is shown in a
            // separate line.
            if (currency.isCurrencyHidden()) {
                String text = func.getstr(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(text);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }
        } else {
            buttonGraph.setVisibility(View.INVISIBLE);
            buttonExport.setVisibility(View.INVISIBLE);
            layoutEmpty.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.GONE);
            textTotal.setVisibility(View.INVISIBLE);
            textCurrencyUsed.setVisibility(View.GONE);
            startAnimation();
        }
        // The adapter is set in both branches, so an empty report also replaces the old rows.
        listReport.setAdapter(new AdapterReportsByCategory(context, database,
                currency, func.isTablet(), listModelReportCategory));
    }

    private void onMonthPicked(List<String> listItems, TextView textView, Dialog dialog,
                               AdapterView<?> adapterView, View view, int position, long l) {
        // Position 0 becomes month 1, and the name is taken from the same list the user saw.
        month = position + 1;
        nameMonth = listItems.get(position);
        textView.setText(nameMonth);
        new asyncUpdate().execute();
        dialog.dismiss();
    }

    private void onPeriodPicked(Dialog dialog, AdapterView<?> adapterView, View view, int i, long l) {
        // The position is stored as period, which createReport and prepareViews compare with the
        // REPORT_BY_ constants.
        spinnerPeriod.setText(listPeriods.get(i));
        period = i;
        dialog.dismiss();
        new asyncUpdate().execute();
    }

    private void onTypePicked(Dialog dialog, AdapterView<?> adapterView, View view, int i, long l) {
        spinnerType.setText(listTypes.get(i));
        // The position is stored as type, which getSign maps to the movement sign.
        type = i;
        dialog.dismiss();
        new asyncUpdate().execute();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for building the helpers and dialogs; it is set before onCreateView runs.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_reports_by_category, container, false);

        currency = new Currency(context);
        func = new Function(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        Theme theme = new Theme(context, view);

        preferences = func.getSharedPreferences();
        // Read here, and kept by saveAccountSelection when the popup changes it.
        accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        appIsoCode = database.getISOCode();
        // Default type 1 is expense in listTypes.
        type = preferences.getInt("report_category_type", 1);
        period = preferences.getInt("report_category_period", REPORT_BY_MONTH);
        dateReport = preferences.getString("report_category_date", func.getDate());
        // Month, week, fortnight and year default to those of the stored or current report day.
        month = preferences.getInt("report_category_month_number", func.getMonthInteger(dateReport));
        week = preferences.getInt("report_category_week_number", func.getWeekInteger(dateReport));
        biweek = preferences.getInt("report_category_biweek_number", func.getBiweekInteger(dateReport));
        year = preferences.getInt("report_category_year_number", func.getYearInteger(dateReport));
        datePeriod1 = preferences.getString("report_category_period_1", func.getDate());
        datePeriod2 = preferences.getString("report_category_period_2", func.getDate());
        isAllYears = preferences.getBoolean("report_category_all_years", false);

        // Derives the month name from the restored month number before the spinners use it.
        updateNameMonth();

        // The order income, expense must stay as is, because getSign maps index 0 to "+".
        listTypes = new ArrayList<>(Arrays.asList(
                func.getstr(R.string.income),
                func.getstr(R.string.expense)));
        listPeriods = func.getListFromResource(R.array.reports_03);

        // The activity's shared account button is rebound to this fragment's popup.
        ActivityMain.actionButtonAccount.setOnClickListener(this::onAccountButtonClick);

        // Toolbar layout Views
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        String accounts = func.getSelectedAccounts(database);
        setTextSelectedAccount(accounts);

        // Fragment layout Views
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);
        theme.setImageView(R.id.imageSadFace);
        theme.setTextView(R.id.textMessage);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);
        spinnerType = theme.setSpinner(R.id.spinnerType);
        spinnerPeriod = theme.setSpinner(R.id.spinnerPeriod);
        spinnerLeft = theme.setSpinner(R.id.spinnerLeft);
        spinnerRight = theme.setSpinner(R.id.spinnerRight);
        listReport = theme.setListView(R.id.listReports, 5);
        textTotal = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        buttonGraph = theme.setImageButton(R.id.buttonGraph);
        buttonExport = theme.setImageButton(R.id.buttonExport);

        // The restored indexes must be valid positions in both lists, or get throws.
        spinnerType.setText(listTypes.get(type));
        spinnerPeriod.setText(listPeriods.get(period));
        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);
        textTotal.setText("");

        layoutEmpty.setOnClickListener(this::onEmptyLayoutClick);

        listReport.setOnItemClickListener((parent, v, position, id) ->
                onReportItemClick(parent, v, position, id));

        spinnerType.setOnClickListener(this::onTypeClick);

        spinnerPeriod.setOnClickListener(this::onPeriodClick);

        buttonGraph.setOnClickListener(this::onGraphClick);

        buttonExport.setOnClickListener(this::onExportClick);

        // The interstitial is requested before the first refresh, so it may be loaded by the time
        // a later refresh finishes.
        requestNewInterstitial();

        // Update records on a separate thread.
        new asyncUpdate().execute();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the report cursor if a query left it assigned.
        if (cursor != null)
            cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume creates a SetAnalytics with the context.
        new SetAnalytics(context);
    }

    /**
     * One export row: number, title and formatted amount, in that order.
     */
    private String[] convertToArray(String number, String category, String amount) {
        return new String[]{number, category, amount};
    }

}
