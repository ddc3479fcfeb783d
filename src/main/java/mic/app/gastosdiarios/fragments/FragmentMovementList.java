/*
 * Shows the list of money movements for the chosen year, month, accounts, sign filter, category
 * and search text, with a balance under it. Each change of selection (the month and year dialogs,
 * the accounts popup, the menu popup, the category list, the search box) updates fields and calls
 * updateAdapter. updateAdapter rebuilds the cursor through getCursor, swaps it into the
 * AdapterList and starts asyncUpdateBalance to compute the total off the UI thread. getCursor
 * stores the sum clause in preferences and sets whereArgs, and the balance task reads both when it
 * is built, so getCursor must run first. Toolbar buttons are static views of ActivityMain wired in
 * onCreateView, and the host activity must implement OnUpdateToolbarListener.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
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

public class FragmentMovementList extends Fragment {

    /**
     * Static, so the flag is shared by every instance and read by other classes through
     * isSearchModeEnable; getCursor uses it to choose the search query.
     */
    private static boolean searchMode;
    /**
     * Also static; setSignFilter sets it true for any sign other than "*", and isFilterModeEnable
     * exposes it.
     */
    private static boolean filterMode;

    /**
     * Positions in the popup menu; they must match the order of items built in getListMenu, since
     * popupMenuItem switches on the clicked position.
     */
    private static final int ACTION_SHARE = 0;
    private static final int ACTION_ORDER_ASC = 1;
    private static final int ACTION_ORDER_DES = 2;
    private static final int ACTION_FILTER_INCOME = 3;
    private static final int ACTION_FILTER_EXPENSE = 4;
    private static final int ACTION_FILTER_TRANSFER = 5;

    /**
     * Year value meaning no year restriction: getCursor and getWhereSum drop the year clause when
     * year equals it.
     */
    private static final int ALL_YEARS = 0;
    /**
     * Page indexes written under pager_index by startActivityAddRecords; LAST_FRAGMENT is used by
     * the single floating button.
     */
    private static final int FRAGMENT_ADD_INCOME = 0;
    private static final int FRAGMENT_ADD_EXPENSE = 1;
    private static final int FRAGMENT_TRANSFER = 2;
    private static final int LAST_FRAGMENT = 3;

    /**
     * Values stored under account_selection by saveAccountSelection.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    private static final String ADS = "ADVERTISING";
    private static final String TAG = "MOVEMENT_LIST";
    private static final int TEXT_MEDIUM = 1;

    /**
     * Loaded from filters_enabled; when false and search mode is off, getCursor leaves both the
     * query and the sum clause as empty strings.
     */
    private boolean filters = true;
    /**
     * Set and cleared in asyncUpdateBalance.doInBackground; volatile so a task on another
     * background thread sees the latest value.
     */
    private volatile boolean isWorking = false;

    /**
     * month is 1 to 12 for a single month and 13 when All is picked (see dialogMonthSelected);
     * year equals ALL_YEARS for all years.
     */
    private int month, year;

    private Context context;
    private Activity activity;

    /**
     * The cursor currently shown by adapter; replaced on each updateAdapter and closed in
     * onDestroy.
     */
    private Cursor cursor;
    private AdapterList adapter;
    private CustomDialog customDialog;
    private TextView textBalance;
    private TextView textCurrencyUsed;
    private TextView textSelectedAccount;
    private TextView spinnerMonth;
    private TextView spinnerYear;
    private SharedPreferences preferences;
    private OnUpdateToolbarListener commander;

    private Database database;
    private Currency currency;
    private Function func;

    private InterstitialAd interstitialAd;

    /**
     * signFilter is one of "*", "+", "-" or "transfers"; category equals the localized All string
     * when no category is chosen; order is ASC or DESC and is applied to date_idx.
     */
    private String category, nameMonth, order, signFilter, searchText = "";
    /** The values of the ?s in the list's query and sum (the category), set with them in getCursor. */
    private String[] whereArgs = {};

    private void startActivityAddRecords(int fragmentNumber) {
        // Guard so a click arriving after the fragment is detached does not start an activity
        // without a host.
        if (activity != null && isAdded()) {
            // The page index is stored before the activity is started.
            preferences.edit().putInt("pager_index", fragmentNumber).apply();
            startActivity(new Intent(activity, ActivityAddRecords.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        }
    }

    private void getListYears() {
        String valor = spinnerYear.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // Years come from the database newest first; All is appended as the last choice.
        List<String> list = database.getYears("DESC");
        list.add(func.getstr(R.string.all));
        ListView listView = func.createListToChoose(dialog, valor, list);
        listView.setOnItemClickListener((parent, view, position, id) ->
                dialogYearSelected(list, dialog, parent, view, position, id));
    }

    private void dialogYearSelected(List<String> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // The All entry is also passed through strToInt; only the value ALL_YEARS removes the year
        // clause in getCursor and getWhereSum.
        String year = list.get(position);
        spinnerYear.setText(year);
        this.year = func.strToInt(year);
        // The new year is persisted, then updateAdapter(true) may show an interstitial and
        // rebuilds the list and balance.
        saveChanges();
        updateAdapter(true);
        dialog.dismiss();
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "HardCodedStringLiteral"})
    private void dialogShare() {
        // Exports only when the current filtered cursor has rows; otherwise an attention dialog is
        // shown.
        if (cursor.getCount() > 0) {
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromMovementList(cursor);
        } else {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
    }

    private void dialogMonthSelected(List<String> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // Positions are zero based; with the twelve month names updateNameMonth expects, the
        // appended All item sits at position 12 and gives month 13, which updateNameMonth maps
        // back to All.
        month = position + 1;
        nameMonth = list.get(position);
        spinnerMonth.setText(nameMonth);

        saveChanges();
        updateAdapter(true);
        dialog.dismiss();
    }

    private void getListMonths() {
        String valor = spinnerMonth.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = getMonths();
        // All is appended after the month names, so its position follows the last month.
        list.add(func.getstr(R.string.all));
        ListView listView = func.createListToChoose(dialog, valor, list);
        listView.setOnItemClickListener((parent, view, position, id) ->
                dialogMonthSelected(list, dialog, parent, view, position, id));
    }

    /**
     * Devuelve un cursor que sirve para generar la lista
     */
    private Cursor getCursor() {

        // year and month are built into the SQL as quoted literals; only the category travels as a
        // ? bound through whereArgs.
        String yearCondition = "year='" + year + "'";
        String monthCondition = " AND month='" + month + "'";
        String categoryCondition = " AND category=?";
        String categoryAll = func.getstr(R.string.all);
        // The category is compared with the localized All string, so isAll decides whether the
        // category condition and its bound value are used at all.
        boolean isAll = category.equals(categoryAll);

        String sum = "";
        // Reset on every call so a value left from an earlier category query never pairs with a
        // query that has no ?.
        whereArgs = new String[0];

        if (isAll) categoryCondition = "";
        // nameMonth holds All when month 13 was chosen, which removes the month clause.
        if (nameMonth.equals(categoryAll)) monthCondition = "";

        String whereAnd = " AND ";

        // With no year clause the joining AND is dropped too, so the accounts SQL is followed
        // directly by monthCondition, which carries its own leading AND; with both All, the query
        // is the accounts SQL alone.
        if (year == ALL_YEARS) {
            yearCondition = "";
            whereAnd = "";
        }

        String query = "";

        // Search mode ignores signFilter and category; it matches detail against the typed text
        // within the same year and month.
        if (searchMode) {
            // With no text typed, the query and the sum both use one fixed detail comparison
            // instead of a LIKE.
            if (searchText.isEmpty()) {
                query = "detail='&%$#'";
                sum = "detail='&%$#'";
            } else {
                // escapa las comillas simples del texto buscado
                String search = searchText.replace("'", "''");

                // Example: typing it's gives detail LIKE '%it''s%' after the quote doubling above.
                query = database.getSqlAccounts() + whereAnd + yearCondition + monthCondition +
                        " AND detail LIKE '%" + search + "%'";

                // The sum repeats the same year, month and LIKE conditions through getWhereSum,
                // without the accounts SQL.
                sum = getWhereSum("detail LIKE '%" + search + "%'");
            }
        } else {

            // When filters are off and search mode is off, neither branch runs, so query and sum
            // stay empty.
            if (filters) {
                if (signFilter.equals("*")) {
                    // "*" shows every movement of the period in the selected accounts; the
                    // category is not applied here.
                    query = database.getSqlAccounts() + whereAnd + yearCondition + monthCondition;

                    sum = getWhereSum("");
                } else {

                    if (signFilter.equals("+")) {

                        // categoryCondition is empty when isAll, so the ? appears exactly when
                        // whereArgs gets the category; query and sum then each hold as many
                        // placeholders as whereArgs has values, one or zero.
                        query = database.getSqlAccounts() + whereAnd + yearCondition + monthCondition +
                                categoryCondition + " AND sign='+'";

                        sum = isAll ? getWhereSum("") : getWhereSum("category=?");
                        if (!isAll) whereArgs = new String[]{category};
                    }

                    // Same shape as the income branch, with sign '-'.
                    if (signFilter.equals("-")) {

                        query = database.getSqlAccounts() + whereAnd + yearCondition + monthCondition +
                                categoryCondition + " AND sign='-'";

                        sum = isAll ? getWhereSum("") : getWhereSum("category=?");
                        if (!isAll) whereArgs = new String[]{category};
                    }

                    if (signFilter.equals("transfers")) {

                        // Transfers ignore the category, so whereArgs stays empty.
                        query = database.getSqlAccounts() + whereAnd + yearCondition + monthCondition +
                                " AND transfer='1'";

                        sum = getWhereSum("transfer='1'");
                    }
                }
            }
        }

        Log.i("LISTA_MOVIMIENTOS", "*******************************************************************************************");
        Log.i("LISTA_MOVIMIENTOS", "sum: " + sum);

        // asyncUpdateBalance reads "sum_where" back from preferences, so this write must happen
        // before the task is created. apply() updates the in-memory values at once.
        preferences.edit().putString("sum_where", sum).apply();
        // The query and its ordering are also kept in preferences under cursor_where and
        // cursor_order.
        preferences.edit().putString("cursor_where", query).apply();
        preferences.edit().putString("cursor_order", "date_idx " + order).apply();

        // whereArgs binds the ? of categoryCondition; rows are ordered by date_idx in the chosen
        // direction.
        return database.getCursorWhere("table_movements", "*", query, "date_idx " + order, whereArgs);
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private List<ModelImageText> getListMenu() {
        // Items are added in the order of the ACTION_* constants, which popupMenuItem relies on.
        List<ModelImageText> list = new ArrayList<>();

        list.add(new ModelImageText(R.drawable.action_share, R.string.popup_menu_03));
        list.add(new ModelImageText(R.drawable.action_order_asc, R.string.popup_menu_04));
        list.add(new ModelImageText(R.drawable.action_order_des, R.string.popup_menu_05));

        list.add(new ModelImageText(R.drawable.simple_income_enabled, R.string.popup_menu_06));
        list.add(new ModelImageText(R.drawable.simple_expense_enabled, R.string.popup_menu_07));
        list.add(new ModelImageText(R.drawable.action_transfer, R.string.popup_menu_08));

        return list;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private ArrayList<String> getMonths() {
        // Builds a new modifiable list on each call so getListMonths can append All to it.
        String[] strings = getResources().getStringArray(R.array.months);
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, strings);

        return list;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private double getSum(String whereClauseSum, String sign, String[] args) {
        // Both branches call getSumMultiCurrency with the same clause and values; only the sign
        // differs, an empty sign being passed as "". The third argument is a label built from the
        // class name.
        if (sign.isEmpty()) {
            return database.getSumMultiCurrency("", whereClauseSum, getClass().getSimpleName() + " (553)", args);
        }

        return database.getSumMultiCurrency(sign, whereClauseSum, getClass().getSimpleName() + " (555)", args);
    }

    /*
            Arma con el mismo criterio de año y mes de la funcion que devuelve el Cursor
            la sentencia para calcular los resultados

            param field es una condicion adicional que se agrega a la sentencia.
         */
    @SuppressWarnings("HardCodedStringLiteral")
    private String getWhereSum(String field) {
        // Uses the same year and month rules as getCursor but without leading ANDs, so the result
        // stands alone as a clause, joined to field with AND only where parts exist.
        String yearCondition = "year='" + year + "'";
        String monthCondition = "month='" + month + "'";
        String categoryAll = func.getstr(R.string.all);

        if (year == ALL_YEARS) {
            yearCondition = "";
        }

        if (nameMonth.equals(categoryAll)) {
            monthCondition = "";
        }

        String sum;
        // Example: year ALL_YEARS, month 3 and field transfer='1' give month='3' AND transfer='1';
        // both periods All with an empty field give an empty string.
        if (yearCondition.isEmpty() && monthCondition.isEmpty()) {
            sum = field;
        } else if (yearCondition.isEmpty()) {
            if (!field.isEmpty()) {
                sum = monthCondition + " AND " + field;
            } else {
                sum = monthCondition;
            }
        } else if (monthCondition.isEmpty()) {
            if (!field.isEmpty()) {
                sum = yearCondition + " AND " + field;
            } else {
                sum = yearCondition;
            }
        } else {
            sum = yearCondition + " AND " + monthCondition + (!field.isEmpty() ? " AND " + field : "");
        }

        return sum;
    }

    /*
        Activa o desactiva la cuenta elegida en el dialog de seleccion multiple
         */
    private void onMultiAccountItemClick(List<ModelAccounts> rowList, AdapterAccountsSelection adapter, AdapterView<?> parent, View view, int position, long id) {
        // Each click writes the new state to the database at once; the row model is updated as
        // well so the adapter redraws the row.
        ModelAccounts accounts = rowList.get(position);
        String account = accounts.getAccount();

        if (accounts.isSelected()) {
            database.unSelectAccount(account);
            accounts.setSelected(false);
        } else {
            database.selectAccount(account);
            accounts.setSelected(true);
        }

        rowList.set(position, accounts);
        adapter.notifyDataSetChanged();
    }

    public static boolean isFilterModeEnable() {
        return filterMode;
    }

    private boolean isFragmentSafe() {
        // True only while the fragment is attached, not being removed and still has a view;
        // asyncUpdateBalance checks it before touching views.
        return !isRemoving() && getActivity() != null && !isDetached()
                && isAdded() && getView() != null;
    }

    public static boolean isSearchModeEnable() {
        return searchMode;
    }

    /*
    Muestra todas las cuentas para poder seleccionar varias a la vez
     */
    private void dialogMultiSelection() {
        // Each row carries its selected state, which onMultiAccountItemClick flips.
        List<ModelAccounts> rowList = database.getListRowAccounts(false, false);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_accounts, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection baseAdapter = new AdapterAccountsSelection(context, func.isTablet(), rowList);
        // Not cancelable, so the dialog closes only through OK and only when at least one account
        // is selected.
        dialog.setCancelable(false);

        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onMultiAccountItemClick(rowList, baseAdapter, parent, view, position, id));

        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(view -> {
            List<String> list = database.getListSelectedAccounts();

            if (list.isEmpty()) {
                customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // A multi-selection that ends with exactly one account is recorded as
                // SELECTION_ONE_ACCOUNT, replacing the SELECTION_MULTIPLE saved when the dialog
                // was opened.
                if (list.size() == 1) {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }
                // An empty name keeps the database selection made in the dialog and only refreshes
                // the label and the list.
                setAccount("");
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an Activity implementing OnUpdateToolbarListener, or these casts throw
        // ClassCastException.
        this.activity = (Activity) context;
        this.context = context;
        commander = (OnUpdateToolbarListener) activity;
    }

    @SuppressWarnings({"NullableProblems", "HardCodedStringLiteral", "SameReturnValue"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance is retained across configuration changes, so fields such as cursor
        // can outlive a view and are still set in the next onCreateView.
        setRetainInstance(true);

        View rootView = inflater.inflate(R.layout.fragment_movement_list, container, false);

        currency = new Currency(context);
        func = new Function(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        preferences = func.getSharedPreferences();
        Theme theme = new Theme(context, rootView);

        // These buttons are static views of ActivityMain; each view creation sets their listeners
        // again, replacing earlier ones.
        ActivityMain.actionButtonAccount.setOnClickListener(view -> showPopupAccounts(ActivityMain.toolbar));
        ActivityMain.actionButtonSearch.setOnClickListener(view -> searchModeEnable(true));
        ActivityMain.actionButtonMenu.setOnClickListener(view -> showPopupMenu(ActivityMain.toolbar));
        ActivityMain.actionButtonShare.setOnClickListener(view -> dialogShare());

        // signFilter and category always start unfiltered, while month, year, order and filters
        // come back from preferences, with the current month and year as defaults.
        signFilter = "*";
        category = func.getstr(R.string.all);

        month = preferences.getInt("list_month_number", func.getMonthInteger(func.getDate()));
        year = preferences.getInt("list_year_number", func.getYearInteger(func.getDate()));
        order = preferences.getString("list_order", "ASC");
        filters = preferences.getBoolean("filters_enabled", true);

        // Derives nameMonth from month, so month must be loaded first.
        updateNameMonth();

        ActivityMain.spinnerCategories.setText(category);

        theme.setLayoutMain(R.id.layoutMain);

        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        setTextSelectedAccount(func.getSelectedAccounts(database));

        spinnerMonth = theme.setSpinner(R.id.spinnerMonth);
        spinnerYear = theme.setSpinner(R.id.spinnerYear);
        spinnerMonth.setText(nameMonth);
        spinnerYear.setText(year == ALL_YEARS ? func.getstr(R.string.all) : String.valueOf(year));

        // This first cursor is unfiltered; onResume replaces it through updateAdapter with the
        // filtered one. A view made again closes the cursor of the adapter it replaces.
        if (cursor != null) cursor.close();
        cursor = database.getCursor("SELECT * FROM TABLE_MOVEMENTS");

        int fontSize = TEXT_MEDIUM;
        boolean icon = true;

        // Font size and icon flag are fixed here.
        adapter = new AdapterList(context, cursor, database, func, currency, fontSize, icon);

        ListView listView = theme.setListView(R.id.listMovements, 5);
        listView.setAdapter(adapter);

        textBalance = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);

        // Warns on each view creation while filters are off.
        if (!filters)
            customDialog.createDialog(R.string.text_empty, "The filters are disabled",
                    R.layout.dialog_information);

        // Clicking a row opens the record menu for that row id.
        listView.setOnItemClickListener((parentAdapterView, view, position, id) ->
                menuRecords(parentAdapterView, view, position, id));

        spinnerMonth.setOnClickListener(view -> getListMonths());
        spinnerYear.setOnClickListener(view -> getListYears());

        //noinspection SpellCheckingInspection
        ActivityMain.imageCancelFilter.setOnClickListener(view -> setSignFilter("*"));
        ActivityMain.spinnerCategories.setOnClickListener(view -> showListCategories());
        ActivityMain.imageCancelSearch.setOnClickListener(view -> searchModeEnable(false));

        // onTextChanged runs before afterTextChanged, so searchText already holds the new text
        // when updateAdapter builds the query.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable text) {
                updateAdapter(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s.toString();
            }
        };

        ActivityMain.editSearch.addTextChangedListener(textWatcher);
        // The interstitial is requested once per view creation and shown later from
        // updateAdapter(true).
        requestNewInterstitial();

        return rootView;
    }

    @SuppressLint("StaticFieldLeak")
    private class asyncUpdateBalance extends AsyncTask<Void, Void, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private double total;
        // The sum clause and its values are taken together on the UI thread, when the list that
        // getCursor has just built starts this task.
        private final String sum = preferences.getString("sum_where", "");
        private final String[] args = whereArgs;

        @SuppressWarnings("HardCodedStringLiteral")
        @Override
        protected Boolean doInBackground(Void... params) {
            // isWorking is a fragment field, so only one task at a time runs the sums. It is
            // cleared as soon as they are done, so a task queued behind this one sums as well.
            if (!isWorking) {
                isWorking = true;

                // "*" shows income minus expense; any other filter, including transfers, is passed
                // to getSum as the sign. Example: income 150 and expenses 40 give 110.
                if (signFilter.equals("*")) {
                    total = getSum(sum, "+", args) - getSum(sum, "-", args);
                } else {
                    total = getSum(sum, signFilter, args);
                }
                isWorking = false;
                return true;
            }

            // Another task is summing: this one has no total to write.
            return false;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A task that skipped the sums leaves the text to the task that ran them.
            if (!aBoolean) return;

            // The view may be gone, or the task cancelled, by the time the sums finish.
            if (isFragmentSafe() && !isCancelled()) {
                textBalance.setText(currency.format(total));

                // When isCurrencyHidden is true, the ISO code is shown under its own label;
                // otherwise that label is hidden.
                if (currency.isCurrencyHidden()) {
                    String textoMoneda = func.getstr(R.string.currency_used) + " " +
                            currency.getIsoCode();

                    textCurrencyUsed.setText(textoMoneda);
                    textCurrencyUsed.setVisibility(View.VISIBLE);
                } else {
                    textCurrencyUsed.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the old total so a stale value is not shown while the new one is computed.
            textBalance.setText("");
        }
    }

    private void menuRecords(AdapterView<?> adapterView, View view, int posicion, long id) {
        // MenuRecords gets the adapter, the row id, the sign filter, the values bound by the last
        // getCursor and the balance view.
        MenuRecords menu = new MenuRecords(context, adapter);

        menu.setValues(id, signFilter);
        menu.setArgs(whereArgs);
        menu.setTotal(textBalance);

        menu.show(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor is closed with the fragment rather than the view, since the instance is
        // retained.
        if (cursor != null) cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list and balance on each resume without an interstitial.
        updateAdapter(false);
        new SetAnalytics(context);

        // 1 wires the single floating button to open the add screen at LAST_FRAGMENT; 2 wires
        // three separate buttons; any other value sets none of these listeners.
        int floatingButton = preferences.getInt("floating_button", 1);

        if (floatingButton == 1) {
            ActivityMain.floatingActionButton.setOnClickListener(view -> {
                // The floating menu is closed before the add screen starts.
                ActivityMain.actionMenu.close(true);
                startActivityAddRecords(LAST_FRAGMENT);
            });
        }

        if (floatingButton == 2) {
            ActivityMain.buttonAddIncome.setOnClickListener(view -> {
                ActivityMain.actionMenu.close(true);
                startActivityAddRecords(FRAGMENT_ADD_INCOME);
            });

            ActivityMain.buttonAddExpense.setOnClickListener(view -> {
                ActivityMain.actionMenu.close(true);
                startActivityAddRecords(FRAGMENT_ADD_EXPENSE);
            });

            ActivityMain.buttonTransfer.setOnClickListener(view -> {
                ActivityMain.actionMenu.close(true);
                startActivityAddRecords(FRAGMENT_TRANSFER);
            });
        }

        // One-shot flag: cleared before the export so it runs once each time it is set; it exports
        // the cursor updateAdapter has just rebuilt.
        boolean save = preferences.getBoolean("dropbox_continue", false);

        if (save) {
            preferences.edit().putBoolean("dropbox_continue", false).apply();
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromMovementList(cursor);
        }
    }

    private void showPopupAccounts(View view) {
        // The two last rows are special: the second to last opens multi-selection and the last
        // selects all accounts (see popupAccountsItem).
        List<ModelAccounts> rowList = func.getListRowAccounts(database);
        PopupWindow popupWindow = customDialog.buildPopupWindow(view);
        ListView listView = new ListView(context);

        listView.setAdapter(new AdapterAccountsSelection(context, func.isTablet(), rowList));
        listView.setOnItemClickListener((parent, v, position, id) ->
                popupAccountsItem(popupWindow, rowList, parent, v, position, id));

        customDialog.displayPopup(popupWindow, view, listView);
    }

    private void popupAccountsItem(PopupWindow popupWindow, List<ModelAccounts> rowList, AdapterView<?> parentAdapterView, View view, int position, long id) {
        // Dismissed first, since the branches below may open a dialog.
        popupWindow.dismiss();

        // Example: with five rows, position 4 selects all, position 3 opens the multi-selection
        // dialog and positions 0 to 2 pick one account.
        if (position == rowList.size() - 1) {
            saveAccountSelection(SELECTION_ALL_ACCOUNTS);
            database.selectAllAccounts();
            setAccount("");
        } else if (position == rowList.size() - 2) {
            saveAccountSelection(SELECTION_MULTIPLE);
            dialogMultiSelection();
        } else {
            saveAccountSelection(SELECTION_ONE_ACCOUNT);
            String selectedAccount = rowList.get(position).getAccount();
            setAccount(selectedAccount);
        }
    }

    private void showPopupMenu(View view) {
        List<ModelImageText> rowList = getListMenu();
        PopupWindow popupWindow = customDialog.buildPopupWindow(view);
        ListView listView = new ListView(context);

        listView.setAdapter(new AdapterImageText(context, func.isTablet(), rowList, true));
        listView.setOnItemClickListener((adapterView, v, position, id) ->
                popupMenuItem(popupWindow, adapterView, v, position, id));

        popupWindow.setContentView(listView);

        View popupView = popupWindow.getContentView();
        // Offsets the popup so its right edge lines up with the anchor's right edge, using the
        // measured width of the list.
        int x = view.getWidth() - popupView.getMeasuredWidth();
        int y = 0;

        popupWindow.showAsDropDown(view, x, y);
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void popupMenuItem(PopupWindow popupWindow, AdapterView<?> parent, View view, int position, long id) {
        // Positions follow getListMenu; a position outside 0 to 5 only dismisses the popup.
        switch (position) {
            case ACTION_SHARE:
                dialogShare();
                break;

            case ACTION_ORDER_ASC:
                setOrder("ASC");
                break;

            case ACTION_ORDER_DES:
                setOrder("DESC");
                break;

            case ACTION_FILTER_INCOME:
                setSignFilter("+");
                break;

            case ACTION_FILTER_EXPENSE:
                setSignFilter("-");
                break;

            case ACTION_FILTER_TRANSFER:
                setSignFilter("transfers");
                break;
        }

        popupWindow.dismiss();
    }

    private void searchModeEnable(boolean enable) {
        // Stored in the static flag that getCursor reads.
        setSearchModeEnable(enable);

        // The search text is cleared both when entering and when leaving search mode.
        searchText = "";
        ActivityMain.editSearch.setText(searchText);

        if (enable) {
            // Entering search resets the sign filter, so the balance task sums income minus
            // expense.
            signFilter = "*";
            commander.setToolbarEnabled(false, "search");
        } else {
            commander.setToolbarEnabled(true, "search");
        }

        updateAdapter(false);
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void requestNewInterstitial() {
        // PRO users get no ads; interstitialAd stays null and showInterstitial returns early for
        // them too.
        if (func.isPRO()) return;

        Log.i(ADS, "requestNewInterstitial()");
        interstitialAd = new InterstitialAd(context);
        String ads_id = func.getstr(R.string.id_interstitial_movement_list);
        interstitialAd.setAdUnitId(ads_id);

        interstitialAd.loadAd(new AdRequest.Builder().build());

        // The listener only logs load results.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                Log.i(ADS, "failed to load interstitial: " + errorCode.getMessage());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(ADS, "interstitial has been loaded!");
            }
        });
    }

    private void saveChanges() {
        // All list settings are written in one editor and one apply.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("list_name_month", nameMonth);
        editor.putInt("list_month_number", month);
        editor.putInt("list_year_number", year);
        editor.putString("list_sign", signFilter);
        editor.putString("list_order", order);
        editor.putString("list_category", category);
        editor.apply();
    }

    private void saveAccountSelection(int selection) {
        preferences.edit().putInt("account_selection", selection).apply();
    }

    private void setAccount(String account) {
        // A non-empty name makes it the only selected account and creates Currency again; an empty
        // name leaves the stored selection and just refreshes.
        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);

            currency = new Currency(context);
        }

        String selectedAccounts = func.getSelectedAccounts(database);
        setTextSelectedAccount(selectedAccounts);
        updateAdapter(true);
    }

    public static void setFilterModeEnable(boolean b) {
        filterMode = b;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void setOrder(String order) {
        // The order is applied to date_idx by getCursor.
        this.order = order;
        updateAdapter(true);
        saveChanges();
    }

    @SuppressWarnings("WeakerAccess")
    public static void setSearchModeEnable(boolean searchMode) {
        FragmentMovementList.searchMode = searchMode;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void setSignFilter(String sign) {
        signFilter = sign;
        String all = func.getstr(R.string.all);
        // Changing the sign filter always resets the category to All.
        category = all;

        ActivityMain.spinnerCategories.setText(category);

        // "*" turns filter mode off and enables the toolbar; any other sign turns it on and
        // disables the toolbar with the filter tag.
        if (sign.equals("*")) {
            setFilterModeEnable(false);
            commander.setToolbarEnabled(true, "filter");
        } else {
            setFilterModeEnable(true);
            commander.setToolbarEnabled(false, "filter");
        }
        updateAdapter(true);
        saveChanges();
    }

    private void setTextSelectedAccount(String selectedAccounts) {
        // Example: with a max length of 10, a 12-character list shows its first 10 characters plus
        // "..."; a text of exactly 10 is shortened too, since the test is >=.
        if (selectedAccounts.length() >= func.getMaxLength()) {
            String smallName = selectedAccounts.substring(0, func.getMaxLength()) + "...";
            textSelectedAccount.setText(smallName);
        } else {
            textSelectedAccount.setText(selectedAccounts);
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void showInterstitial() {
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

    private void showListCategories() {
        String selectedAccounts = func.getSelectedAccounts(database);

        // The category list depends on the current category, sign filter and selected accounts.
        List<ModelCategories> listCategories = database.getListRowCategories(category, signFilter, selectedAccounts, true);
        int idList = R.layout.dialog_listview;

        // With no categories, a dialog to create them is shown instead of an empty list.
        if (listCategories.isEmpty()) {
            customDialog.dialogCreateCategories(selectedAccounts);
        } else {
            Dialog dialog = customDialog.buildDialog(idList, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);

            listView.setAdapter(new AdapterCategoriesSelection(context, func.isTablet(), listCategories));
            listView.setOnItemClickListener((parent, view, position, id) ->
                    onCategorySelected(listCategories, dialog, parent, view, position, id));
        }
    }

    private void onCategorySelected(List<ModelCategories> list, Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        ModelCategories categorias = list.get(position);

        // The chosen category is used only by the "+" and "-" branches of getCursor; under "*",
        // transfers or search it changes the spinner text but not the query.
        category = categorias.getCategory();
        ActivityMain.spinnerCategories.setText(category);

        updateAdapter(true);
        dialog.dismiss();
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void updateAdapter(boolean enableInterstitialAd) {
        // Only user choices pass true; refreshes from onResume, search mode and typing pass false.
        if (enableInterstitialAd) showInterstitial();

        // Both "*" and transfers show the result icon.
        switch (signFilter) {
            case "+":
                updateDrawable(R.drawable.sign_small_income);
                break;

            case "-":
                updateDrawable(R.drawable.sign_small_expense);
                break;

            default:
                updateDrawable(R.drawable.sign_small_result);
                break;
        }

        // The balance task copies whereArgs when it is constructed, so the cursor must be rebuilt
        // before the task is created.
        cursor = getCursor();
        adapter.changeCursor(cursor);
        // A new task starts on every refresh; see isWorking for overlapping tasks.
        new asyncUpdateBalance().execute();
    }

    private void updateDrawable(int drawable) {
        textBalance.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void updateNameMonth() {
        // Months 1 to 12 map to names 0 to 11 and 13 maps to All; any other month leaves nameMonth
        // unchanged.
        List<String> list = func.getListFromResource(R.array.months);

        try {
            int i = month - 1;

            if (i >= 0 && i <= 11) {
                nameMonth = list.get(i);
            }

            if (i == 12) {
                nameMonth = func.getstr(R.string.all);
            }
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: " + e.getMessage());

            nameMonth = list.get(0);
            month = 1;
        }
    }
    
    /**
     * Implemented by the host activity; called with false to disable the toolbar and true to
     * enable it, tagged "search" or "filter" by the caller.
     */
    public interface OnUpdateToolbarListener {
        void setToolbarEnabled(boolean enabled, String tag);
    }

}
