/*
 * Builds a report of money movements grouped by date (one day, a range, each day of a month, or
 * each week, fortnight, month or year), as income beside expense or as one sign only. Settings
 * load from shared preferences and change through list, calendar and account dialogs, and changes
 * start an asyncUpdate task. In the background, createReport clears the lists, has a builder
 * chosen by period fill listDouble or listSimple from database sums while sum adds up totals, then
 * saves the settings. On the UI thread, updateViews sets the adapter, totals, static graph lists
 * and export rows.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.adapters.AdapterReportsDouble;
import mic.app.gastosdiarios.adapters.AdapterReportsSimple;
import mic.app.gastosdiarios.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelReportDouble;
import mic.app.gastosdiarios.models.ModelReportSimple;
import mic.app.gastosdiarios.utils.BannerManager;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Builder methods read the settings fields and write the row lists and totals. They are called
 * from createReport on a background thread, while the dialog, click and update methods run on the
 * UI thread.
 */
public class FragmentReportByDate extends Fragment {

    /**
     * Log tags: ADS for interstitial messages, TAG for report errors and for by-day rows.
     */
    private final static String ADS = "ADVERTISING";
    private final static String TAG = "REPORT_BY_DATE";
    /**
     * Number of rows counted by setAdReportList before one banner row is added. With 25 rows,
     * banners follow the 10th and the 20th, and the last five rows get none.
     */
    private final static int AD_INTERVAL = 10;
    private static final int TEXT_SMALL = 0;
    /**
     * Type values are positions in the reports_01 list shown by spinnerType. getSign maps
     * INCOME_SIMPLE to "+" and every other type to "-".
     */
    private static final int DOUBLE_REPORT = 0;
    private static final int INCOME_SIMPLE = 1;
    private static final int EXPENSE_SIMPLE = 2;
    /**
     * Period values are positions in the reports_02 list shown by spinnerPeriod, and createReport
     * uses them to pick the builder.
     */
    private static final int REPORT_BY_DAY = 0;
    private static final int REPORT_BY_PERIOD = 1;
    private static final int REPORT_DAILY = 2;
    private static final int REPORT_WEEKLY = 3;
    private static final int REPORT_BIWEEKLY = 4;
    private static final int REPORT_MONTHLY = 5;
    private static final int REPORT_ANNUALLY = 6;
    /**
     * Account selection modes stored under "account_selection". Only SELECTION_ONE_ACCOUNT changes
     * how updateBalance adds amounts; the other two modes take the conversion path.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    /**
     * Static, so the data stays readable through the static getters outside this instance. They
     * are cleared at the start of each build and filled by updateListReportDouble or
     * updateListReportSimple, with banner rows left out.
     */
    private static final List<String> listLabels = new ArrayList<>();
    private static final List<Double> listIncomes = new ArrayList<>();
    private static final List<Double> listExpenses = new ArrayList<>();
    /**
     * Rows of the report on screen. listDouble is filled for the double type; listSimple is filled
     * for the simple types and for every by-day report. Banner rows sit among the data rows and
     * are told apart by isAd.
     */
    private final List<ModelReportSimple> listSimple = new ArrayList<>();
    private final List<ModelReportDouble> listDouble = new ArrayList<>();
    /**
     * Rows handed to FileShare on export: listCSV holds formatted strings in convertToArray order,
     * and listExport holds the raw amounts. Both get one entry for each non-banner row.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();
    /**
     * Three banner views created with each view and reused in rotation by setAdReportList. A
     * rebuild does not create new banners.
     */
    private final List<AdView> listAds = new ArrayList<>();
    private Context context;
    private SharedPreferences preferences;
    /**
     * Cursor of the current build. Builders that need movements assign it, createReport closes it
     * before the next build, and onDestroy closes the last one.
     */
    private Cursor cursor;
    private Database database;
    private Function func;
    private Currency currency;
    private CustomDialog customDialog;
    private ImageButton buttonGraph, buttonExport;
    private LinearLayout layoutEmpty, layoutProgress;
    private ListView listReport;
    private TextView textSelectedAccount, textCurrencyUsed, textIncome, textExpense, textBalance;
    private TextView spinnerType, spinnerPeriod, spinnerLeft, spinnerRight;
    /**
     * Dates are strings in the form func.getDate returns. dateReport drives the by-day report, and
     * datePeriod1 and datePeriod2 bound the range report. sheetName and titleGraph are set by the
     * period builders for export and graph.
     */
    private String nameMonth, dateReport, datePeriod1, datePeriod2, sheetName, titleGraph, appIsoCode;
    private List<String> listTypes = new ArrayList<>();
    private List<String> listPeriods = new ArrayList<>();
    /**
     * month runs from 1 to 12. counterAd and numberAd drive banner placement in setAdReportList
     * and restart on each build.
     */
    private int year, month, type, counterAd, numberAd, period, accountSelection;
    private InterstitialAd interstitialAd;
    /**
     * Marks a build in progress. It is read and written on AsyncTask background threads, and
     * volatile makes a write by one thread visible to the next.
     */
    private volatile boolean isWorking = false;
    /**
     * The newest asyncUpdate, set in its onPreExecute; onPostExecute draws only for this task.
     */
    private asyncUpdate lastUpdate;
    /**
     * Set when a movement's menu opens in the detail dialog, so closing that dialog rebuilds the
     * report.
     */
    private boolean isEdited;
    /**
     * Totals added up by sum during a build and shown by updateControls. clearVariables resets
     * them to zero.
     */
    private double totalIncome = 0d;
    private double totalExpense = 0d;

    //region LIFECYCLE
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the helpers built in onCreateView and for every later database, dialog and ad
        // call.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance across activity re-creation, with its lists, settings and listAds.
        // onCreateView can therefore run again on the same object.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_reports_by_date, container, false);
        currency = new Currency(context);
        func = new Function(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        Theme theme = new Theme(context, rootView);
        preferences = func.getSharedPreferences();
        // Falls back to one-account mode when nothing is stored.
        accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        appIsoCode = database.getISOCode();

        BannerManager bannerManager = new BannerManager(context);
        listAds.add(bannerManager.getItemBanner());
        listAds.add(bannerManager.getItemBanner());
        listAds.add(bannerManager.getItemBanner());
        // A view made again (the instance is retained) releases the banners of the old activity.
        while (listAds.size() > 3) listAds.remove(0).destroy();

        // Restores the last report. Without stored values it opens a monthly double report, using
        // func.getDate() for the day and for both range ends.
        type = preferences.getInt("report_date_type", DOUBLE_REPORT);
        period = preferences.getInt("report_date_period", REPORT_MONTHLY);
        dateReport = preferences.getString("report_date_date", func.getDate());
        // The stored month and year take priority; only when they are missing are they derived
        // from dateReport.
        month = preferences.getInt("report_date_month_number", func.getMonthInteger(dateReport));
        year = preferences.getInt("report_date_year_number", func.getYearInteger(dateReport));
        datePeriod1 = preferences.getString("report_date_period_1", func.getDate());
        datePeriod2 = preferences.getString("report_date_period_2", func.getDate());
        // Needs month to be set first. The resulting name is what spinnerLeft shows for daily
        // reports.
        updateNameMonth();

        // The order of these lists must follow the type and period constants, because both values
        // are used as list positions below and in the selection handlers.
        listTypes = func.getListFromResource(R.array.reports_01);
        listPeriods = func.getListFromResource(R.array.reports_02);

        // The account button is a static field of ActivityMain, so its listener is pointed at this
        // fragment each time the view is built.
        ActivityMain.actionButtonAccount.setOnClickListener(this::onAccountButtonClick);
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        setTextSelectedAccount(func.getSelectedAccounts(database));

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        layoutEmpty = rootView.findViewById(R.id.layoutEmpty);
        theme.setImageView(R.id.imageSadFace);
        theme.setTextView(R.id.textMessage);
        layoutProgress = rootView.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);
        spinnerType = theme.setSpinner(R.id.spinnerType);
        spinnerPeriod = theme.setSpinner(R.id.spinnerPeriod);
        spinnerLeft = theme.setSpinner(R.id.spinnerLeft);
        spinnerRight = theme.setSpinner(R.id.spinnerRight);
        listReport = theme.setListView(R.id.listReports, 5);
        textIncome = theme.setTotalText(R.id.textIncome);
        textExpense = theme.setTotalText(R.id.textExpense);
        textBalance = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        buttonGraph = theme.setImageButton(R.id.buttonGraph);
        buttonExport = theme.setImageButton(R.id.buttonExport);

        // type and period index straight into the lists, so stored values must lie within the list
        // sizes.
        spinnerType.setText(listTypes.get(type));
        spinnerPeriod.setText(listPeriods.get(period));

        layoutEmpty.setOnClickListener(this::onEmptyLayoutClick);
        listReport.setOnItemClickListener(this::onReportItemClick);
        spinnerType.setOnClickListener(this::onTypeSpinnerClick);
        spinnerPeriod.setOnClickListener(this::onPeriodSpinnerClick);
        buttonGraph.setOnClickListener(this::onGraphButtonClick);
        buttonExport.setOnClickListener(this::onExportButtonClick);

        // Loads the interstitial that onPostExecute tries to show. For PRO users it does nothing.
        requestNewInterstitial();
        // First build, using the restored settings.
        new asyncUpdate().execute();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor left open by the last build. The detail dialog closes its own cursor.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }
    //endregion

    //region EVENTS
    private void onAccountButtonClick(View view) {
        showPopupAccounts(ActivityMain.toolbar);
    }

    private void onEmptyLayoutClick(View view) {
        startAnimation();
    }

    private void onReportItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        dialogDetail(i);
    }

    private void onTypeSpinnerClick(View view) {
        getListTypes();
    }

    private void onPeriodSpinnerClick(View view) {
        getListPeriods();
    }

    private void onGraphButtonClick(View view) {
        // The graph screen gets its title and source name from preferences. The static lists
        // behind getListLabels, getListIncomes and getListExpenses still hold the last drawn
        // report.
        preferences.edit().putString("report_title_graph", titleGraph).apply();
        preferences.edit().putString("report_type_graph", "reports_by_date").apply();
        startActivity(new Intent(context, ActivityGraph.class));
        FragmentActivity activity = getActivity();
        // Plays the slide animation for the activity just started. requireNonNull throws if the
        // fragment has no activity.
        Objects.requireNonNull(activity).overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void onExportButtonClick(View view) {
        // Passes the period, with listCSV and listExport as filled by the last drawn report, under
        // the sheetName set by its builder.
        new FileShare(context).setFileExcelFromReportByDate(sheetName, period, listCSV, listExport);
    }

    private void onMonthSpinnerClick(View view) {
        getListMonths(spinnerLeft);
    }

    private void onMonthYearSpinnerClick(View view) {
        getListYears(spinnerRight);
    }

    private void onYearSpinnerClick(View view) {
        getListYears(spinnerRight);
    }

    private void onDayCalendarClick(View view) {
        showDialogCalendar(spinnerRight, 0);
    }

    private void onPeriodRangeClick(View view) {
        dialogPeriod();
    }

    private void onMonthItemSelected(List<String> listMonths, TextView spinner, Dialog dialog, AdapterView<?> a, View v, int i, long l) {
        // Month list positions start at 0, so position 2 gives month 3 and its name.
        month = (i + 1);
        nameMonth = listMonths.get(i);
        spinner.setText(nameMonth);
        dialog.dismiss();
        new asyncUpdate().execute();
    }

    private void onYearItemSelected(List<String> listYears, TextView spinner, Dialog dialog, AdapterView<?> a, View v, int i, long l) {
        String item = listYears.get(i);
        spinner.setText(item);
        // The chosen label is parsed back into the year that the yearly queries use.
        year = func.strToInt(item);
        dialog.dismiss();
        new asyncUpdate().execute();
    }

    private void onPeriodItemSelected(Dialog dialog, AdapterView<?> a, View v, int i, long l) {
        spinnerPeriod.setText(listPeriods.get(i));
        // The position is stored directly as period, so the order of reports_02 decides which
        // builder runs.
        period = i;
        dialog.dismiss();
        new asyncUpdate().execute();
    }

    private void onTypeItemSelected(Dialog dialog, AdapterView<?> a, View v, int i, long l) {
        spinnerType.setText(listTypes.get(i));
        // Same for type: position 0 is the double report, 1 is income only and 2 is expense only.
        type = i;
        dialog.dismiss();
        new asyncUpdate().execute();
    }
    //endregion

    //region REPORT
    private void addBannerReportDouble() {
        // For non-PRO users the rows are sorted first, so setAdReportList counts them in date
        // order. Each banner row copies the date of the row that completed its interval.
        if (!func.isPRO()) {
            orderListDoubleByDate();

            int size = listDouble.size();
            for (int i = 0; i < size; i++) {
                setAdReportList(listDouble.get(i).getDate());
            }
        }

        // The second sort moves the appended banners beside the row whose date they copy.
        // Collections.sort is stable, so a banner lands after that row.
        orderListDoubleByDate();
        // Stripping leading zeros must come after sorting. As text, "02" sorts before "10", but
        // "2" would sort after it. For example, "03" becomes "3".
        deleteZeroFromDateDouble();
    }

    /**
     * Same steps as addBannerReportDouble, applied to listSimple.
     */
    private void addBannerReportSimple() {
        if (!func.isPRO()) {
            orderListSimpleByDate();

            int size = listSimple.size();
            for (int i = 0; i < size; i++) {
                setAdReportList(listSimple.get(i).getDate());
            }
        }

        orderListSimpleByDate();
        deleteZeroFromDateSimple();
    }

    private void clearVariables() {
        // The static graph lists are cleared as well, so the rows of the previous report do not
        // carry over into the new one.
        listSimple.clear();
        listDouble.clear();
        listExport.clear();
        listCSV.clear();
        listLabels.clear();
        listIncomes.clear();
        listExpenses.clear();
        totalIncome = 0d;
        totalExpense = 0d;
    }

    /**
     * Runs on the background thread from asyncUpdate.doInBackground. The lists and totals are
     * cleared here, not on the UI thread, so that no rebuild clears them while another one fills
     * them. The ad counters are reset so that placement starts fresh on every rebuild. saveChanges
     * comes last, so the stored settings match the report just built.
     */
    private void createReport() {
        clearVariables();
        // Each build opens a new cursor; the previous build's one is closed here.
        if (cursor != null) cursor.close();
        // Starting the counter at 1 makes the tenth counted row bring the first banner. numberAd
        // starts again from the first of the three banners.
        counterAd = 1;
        numberAd = 0;

        // Any other period value builds nothing, leaving empty lists and therefore the empty view.
        switch (period) {
            case REPORT_BY_DAY:
                setReportByDay();
                break;
            case REPORT_BY_PERIOD:
                setReportByPeriod();
                break;
            case REPORT_DAILY:
                setDailyReport();
                break;
            case REPORT_WEEKLY:
                setWeeklyReport();
                break;
            case REPORT_BIWEEKLY:
                setBiweeklyReport();
                break;
            case REPORT_MONTHLY:
                setMonthlyReport();
                break;
            case REPORT_ANNUALLY:
                setAnnuallyReport();
                break;
        }

        saveChanges();
    }

    /**
     * Shortens a month name to its first three characters for row labels; for example, "September"
     * becomes "Sep". When the language resource is chinese or hindi, or the text is under three
     * characters, the text is returned whole.
     */
    private String cutMonth(String txt) {
        String language = func.getstr(R.string.language);
        if (language.equals("chinese") || language.equals("hindi") || txt.length() < 3) {
            return txt;
        } else {
            return txt.substring(0, 3);
        }
    }

    /**
     * Turns each row's date into an unpadded number, so "03" becomes "3". Banner rows are
     * converted too.
     */
    private void deleteZeroFromDateDouble() {
        for (ModelReportDouble model : listDouble) {
            String date = model.getDate();
            date = String.valueOf(func.strToInt(date));
            model.setDate(date);
        }
    }

    /**
     * Same conversion for listSimple.
     */
    private void deleteZeroFromDateSimple() {
        for (ModelReportSimple model : listSimple) {
            String date = model.getDate();
            date = String.valueOf(func.strToInt(date));
            model.setDate(date);
        }
    }

    /**
     * Opens a dialog listing the movements behind one report row. It has the row total, an export
     * button and a close button that may rebuild the report.
     */
    private void dialogDetail(int position) {
        String where = "", sign, date, label;
        double amount;

        // A by-day row is already a single movement, so no detail dialog opens.
        if (period == REPORT_BY_DAY) {
            return;
        }

        // A double row shows its balance, income minus expense: 150 in and 40 out gives 110.
        // Simple rows add a sign filter so that only movements of their sign are listed.
        if (type == DOUBLE_REPORT) {
            sign = "";
            ModelReportDouble model = listDouble.get(position);
            date = model.getDate();
            label = model.getLabel();
            amount = model.getIncome() - model.getExpense();
        } else {
            ModelReportSimple model = listSimple.get(position);
            date = model.getDate();
            label = model.getLabel();
            amount = model.getAmount();
            sign = "AND sign='" + model.getSign() + "'";
        }

        // The filter repeats the grouping that built the row. Weekly rows pass their label, and
        // the other periods pass their date, joined with year where the period repeats each year.
        // For example, a monthly row dated "3" lists month='3' AND the selected year.
        switch (period) {
            case REPORT_BY_PERIOD:
            case REPORT_DAILY:
                where = "date='" + date + "'";
                break;
            case REPORT_WEEKLY:
                where = "week='" + label + "' AND year='" + year + "'";
                break;
            case REPORT_BIWEEKLY:
                where = "fortnight='" + date + "' AND year='" + year + "'";
                break;
            case REPORT_MONTHLY:
                where = "month='" + date + "' AND year='" + year + "'";
                break;
            case REPORT_ANNUALLY:
                where = "year='" + date + "'";
                break;
        }

        // Reset for each dialog, so only edits made in this dialog trigger a rebuild on close.
        isEdited = false;
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listDetail = customDialog.setListViewDialog(R.id.listDetail, 5);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        textTotal.setText(currency.format(amount));
        TextView textCurrency = customDialog.setTextDialog(R.id.textCurrencyUsed);
        if (currency.isCurrencyHidden()) {
            textCurrency.setText(func.getstr(R.string.currency_used) + " " + currency.getIsoCode());
            textCurrency.setVisibility(View.VISIBLE);
        } else {
            textCurrency.setVisibility(View.GONE);
        }

        // Stored before querying, the same way getSum stores its filter.
        preferences.edit().putString("sum_where", where).apply();
        // This cursor belongs to the dialog and is separate from the report cursor field. The
        // close button closes it.
        Cursor cursor = getCursor("AND " + where + " " + sign, "date_idx, sign");
        AdapterList adapter = new AdapterList(context, cursor, database, func, currency, TEXT_SMALL, true);
        listDetail.setAdapter(adapter);
        listDetail.setOnItemClickListener((adapterView, view, i, l) -> onDetailItemClick(adapter, textTotal, adapterView, view, i, l));

        // There is nothing to export when the row has no movements.
        if (cursor.getCount() == 0) {
            buttonExport.setVisibility(View.INVISIBLE);
        }

        buttonExport.setOnClickListener(v -> onDetailExportClick(cursor, v));
        // Closing rebuilds the report if a movement's menu was opened, then closes this cursor and
        // the dialog.
        buttonClose.setOnClickListener(v -> onDetailCloseClick(cursor, dialog, v));
    }

    private void onDetailItemClick(AdapterList adapter, TextView textTotal, AdapterView<?> adapterView, View view, int i, long l) {
        // Marks the dialog as edited as soon as a movement's menu opens, whatever is chosen in
        // that menu.
        isEdited = true;
        MenuRecords menuRecords = new MenuRecords(context, adapter);
        // The list item id of the movement goes to MenuRecords, together with the dialog's total
        // view.
        menuRecords.setValues(l, "*");
        menuRecords.setTotal(textTotal);
        menuRecords.show(view);
    }

    private void dialogMultiSelection() {
        // Lists the accounts with their stored selection flags. Taps change the database at once,
        // and setCancelable(false) keeps back presses and outside taps from closing the dialog, so
        // OK is the way out.
        List<ModelAccounts> listAccount = database.getListRowAccounts(false, false);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_accounts, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, func.isTablet(), listAccount);
        dialog.setCancelable(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> onMultiAccountItemClick(listAccount, adapter, adapterView, view, i, l));
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> onMultiAccountOkClick(dialog, v));
    }

    /**
     * Lets the user edit both ends of the range. Each end opens the calendar with option 1 or 2,
     * which only stores the date, and OK starts the rebuild.
     */
    private void dialogPeriod() {
        TextView textDate1, textDate2;
        Button buttonOk, buttonCancel;

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_period, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        textDate1 = customDialog.setSpinnerDialog(R.id.textDate1);
        textDate2 = customDialog.setSpinnerDialog(R.id.textDate2);
        buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Shows the stored range. The calendar callbacks update these texts as dates are picked.
        textDate1.setText(func.getDateToDisplay(datePeriod1));
        textDate2.setText(func.getDateToDisplay(datePeriod2));

        textDate1.setOnClickListener(v -> onStartDateClick(textDate1, v));
        textDate2.setOnClickListener(v -> onEndDateClick(textDate2, v));
        buttonOk.setOnClickListener(v -> onPeriodOkClick(dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void onDetailExportClick(Cursor cursor, View view) {
        new FileShare(context).setFileExcelFromMovementList(cursor);
    }

    private void onDetailCloseClick(Cursor cursor, Dialog dialog, View view) {
        if (isEdited) {
            new asyncUpdate().execute();
        }

        // The cursor is closed after the rebuild may have started; that rebuild works on its own
        // cursor.
        cursor.close();
        dialog.dismiss();
    }

    private double getAmount() {
        return database.getDouble(cursor, "amount");
    }

    /**
     * Builds the filter as the account filter from the database, then the caller's clause, then
     * the transfer filter, so the clause must begin with "AND" or be empty. The filter and order
     * are left in preferences as cursor_where and cursor_order.
     */
    private Cursor getCursor(String where, String orderBy) {
        String sqlTransfer = func.getSqlTransfer("transfers_reports_by_date");
        String sqlWhere = database.getSqlAccounts() + " " + where + " " + sqlTransfer;

        preferences.edit().putString("cursor_where", sqlWhere).apply();
        preferences.edit().putString("cursor_order", orderBy).apply();
        return database.getCursorWhere("table_movements", "*", sqlWhere, orderBy);
    }

    /**
     * Uses the same filter as getCursor but returns one row per distinct week value, ordered by
     * date_idx and sign. The weekly double report walks it.
     */
    private Cursor getCursorDistinct(String where) {
        String sqlTransfer = func.getSqlTransfer("transfers_reports_by_date");
        String sqlWhere = database.getSqlAccounts() + " " + where + " " + sqlTransfer;
        // Unlike getCursor, the query text is assembled here and passed to getCursor on the
        // database.
        String query = "SELECT DISTINCT week FROM table_movements WHERE " + sqlWhere;

        preferences.edit().putString("cursor_where", sqlWhere).apply();
        preferences.edit().putString("cursor_order", "date_idx, sign").apply();
        query = query + " ORDER BY date_idx, sign";
        return database.getCursor(query);
    }

    /**
     * Static getters for the graph lists. Each build clears and refills the lists, so their
     * contents change with every report.
     */
    public static List<Double> getListExpenses() {
        return listExpenses;
    }

    public static List<Double> getListIncomes() {
        return listIncomes;
    }

    public static List<String> getListLabels() {
        return listLabels;
    }

    /**
     * Passes the spinner's current text to createListToChoose together with the month names.
     * Picking a month rebuilds the report.
     */
    private void getListMonths(TextView spinner) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listMonths = func.getListFromResource(R.array.months);
        ListView listView = func.createListToChoose(dialog, spinner.getText().toString(), listMonths);
        listView.setOnItemClickListener((a, v, i, l) -> onMonthItemSelected(listMonths, spinner, dialog, a, v, i, l));
    }

    private void getListPeriods() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = func.createListToChoose(dialog, listPeriods.get(period), listPeriods);
        listView.setOnItemClickListener((a, v, i, l) -> onPeriodItemSelected(dialog, a, v, i, l));
    }

    private void getListTypes() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = func.createListToChoose(dialog, listTypes.get(type), listTypes);
        listView.setOnItemClickListener((a, v, i, l) -> onTypeItemSelected(dialog, a, v, i, l));
    }

    private void getListYears(TextView spinner) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // Years come from the database, newest first.
        List<String> listYear = database.getYears("DESC");
        ListView listView = func.createListToChoose(dialog, spinner.getText().toString(), listYear);
        listView.setOnItemClickListener((a, v, i, l) -> onYearItemSelected(listYear, spinner, dialog, a, v, i, l));
    }

    /**
     * Months 1 to 12 map to positions 0 to 11 of the months array.
     */
    private String getMonthName(int month) {
        return context.getResources().getStringArray(R.array.months)[month - 1];
    }

    /**
     * Any type other than INCOME_SIMPLE gives "-", so expense reports sum expenses.
     */
    private String getSign() {
        if (type == INCOME_SIMPLE) {
            return "+";
        } else {
            return "-";
        }
    }

    private String getString(String columnName) {
        return database.getString(cursor, columnName);
    }

    /**
     * Adds the transfer filter, stores the result under sum_where and asks the database for the
     * sum of one sign under it. The third argument is the class name followed by fixed text.
     */
    private double getSum(String sign, String where) {
        String sqlTransfer = func.getSqlTransfer("transfers_reports_by_date");
        where = where + " " + sqlTransfer;

        preferences.edit().putString("sum_where", where).apply();
        return database.getSumMultiCurrency(sign, where, getClass().getSimpleName() + " (1134)");
    }

    /**
     * Week number of the cursor's current row.
     */
    private int getWeek() {
        return database.getInteger(cursor, "week");
    }

    /**
     * Toggles the tapped account in the database and in the list model, then redraws the list. The
     * report is not rebuilt until OK is pressed.
     */
    private void onMultiAccountItemClick(List<ModelAccounts> listAccount, AdapterAccountsSelection adapter, AdapterView<?> adapterView, View view, int i, long l) {
        ModelAccounts modelAccounts = listAccount.get(i);
        String account = modelAccounts.getAccount();

        if (modelAccounts.isSelected()) {
            database.unSelectAccount(account);
            modelAccounts.setSelected(false);
        } else {
            database.selectAccount(account);
            modelAccounts.setSelected(true);
        }

        listAccount.set(i, modelAccounts);
        adapter.notifyDataSetChanged();
    }

    /**
     * Conditions checked before widgets are touched: the fragment is not being removed, has an
     * activity, is not detached, is added, and still has a view.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    private void onMultiAccountOkClick(Dialog dialog, View v) {
        List<String> selectedAccounts = database.getListSelectedAccounts();

        // With no account selected, a warning shows and the dialog stays open.
        if (selectedAccounts.isEmpty()) {
            customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
        } else {
            // A single pick is stored as one-account mode, which changes how updateBalance adds
            // amounts. With two or more, the multiple mode saved when the dialog opened remains.
            if (selectedAccounts.size() == 1) {
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
            }

            // An empty name keeps the database selection as it is; only the label is refreshed and
            // the report rebuilt.
            setAccount("");
            dialog.dismiss();
        }
    }

    private void onStartDateClick(TextView textView, View view) {
        showDialogCalendar(textView, 1);
    }

    private void onEndDateClick(TextView textView, View view) {
        showDialogCalendar(textView, 2);
    }

    /**
     * Sorts as text, ignoring case. Numbers sort in numeric order only when padded to the same
     * width, as doubleDigit does: "05" comes before "12".
     */
    private void orderListDoubleByDate() {
        Collections.sort(listDouble, (model1, model2) -> model1.getDate().compareToIgnoreCase(model2.getDate()));
    }

    private void orderListSimpleByDate() {
        Collections.sort(listSimple, (model1, model2) -> model1.getDate().compareToIgnoreCase(model2.getDate()));
    }

    /**
     * Runs on the UI thread before each build. It shows the progress view, zeroes the totals, and
     * sets up spinnerLeft and spinnerRight for the current period with their click handlers.
     */
    private void prepareViews() {
        listReport.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);

        // Zero is formatted by currency so that the totals look the same as real amounts.
        String zeroAmount = currency.format(0d);
        textIncome.setText(zeroAmount);
        textExpense.setText(zeroAmount);
        textBalance.setText(zeroAmount);

        // By day shows a calendar on the right; a range shows one spinner with both dates; daily
        // shows month and year; weekly to monthly show the year only; yearly shows no spinner.
        switch (period) {
            case REPORT_BY_DAY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(func.getDateToDisplay(dateReport));
                spinnerRight.setOnClickListener(this::onDayCalendarClick);
                break;
            case REPORT_BY_PERIOD:
                String dateBetween = func.getDateToDisplay(datePeriod1) + " " + func.getstr(R.string.to) + " " + func.getDateToDisplay(datePeriod2);
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(dateBetween);
                spinnerRight.setOnClickListener(this::onPeriodRangeClick);
                break;
            case REPORT_DAILY:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(this::onMonthSpinnerClick);
                spinnerRight.setOnClickListener(this::onMonthYearSpinnerClick);
                break;
            case REPORT_WEEKLY:
            case REPORT_BIWEEKLY:
            case REPORT_MONTHLY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(String.valueOf(year));
                spinnerRight.setOnClickListener(this::onYearSpinnerClick);
                break;
            case REPORT_ANNUALLY:
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.GONE);
                break;
        }

        // Controls stay disabled until updateViews enables them, so the settings cannot be changed
        // through them while the build runs.
        setEnableControls(false);
    }

    private void onPeriodOkClick(Dialog dialog, View view) {
        new asyncUpdate().execute();
        dialog.dismiss();
    }

    /**
     * Creates and loads one interstitial each time the view is created. The listener only logs
     * whether loading worked.
     */
    private void requestNewInterstitial() {
        if (!func.isPRO()) {
            Log.i(ADS, "requestNewInterstitial()");
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(func.getstr(R.string.id_interstitial_movement_list));
            interstitialAd.loadAd(new AdRequest.Builder().build());

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.i(ADS, "failed to load interstitial: " + adError.getMessage());
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.i(ADS, "interstitial has been loaded!");
                }
            });
        }
    }

    /**
     * Keeps the field and the stored value in step.
     */
    private void saveAccountSelection(int option) {
        accountSelection = option;
        preferences.edit().putInt("account_selection", option).apply();
    }

    /**
     * Writes all report settings through one editor, so the next onCreateView restores this
     * report.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("report_date_type", type);
        editor.putInt("report_date_period", period);
        editor.putString("report_date_date", dateReport);
        editor.putInt("report_date_month_number", month);
        editor.putInt("report_date_year_number", year);
        editor.putString("report_date_period_1", datePeriod1);
        editor.putString("report_date_period_2", datePeriod2);
        editor.apply();
    }

    /**
     * Returns the position of the first non-banner row whose getIndex equals the key, or -1 if
     * there is none. Builders use it to keep one row per day or week.
     */
    private int searchDouble(String date) {
        int index = -1;

        for (int i = 0; i < listDouble.size(); i++) {
            ModelReportDouble model = listDouble.get(i);

            if (!model.isAd()) {
                if (model.getIndex().equals(date)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Same search in listSimple.
     */
    private int searchSimple(String date) {
        int index = -1;

        for (int i = 0; i < listSimple.size(); i++) {
            ModelReportSimple model = listSimple.get(i);

            if (!model.isAd()) {
                if (model.getIndex().equals(date)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * A non-empty name makes that account the only selected one and creates a new Currency after
     * the change. Either way the account label is refreshed and a build starts.
     */
    private void setAccount(String account) {
        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);
            currency = new Currency(context);
        }

        setTextSelectedAccount(func.getSelectedAccounts(database));
        new asyncUpdate().execute();
    }

    /**
     * Counts one row per call and, every AD_INTERVAL calls, appends a banner row that copies the
     * given date. The banner goes to listDouble for the double type and to listSimple otherwise.
     */
    private void setAdReportList(String date) {
        if (!func.isPRO()) {
            if (counterAd == AD_INTERVAL) {
                AdView adView = listAds.get(numberAd);

                if (type == DOUBLE_REPORT) {
                    listDouble.add(new ModelReportDouble(adView, date));
                } else {
                    listSimple.add(new ModelReportSimple(adView, date));
                }

                // The three banners are used in turn: 0, 1, 2, then back to 0.
                numberAd = numberAd >= 2 ? 0 : numberAd + 1;
                counterAd = 1;
            } else {
                counterAd++;
            }
        }
    }

    /**
     * Yearly rows cover the years the database lists, and no banner rows are added.
     */
    private void setAnnuallyReport() {
        titleGraph = func.getstr(R.string.report_title_yearly);
        sheetName = titleGraph;

        if (type == DOUBLE_REPORT) {
            setAnnuallyReportDouble();
        } else {
            setAnnuallyReportSimple();
        }
    }

    private void setAnnuallyReportDouble() {
        double income, expense;
        // Years come oldest first, so rows arrive in order without sorting.
        ArrayList<String> listYears = database.getYears("ASC");

        for (int i = 0; i < listYears.size(); i++) {

            String yearNow = listYears.get(i);
            income = getSum("+", "year='" + yearNow + "'");
            expense = getSum("-", "year='" + yearNow + "'");
            sum("+", income);
            sum("-", expense);

            // A year with zero income and zero expense gets no row.
            if (income > 0d || expense > 0d) {
                ModelReportDouble model = new ModelReportDouble(listYears.get(i), listYears.get(i), yearNow, income, expense);
                listDouble.add(model);
            }
        }
    }

    private void setAnnuallyReportSimple() {
        double amount;
        ArrayList<String> listYears = database.getYears("ASC");

        for (int i = 0; i < listYears.size(); i++) {

            String yearNow = listYears.get(i);
            amount = getSum(getSign(), "year='" + yearNow + "'");
            sum(getSign(), amount);

            // Only years with an amount above zero get a row.
            if (amount > 0d) {
                ModelReportSimple model = new ModelReportSimple(listYears.get(i), listYears.get(i), yearNow, getSign(), amount);
                listSimple.add(model);
            }
        }
    }

    /**
     * The graph title carries the year, since fortnights repeat every year.
     */
    private void setBiweeklyReport() {
        sheetName = func.getstr(R.string.report_title_biweekly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) {
            setBiweeklyReportDouble();
        } else {
            setBiweeklyReportSimple();
        }
    }

    /**
     * Each month of the year that the database lists gets two fortnight rows: the 1st to the 15th,
     * and the 16th to the month's end. Rows that are empty in both columns are dropped afterwards.
     */
    private void setBiweeklyReportDouble() {
        String date2;

        ArrayList<Integer> monthArray = database.getMonths(year);

        for (int i = 0; i < monthArray.size(); i++) {

            int month = monthArray.get(i);
            // Fortnights are numbered across the year: month 3 gives 5 and 6, and month 12 gives
            // 23 and 24.
            int biweek1 = 2 * month - 1;
            int biweek2 = 2 * month;
            String name = getMonthName(month);
            // Dates of the first and the sixteenth in day/month/year form. The fortnight indexes
            // and the end of the second label are taken from them.
            String date1 = "01/" + func.doubleDigit(month) + "/" + year;
            date2 = "16/" + func.doubleDigit(month) + "/" + year;
            String label2 = " (16-" + func.getLastDayOfMonth(date2) + ")";
            double income1 = getSum("+", "year='" + year + "' AND fortnight='" + biweek1 + "'");
            double income2 = getSum("+", "year='" + year + "' AND fortnight='" + biweek2 + "'");
            double expense1 = getSum("-", "year='" + year + "' AND fortnight='" + biweek1 + "'");
            double expense2 = getSum("-", "year='" + year + "' AND fortnight='" + biweek2 + "'");
            // Two-digit indexes keep text sorting in fortnight order.
            String idx1 = func.doubleDigit(func.getBiweekInteger(date1));
            String idx2 = func.doubleDigit(func.getBiweekInteger(date2));

            // Each row gets the full month name with its day range, and the same text with the
            // month shortened by cutMonth.
            ModelReportDouble modelDouble1 = new ModelReportDouble(name + " (1-15)", cutMonth(name) + " (1-15)", idx1, income1, expense1);
            listDouble.add(modelDouble1);
            ModelReportDouble modelDouble2 = new ModelReportDouble(name + label2, cutMonth(name) + label2, idx2, income2, expense2);
            listDouble.add(modelDouble2);
            sum("+", income1);
            sum("+", income2);
            sum("-", expense1);
            sum("-", expense2);
        }

        // Runs backwards so that removing a row does not shift rows still to be checked.
        for (int i = listDouble.size(); i > 0; i--) {
            ModelReportDouble model = listDouble.get(i - 1);
            if (model.getIncome() == 0d && model.getExpense() == 0d) {
                listDouble.remove(i - 1);
            }
        }

        // Sorts, adds banners and strips padding. Afterwards a date such as "05" reads "5", the
        // value dialogDetail puts in its fortnight filter.
        addBannerReportDouble();
    }

    /**
     * Same as the double version for one sign; rows with a zero amount are dropped.
     */
    private void setBiweeklyReportSimple() {
        String sign = getSign();
        String date2;

        ArrayList<Integer> monthArray = database.getMonths(year);

        for (int i = 0; i < monthArray.size(); i++) {

            int month = monthArray.get(i);
            int biweek1 = 2 * month - 1;
            int biweek2 = 2 * month;
            String name = getMonthName(month);
            String date1 = "01/" + func.doubleDigit(month) + "/" + year;
            date2 = "16/" + func.doubleDigit(month) + "/" + year;
            String label2 = " (16-" + func.getLastDayOfMonth(date2) + ")";
            double amount1 = getSum(sign, "year='" + year + "' AND fortnight='" + biweek1 + "'");
            double amount2 = getSum(sign, "year='" + year + "' AND fortnight='" + biweek2 + "'");
            String idx1 = func.doubleDigit(func.getBiweekInteger(date1));
            String idx2 = func.doubleDigit(func.getBiweekInteger(date2));

            ModelReportSimple modelSimple1 = new ModelReportSimple(name + " (1-15)", cutMonth(name) + " (1-15)", idx1, sign, amount1);
            listSimple.add(modelSimple1);
            ModelReportSimple modelSimple2 = new ModelReportSimple(name + label2, cutMonth(name) + label2, idx2, sign, amount2);
            listSimple.add(modelSimple2);
            sum(sign, amount1);
            sum(sign, amount2);
        }

        for (int i = listSimple.size(); i > 0; i--) {
            ModelReportSimple model = listSimple.get(i - 1);
            if (model.getAmount() == 0d) {
                listSimple.remove(i - 1);
            }
        }

        addBannerReportSimple();
    }

    /**
     * Rows are the days of the selected month and year, and the graph title names them.
     */
    private void setDailyReport() {
        sheetName = func.getstr(R.string.report_title_daily);
        titleGraph = sheetName + " - " + nameMonth + " " + year;

        if (type == DOUBLE_REPORT) {
            // The double build reads all movements of the month and the simple build only those of
            // the chosen sign, both ordered by date_idx so that days arrive in order.
            cursor = getCursor("AND year='" + year + "' AND month='" + month + "'", "date_idx, sign");
            setDailyReportDouble();
        } else {
            cursor = getCursor("AND year='" + year + "' AND month='" + month + "' AND sign='" + getSign() + "'", "date_idx");
            setDailyReportSimple();
        }
    }

    /**
     * The first pass adds one row per distinct day, in cursor order, with zero amounts and a
     * banner counted per new day. The second pass gives each non-banner row its income and expense
     * sums and adds them to the totals. The range report uses this builder as well.
     */
    private void setDailyReportDouble() {
        double income, expense;

        if (cursor.moveToFirst()) {
            do {
                String date = getString("date");
                // Key used to find the day's row again when more movements of the same day follow.
                String index = func.getCompleteDate(date);
                int i = searchDouble(index);
                if (i == -1) {
                    String label = func.getDayString(date);
                    ModelReportDouble model = new ModelReportDouble(index, label, date, 0d, 0d);
                    listDouble.add(model);
                    setAdReportList(date);
                }
            } while (cursor.moveToNext());
        }

        if (!listDouble.isEmpty()) {
            for (int i = 0; i < listDouble.size(); i++) {

                ModelReportDouble model = listDouble.get(i);

                if (!model.isAd()) {
                    String date = model.getDate();
                    income = getSum("+", "date='" + date + "'");
                    expense = getSum("-", "date='" + date + "'");

                    model.setIncome(income);
                    model.setExpense(expense);
                    listDouble.set(i, model);

                    sum("+", income);
                    sum("-", expense);
                }
            }
        }
    }

    /**
     * Same two passes for one sign. The row takes its sign from the first movement of the day, and
     * the cursor already holds only one sign.
     */
    private void setDailyReportSimple() {
        double amount;

        if (cursor.moveToFirst()) {
            do {
                String date = getString("date");
                String index = func.getDateToDisplay(date);
                String sign = getString("sign");
                int i = searchSimple(index);
                if (i == -1) {
                    String label = func.getDayString(date);
                    ModelReportSimple model = new ModelReportSimple(index, label, date, sign, 0d);
                    listSimple.add(model);
                    setAdReportList(date);
                }
            } while (cursor.moveToNext());
        }

        if (!listSimple.isEmpty()) {
            for (int i = 0; i < listSimple.size(); i++) {

                ModelReportSimple model = listSimple.get(i);

                if (!model.isAd()) {
                    String date = model.getDate();
                    // Summed under the row's own sign.
                    amount = getSum(model.getSign(), "date='" + date + "'");
                    model.setAmount(amount);
                    listSimple.set(i, model);
                    sum(model.getSign(), amount);
                }
            }
        }
    }

    /**
     * The spinners are checked for null but the two buttons are not, so this needs onCreateView to
     * have run.
     */
    private void setEnableControls(boolean enable) {
        if (spinnerType != null) {
            spinnerType.setEnabled(enable);
        }

        if (spinnerPeriod != null) {
            spinnerPeriod.setEnabled(enable);
        }

        if (spinnerLeft != null) {
            spinnerLeft.setEnabled(enable);
        }

        if (spinnerRight != null) {
            spinnerRight.setEnabled(enable);
        }

        buttonExport.setEnabled(enable);
        buttonGraph.setEnabled(enable);
    }

    /**
     * Same title rule as the fortnight report.
     */
    private void setMonthlyReport() {
        sheetName = func.getstr(R.string.report_title_monthly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) {
            setMonthlyReportDouble();
        } else {
            setMonthlyReportSimple();
        }
    }

    /**
     * Adds one row per month the database lists for the year, with its income and expense sums.
     * Empty months are dropped in reverse as in the fortnight report, then addBannerReportDouble
     * sorts and adds banners.
     */
    private void setMonthlyReportDouble() {
        double income, expense;
        // Kept in the field so that createReport or onDestroy closes it.
        cursor = getCursor("AND year='" + year + "'", "month, sign");
        ArrayList<Integer> monthArray = database.getMonths(year);

        for (int i = 0; i < monthArray.size(); i++) {

            int month = monthArray.get(i);
            String name = getMonthName(month);
            income = getSum("+", "year='" + year + "' AND month='" + month + "'");
            expense = getSum("-", "year='" + year + "' AND month='" + month + "'");

            ModelReportDouble model = new ModelReportDouble(name, name, func.doubleDigit(month), income, expense);
            listDouble.add(model);
            sum("+", income);
            sum("-", expense);
        }

        for (int i = listDouble.size(); i > 0; i--) {
            ModelReportDouble model = listDouble.get(i - 1);
            if (model.getIncome() == 0d && model.getExpense() == 0d) {
                listDouble.remove(i - 1);
            }
        }

        addBannerReportDouble();
    }

    /**
     * Same as the double version for one sign; months with a zero amount are dropped.
     */
    private void setMonthlyReportSimple() {
        double amount;
        String sign = getSign();
        cursor = getCursor("AND year='" + year + "' AND sign='" + sign + "'", "month");
        ArrayList<Integer> listMonth = database.getMonths(year);

        for (int i = 0; i < listMonth.size(); i++) {

            int month = listMonth.get(i);
            String name = getMonthName(month);
            amount = getSum(sign, "year='" + year + "' AND month='" + month + "'");

            ModelReportSimple model = new ModelReportSimple(name, name, func.doubleDigit(month), sign, amount);
            listSimple.add(model);
            sum(sign, amount);
        }

        for (int i = listSimple.size(); i > 0; i--) {
            ModelReportSimple model = listSimple.get(i - 1);
            if (model.getAmount() == 0d) {
                listSimple.remove(i - 1);
            }
        }

        addBannerReportSimple();
    }

    /**
     * Each movement on dateReport becomes its own row, with its category as concept and its
     * detail, account and that account's ISO code. Totals are left to updateBalance on the UI
     * thread.
     */
    private void setReportByDay() {
        sheetName = func.getstr(R.string.report_title_per_day);
        titleGraph = sheetName + " - " + func.getDateToDisplay(dateReport);

        // The three types differ only in the sign filter; rows go to listSimple in every case.
        switch (type) {
            case DOUBLE_REPORT:
                cursor = getCursor("AND date='" + dateReport + "'", "date_idx");
                break;
            case INCOME_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' AND sign='+'", "date_idx");
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' AND sign='-'", "date_idx");
                break;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    double amount = getAmount();
                    String concept = getString("category");
                    String sign = getString("sign");
                    String detail = getString("detail");
                    String account = getString("account");
                    String isoCode = database.getISOCodeFromAccount(account);
                    Log.i(TAG, concept + ", " + amount + " " + sign);

                    // By-day rows have an empty label and carry dateReport as their date.
                    ModelReportSimple model = new ModelReportSimple(concept, "", dateReport, sign, amount, detail, account, isoCode);
                    listSimple.add(model);
                    setAdReportList(dateReport);
                } while (cursor.moveToNext());
            }
        } catch (NullPointerException e) {
            // Rows added before the exception stay in the list.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Runs the daily builders over a date range.
     */
    private void setReportByPeriod() {
        // The start gets 00:00:00 and the end 23:59:59, so BETWEEN includes both end days in full.
        String idx1 = func.getDateIdx(datePeriod1, "00:00:00");
        String idx2 = func.getDateIdx(datePeriod2, "23:59:59");
        sheetName = func.getstr(R.string.report_title_by_period);
        titleGraph = sheetName + " - " + func.getDateToDisplay(datePeriod1) + " " + func.getstr(R.string.to) + " " + func.getDateToDisplay(datePeriod2);

        switch (type) {
            case DOUBLE_REPORT:
                cursor = getCursor("AND date_idx BETWEEN '" + idx1 + "' AND '" + idx2 + "'", "date_idx");
                setDailyReportDouble();
                break;
            case INCOME_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '" + idx1 + "' AND '" + idx2 + "' AND sign='+'", "date_idx");
                setDailyReportSimple();
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '" + idx1 + "' AND '" + idx2 + "' AND sign='-'", "date_idx");
                setDailyReportSimple();
                break;
        }
    }

    /**
     * Cuts the account text at func.getMaxLength characters and adds "...". With a limit of 20, a
     * text of exactly 20 characters still gets "..." after it.
     */
    private void setTextSelectedAccount(String selectedAccounts) {
        String spacedAccounts;

        if (selectedAccounts.length() >= func.getMaxLength()) {
            spacedAccounts = selectedAccounts.substring(0, func.getMaxLength()) + "...";
            textSelectedAccount.setText(spacedAccounts);
        } else {
            textSelectedAccount.setText(selectedAccounts);
        }
    }

    /**
     * Same title rule as the monthly report.
     */
    private void setWeeklyReport() {
        sheetName = func.getstr(R.string.report_title_weekly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) {
            setWeeklyReportDouble();
        } else {
            setWeeklyReportSimple();
        }
    }

    /**
     * Walks the distinct weeks of the year and gives each a row keyed by its entry in getWeekList,
     * with income and expense sums. It ends with a sort because rows follow the cursor order.
     */
    private void setWeeklyReportDouble() {
        double income, expense;
        List<String> listWeek = func.getWeekList(year);
        cursor = getCursorDistinct("AND year='" + year + "'");

        try {
            if (cursor.moveToFirst()) {
                do {
                    // Week values start at 1. A value of 0, or one past the list size, is skipped;
                    // week 1 maps to the first entry.
                    int i = getWeek() - 1;
                    if (i >= 0 && i < listWeek.size()) {

                        String index = listWeek.get(i);
                        // Skips a week that already has a row.
                        if (searchDouble(index) == -1) {
                            String week = getString("week");
                            // The padded week number, for example "05" for 5, serves as sort key
                            // and banner date. The raw column text is passed alongside it.
                            String label = func.doubleDigit(getWeek());
                            income = getSum("+", "week='" + week + "' AND year='" + year + "'");
                            expense = getSum("-", "week='" + week + "' AND year='" + year + "'");

                            ModelReportDouble model = new ModelReportDouble(index, week, label, income, expense);
                            listDouble.add(model);
                            sum("+", income);
                            sum("-", expense);
                            // Banners are counted in the order weeks arrive; the sort below moves
                            // each one beside the week it copies.
                            setAdReportList(label);
                        }
                    }

                } while (cursor.moveToNext());
            }

            orderListDoubleByDate();

        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Unlike the double version, this walks every movement rather than distinct weeks, and
     * searchSimple keeps one row per week.
     */
    private void setWeeklyReportSimple() {
        List<String> listWeek = func.getWeekList(year);
        cursor = getCursor("AND year='" + year + "' AND sign='" + getSign() + "'", "date_idx");

        if (cursor.moveToFirst()) {
            do {
                int i = getWeek() - 1;
                if (i >= 0 && i < listWeek.size()) {

                    String index = listWeek.get(i);
                    if (searchSimple(index) == -1) {
                        String week = getString("week");
                        String label = func.doubleDigit(getWeek());
                        String sign = getString("sign");
                        double amount = getSum(sign, "week='" + week + "' AND year='" + year + "'");

                        ModelReportSimple model = new ModelReportSimple(index, week, label, sign, amount);
                        listSimple.add(model);
                        sum(sign, amount);
                        setAdReportList(label);
                    }
                }

            } while (cursor.moveToNext());
        }

        // No padding is stripped here, so weekly row dates stay two-digit.
        orderListSimpleByDate();
    }

    /**
     * option selects the date shown first and where the pick goes: 0 the by-day date, 1 the range
     * start, 2 the range end.
     */
    private void showDialogCalendar(TextView textView, int option) {
        String date;

        switch (option) {
            case 1:
                date = datePeriod1;
                break;
            case 2:
                date = datePeriod2;
                break;
            default:
                date = dateReport;
        }

        DialogFragment newFragment = DialogFragmentCalendar.newInstance(context, date,
                (dateSelected) -> onCalendarDateSelected(textView, option, dateSelected));
        // requireNonNull throws if there is no fragment manager.
        FragmentManager fragmentManager = getFragmentManager();
        newFragment.show(Objects.requireNonNull(fragmentManager), "DIALOG_FRAGMENT_CALENDAR");
    }

    private void onCalendarDateSelected(TextView textView, int option, String dateSelected) {
        // An empty result leaves both the text and the dates unchanged.
        if (!dateSelected.isEmpty()) {
            textView.setText(func.getDateToDisplay(dateSelected));

            // Only the by-day date rebuilds at once. Range ends wait for OK in the period dialog.
            switch (option) {
                case 0:
                    dateReport = dateSelected;
                    new asyncUpdate().execute();
                    break;
                case 1:
                    datePeriod1 = dateSelected;
                    break;
                case 2:
                    datePeriod2 = dateSelected;
                    break;
            }
        }
    }

    /**
     * Shows the interstitial only if it has finished loading; otherwise it just logs.
     */
    private void showInterstitial() {
        if (!func.isPRO()) {
            if (interstitialAd != null) {
                Log.i(ADS, "showInterstitial()");
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Log.i(ADS, "interstitial was not loaded");
                }
            }
        }
    }

    /**
     * The click handler treats the last two positions of this list as all accounts and multiple
     * selection.
     */
    private void showPopupAccounts(View anchorView) {
        List<ModelAccounts> listAccount = func.getListRowAccounts(database);
        PopupWindow popup = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);
        listView.setAdapter(new AdapterAccountsSelection(context, func.isTablet(), listAccount));
        listView.setOnItemClickListener((a, v, pos, id) -> onAccountPopupItemClick(popup, listAccount, a, v, pos, id));
        customDialog.displayPopup(popup, anchorView, listView);
    }

    private void onAccountPopupItemClick(PopupWindow popup, List<ModelAccounts> listAccount, AdapterView<?> a, View view, int pos, long id) {
        popup.dismiss();

        if (pos == (listAccount.size() - 1)) {
            // Select all accounts in the list.
            saveAccountSelection(SELECTION_ALL_ACCOUNTS);
            database.selectAllAccounts();
            setAccount("");
        } else if (pos == (listAccount.size() - 2)) {
            // show dialog to select more than 1 account.
            saveAccountSelection(SELECTION_MULTIPLE);
            dialogMultiSelection();
        } else {
            // Select only 1 account in the list.
            saveAccountSelection(SELECTION_ONE_ACCOUNT);
            ModelAccounts model = listAccount.get(pos);
            String account = model.getAccount();
            setAccount(account);
        }
    }

    /**
     * Swings the empty-state layout once for one second. Tapping that layout runs it again.
     */
    private void startAnimation() {
        YoYo.with(Techniques.Swing)
                .duration(1000L)
                .playOn(layoutEmpty);
    }

    /**
     * Any sign other than "+" counts as an expense.
     */
    private void sum(String sign, double amount) {
        if (sign.equals("+")) {
            totalIncome += amount;
        } else {
            totalExpense += amount;
        }
    }

    /**
     * Only used for by-day reports, where each row is one movement. With a single account,
     * amounts are summed as they are. Otherwise, an amount whose ISO code differs from the
     * app's is multiplied by its account's rate. For example, 10 at rate 20 adds 200. Ad rows are
     * skipped.
     */
    private void updateBalance() {
        for (int i = 0; i < listSimple.size(); i++) {
            ModelReportSimple model = listSimple.get(i);

            if (!model.isAd()) {
                String sign = model.getSign();
                String account = model.getAccount();
                double amount = model.getAmount();

                if (accountSelection == SELECTION_ONE_ACCOUNT) {
                    sum(sign, amount);
                } else {
                    double rate = database.getRateFromAccount(account);
                    String isoCode = model.getIsoCode();

                    if (!appIsoCode.equals(isoCode)) {
                        if (sign.equals("+")) {
                            totalIncome += (amount * rate);
                        } else {
                            totalExpense += (amount * rate);
                        }
                    } else {
                        sum(sign, amount);
                    }
                }
            }
        }
    }

    /**
     * Hides the progress view and shows either the list with its totals and currency note, or the
     * empty layout with its animation.
     */
    private void updateControls(boolean isEmpty) {
        layoutProgress.setVisibility(View.GONE);

        if (!isEmpty) {
            buttonGraph.setVisibility(View.VISIBLE);
            buttonExport.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.VISIBLE);
            textIncome.setVisibility(View.VISIBLE);
            textExpense.setVisibility(View.VISIBLE);
            textBalance.setVisibility(View.VISIBLE);

            layoutEmpty.setVisibility(View.GONE);
            textIncome.setText(currency.format(totalIncome));
            textExpense.setText(currency.format(totalExpense));
            textBalance.setText(currency.format(totalIncome - totalExpense));

            if (currency.isCurrencyHidden()) {
                String currencyUsed = func.getstr(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(currencyUsed);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }

        } else {
            buttonGraph.setVisibility(View.INVISIBLE);
            buttonExport.setVisibility(View.INVISIBLE);

            layoutEmpty.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.GONE);
            textIncome.setVisibility(View.INVISIBLE);
            textExpense.setVisibility(View.INVISIBLE);
            textBalance.setVisibility(View.INVISIBLE);
            textCurrencyUsed.setVisibility(View.GONE);

            startAnimation();
        }
    }

    /**
     * Sets the adapter with all rows, banners included. Then, for each data row, it adds graph
     * values, a CSV row and an export row, numbered by list position plus one.
     */
    private void updateListReportDouble() {
        AdapterReportsDouble adapterDouble = new AdapterReportsDouble(context, currency, listDouble);
        listReport.setAdapter(adapterDouble);

        if (!listDouble.isEmpty()) {
            for (int i = 0; i < listDouble.size(); i++) {

                ModelReportDouble model = listDouble.get(i);

                if (!model.isAd()) {
                    listLabels.add(model.getLabel());
                    listIncomes.add(model.getIncome());
                    listExpenses.add(model.getExpense());

                    // Double rows have no detail, so the last CSV column is empty.
                    String[] titles = convertToArray(
                            String.valueOf(i + 1),
                            model.getTitle(),
                            currency.format(model.getIncome()),
                            currency.format(model.getExpense()),
                            "");

                    listCSV.add(titles);
                    listExport.add(new ModelExport(i + 1, model.getTitle(), model.getIncome(), model.getExpense(), ""));
                }
            }

            updateControls(false);
        } else {
            updateControls(true);
        }
    }

    /**
     * Same steps for simple rows; the amount goes to the income or the expense column by its sign.
     */
    private void updateListReportSimple() {
        double income, expense;
        // By-day rows hold concepts and align to the start; period rows align to the end.
        int gravity = period == REPORT_BY_DAY ? Gravity.START : Gravity.END;
        AdapterReportsSimple adapterSimple = new AdapterReportsSimple(context, currency, listSimple, gravity);
        listReport.setAdapter(adapterSimple);

        if (!listSimple.isEmpty()) {
            for (int i = 0; i < listSimple.size(); i++) {

                ModelReportSimple model = listSimple.get(i);

                if (!model.isAd()) {
                    income = 0d;
                    expense = 0d;
                    String sign = model.getSign();

                    if (sign.equals("+")) {
                        income = model.getAmount();
                    } else {
                        expense = model.getAmount();
                    }

                    // The row amount is added to both graph lists.
                    listLabels.add(model.getLabel());
                    listIncomes.add(model.getAmount());
                    listExpenses.add(model.getAmount());

                    String[] elements = convertToArray(
                            String.valueOf(i + 1),
                            model.getConcept(),
                            currency.format(income),
                            currency.format(expense),
                            model.getDetail());

                    listCSV.add(elements);
                    listExport.add(new ModelExport(i + 1, model.getConcept(), income, expense, model.getDetail()));
                }
            }

            updateControls(false);
        } else {
            updateControls(true);
        }
    }

    /**
     * Sets nameMonth for months 1 to 12; any other value leaves the name as it was.
     */
    private void updateNameMonth() {
        List<String> listMonths = func.getListFromResource(R.array.months);

        try {
            if (month - 1 >= 0 && month - 1 <= 11) {
                nameMonth = listMonths.get(month - 1);
            }
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());
            nameMonth = listMonths.get(0);
            month = 1;
        }
    }

    /**
     * Controls come back on before drawing.
     */
    private void updateViews() {
        setEnableControls(true);

        // By-day totals are added here on the UI thread, because setReportByDay leaves them at
        // zero.
        if (period == REPORT_BY_DAY) {
            updateBalance();
            updateListReportSimple();
            // Must come after updateListReportSimple, whose updateControls(false) makes the graph
            // button visible.
            buttonGraph.setVisibility(View.INVISIBLE);
        } else {
            if (type == DOUBLE_REPORT) {
                updateListReportDouble();
            } else {
                updateListReportSimple();
            }
        }
    }
    //endregion

    //region Inner classes
    @SuppressLint("StaticFieldLeak")
    private class asyncUpdate extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the build. It shows the progress view and disables the
            // controls.
            lastUpdate = this;
            prepareViews();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // If a build is already in progress, this task skips createReport. The flag is cleared
            // as soon as the build is done, so a task queued behind this one builds as well.
            if (!isWorking) {
                isWorking = true;
                createReport();
                isWorking = false;
            }

            // onPostExecute does not read this result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Called before the checks below, so it runs for every finished task, whether or not
            // that task draws.
            showInterstitial();

            // The task can finish after the fragment has left the screen. Widgets are only touched
            // while the fragment is added and still has a view. Only the last task started draws:
            // an earlier one would draw the lists that the later one is filling.
            if (isFragmentSafe() && !isCancelled() && lastUpdate == this) {
                updateViews();
            }
        }
    }
    //endregion

    //region Utils
    private String[] convertToArray(String idx, String concept, String income, String expense, String detail) {
        // Column order of a CSV row: number, concept or title, income, expense, detail.
        String[] elements = new String[5];
        elements[0] = idx;
        elements[1] = concept;
        elements[2] = income;
        elements[3] = expense;
        elements[4] = detail;
        return elements;
    }
    //endregion
}
