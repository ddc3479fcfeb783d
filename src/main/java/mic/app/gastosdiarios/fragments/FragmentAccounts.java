/*
 * Shows the user's accounts with one total per currency and lets them add, edit, delete, reset and
 * re-icon accounts, move money between accounts and refresh exchange rates. onCreateView builds
 * the views and starts asyncUpdate. asyncUpdate recomputes each account's income, expense and
 * balance from its movements on a background thread, writes them back, then fills the total lines
 * and swaps a fresh cursor into the list adapter. Tapping a row stores its id in pointer, and
 * edit, reset and details move the shared cursor to that row before reading it. Transfers write
 * two movements, a "-" on the source and a "+" on the target, going through a converter dialog
 * first when the currencies differ. Saves, deletes, resets and rate updates all end by running
 * asyncUpdate again.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccounts;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCurrencies;
import mic.app.gastosdiarios.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterSimpleText;
import mic.app.gastosdiarios.adapters.recyclerview.ItemClickSupport;
import mic.app.gastosdiarios.dialogfragments.DialogFragmentCalculator;
import mic.app.gastosdiarios.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios.dialogfragments.datetime.time.RadialPickerLayout;
import mic.app.gastosdiarios.dialogfragments.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.models.Section;
import mic.app.gastosdiarios.utils.AddNewCurrencies;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.NetworkState;
import mic.app.gastosdiarios.utils.RequestExchange;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentAccounts extends Fragment {

    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = "ACCOUNT_TAG";
    
    /**
     * Positions in the popup menu built by getListMenu; they must follow the order in which that
     * method adds its items.
     */
    private static final int ACTION_TRANSFER = 0;
    /**
     * Second popup entry, the exchange-rate refresh handled by updateRates.
     */
    private static final int ACTION_UPDATE_RATE = 1;

    /**
     * Positions in the action list built by showListActions. Reset and change-icon are appended
     * after the list from func.getListActions(true), so these values match only while that list
     * puts edit, delete and details at positions 0 to 2.
     */
    private static final int ACCOUNT_EDIT = 0;
    /**
     * Delete action, routed to deleteAccount with the tapped row as anchor.
     */
    private static final int ACCOUNT_DELETE = 1;
    /**
     * Details action, routed to dialogDetailsAccount.
     */
    private static final int ACCOUNT_DETAILS = 2;
    /**
     * Reset action, which removes every movement of the account but keeps the account row.
     */
    private static final int ACCOUNT_RESET = 3;
    /**
     * Change-icon action, which opens the gallery in the mode that writes the icon straight to the
     * row.
     */
    private static final int ACCOUNT_CHANGE_ICON = 4;

    /**
     * Values compared with the "account_selection" preference in editAccount; a new account starts
     * selected only when the preference equals SELECTION_ALL_ACCOUNTS.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    /**
     * Second value of the selection preference; a missing preference counts as
     * SELECTION_ONE_ACCOUNT because that is the default passed to getInt.
     */
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    /**
     * layoutLine1 holds the first two totals, layoutLine2 the third and fourth; layoutProgress is
     * shown while asyncUpdate runs.
     */
    private LinearLayout layoutLine1, layoutLine2, layoutProgress;
    /**
     * One text per currency total, filled in the order of the list built by readingDatabase, so
     * textTotal1 always gets the app currency when that list is not empty.
     */
    private TextView textTotal1, textTotal2, textTotal3, textTotal4;
    /**
     * The accounts list view; asyncUpdate hides it while it reads and shows it again when done.
     */
    private ListView listAccounts;
    private AdapterAccounts adapter;

    /**
     * Assigned when deleteAccount builds its dialog and read by delete, so delete must only run
     * after that dialog exists.
     */
    private CheckBox checkDelete;
    /**
     * Edit-dialog fields, assigned in editAccount and read by SaveAccount.onPreExecute.
     */
    private EditText editInitialBalance, editLimitNegative, editLimitPositive;

    /**
     * Save button of the edit dialog; SaveAccount disables it while a save runs and enables it
     * again afterwards.
     */
    private Button buttonSave;
    private Switch switchBalance, switchTotal;
    /**
     * imageAccount belongs to the edit dialog; imageSource and imageTarget belong to the transfer
     * dialog and show the chosen accounts' icons.
     */
    private ImageView imageAccount, imageSource, imageTarget;
    /**
     * editDetail is assigned by both the edit dialog and the transfer dialog, so it always points
     * at whichever of the two was built last.
     */
    private EditText editAccountName, editDetail, editAmount;
    /**
     * Clickable texts used as pickers; spinnerSource and spinnerTarget hold the chosen account
     * names that saveTransfer reads back.
     */
    private TextView spinnerType, spinnerCurrency, spinnerSource, spinnerTarget, textDate, textTime;

    /**
     * Limit rows of the edit dialog; updateAccount shows exactly one of them, matching
     * accountSign.
     */
    private LinearLayout layoutNegative, layoutPositive;
    /**
     * Created in onResume and used by save, so a transfer can only be saved after the fragment has
     * resumed once.
     */
    private SetAnalytics analytics;
    /**
     * The open edit dialog, dismissed by SaveAccount only when the save succeeds.
     */
    private Dialog dlgEdit;
    /**
     * Shared accounts cursor that feeds the adapter. updateAdapter replaces it, moveToId positions
     * it on pointer's row before edit, reset and details read from it, and onDestroy closes the
     * last one.
     */
    private Cursor cursor;
    private Context context;
    private Activity activity;

    /**
     * Helper objects built in onCreateView and used for dates, formatting, dialogs and styling
     * throughout.
     */
    private Function func;
    private Currency currency;
    private Database database;
    private CustomDialog customDialog;
    private Theme theme;

    /**
     * Taken from the static field on ActivityMain rather than built here.
     */
    private IconFactory iconFactory;

    /**
     * _id of the account last tapped, set in showListActions; editAccount sets it to 0 for a new
     * account, and every per-account query and write builds its where clause from it.
     */
    private int pointer;
    /**
     * Transfer time parts, set to the current time when dialogTransfer opens and replaced by
     * onTimeSet.
     */
    private int hour;
    private int minute;
    private int amPm;

    // Data
    private boolean isNewAccount;
    /**
     * Values of the account being edited: editAccount fills them from defaults or the row,
     * onPreExecute overwrites some from the dialog, and doInBackground writes them all.
     */
    private boolean accountIsSelected;
    private boolean accountIsIncludeForTotal;
    private boolean accountIsBalancePositive;
    /**
     * Read and set only inside asyncUpdate.doInBackground.
     */
    private boolean isWorking = false; // Control for multiple executions of asynctask

    /**
     * Initial balance as typed; readingDatabase negates it for a "-" account when computing the
     * balance, but the stored value is unsigned.
     */
    private double accountInitialBalance;
    private double accountPositiveMax;
    private double accountNegativeMax;
    /**
     * editAccount does not set accountIncome, accountExpense or accountBalance; readingDatabase
     * overwrites them for each row it reads, so SaveAccount passes the values left by the last row
     * read.
     */
    private double accountBalance;
    private double accountRate;
    private double accountIncome;
    private double accountExpense;

    /**
     * Name of the account before editing; SaveAccount compares it with the typed name to detect a
     * rename. delete and dialogDetailsAccount also overwrite it.
     */
    private String accountName;
    private String accountSign;
    private String accountIsoCode;
    private String accountIcon;
    private String accountDescription;
    /**
     * appIsoCode is the app's main currency, read once in onCreateView; currentDate is the
     * transfer date in the form func.getDate returns.
     */
    private String appIsoCode, currentDate;
    /**
     * Shared preferences from func, handed to the adapter and read in editAccount for the
     * selection mode.
     */
    private SharedPreferences preferences;

    @Override
    public void onAttach(@NonNull Context context) {
        // The host is cast to Activity, so this fragment can only be attached to an Activity
        // context.
        super.onAttach(context);

        // Kept for showDialogTime and showGalleryIcons, which need the Activity itself.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance across activity re-creation, so the fields above survive a
        // rotation while the views are rebuilt here.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_accounts, container, false);

        // Fresh helpers are built on every view creation, each bound to the current context.
        currency = new Currency(context);
        func = new Function(context);
        customDialog = new CustomDialog(context);

        database = new Database(context);
        theme = new Theme(context, view);
        preferences = func.getSharedPreferences();

        // The main currency is read once here; changing it elsewhere takes effect the next time
        // the view is created.
        appIsoCode = database.getISOCode();
        // Shared icon factory owned by ActivityMain; it must be set before this fragment builds
        // its view.
        iconFactory = ActivityMain.iconFactory;

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        // theme.setTotalText styles each total view and returns it.
        textTotal1 = theme.setTotalText(R.id.textTotal1);
        textTotal2 = theme.setTotalText(R.id.textTotal2);
        textTotal3 = theme.setTotalText(R.id.textTotal3);
        textTotal4 = theme.setTotalText(R.id.textTotal4);

        layoutLine1 = view.findViewById(R.id.layoutTotalLine1);
        layoutLine2 = view.findViewById(R.id.layoutTotalLine2);
        layoutProgress = view.findViewById(R.id.layoutProgress);

        theme.setTextView(R.id.textProgress);

        // Seeds default accounts when the table has none, before the first cursor is read, so that
        // cursor already contains the seeded rows.
        if (database.isTableEmpty("table_accounts")) database.createAccounts(false);

        // Ordered with included-in-total accounts first, then by name.
        cursor = getCursorAccount();
        adapter = new AdapterAccounts(context, cursor, database, currency, preferences, iconFactory);

        // theme.setListView styles the list view and returns it.
        listAccounts = theme.setListView(R.id.listAccounts, 5);
        listAccounts.setAdapter(adapter);

        // My Actions
        ActivityMain.actionButtonAdd.setOnClickListener(this::onAddButtonClick);
        // The add and menu buttons are static views on ActivityMain; assigning their listeners
        // here makes them act on this fragment until another fragment replaces the listeners.
        ActivityMain.actionButtonMenu.setOnClickListener(this::onMenuButtonClick);
        // The row id passed to this listener becomes pointer in showListActions.
        listAccounts.setOnItemClickListener(this::onAccountItemClick);

        // ASync Task Updating values
        new asyncUpdate().execute();

        // Returns the inflated view; the totals and list contents are filled later by asyncUpdate.
        return view;
    }

    /**
     * Creating an account is only offered when func.isPRO() returns true; otherwise a license
     * dialog is shown.
     */
    private void onAddButtonClick(View v) {
        if (func.isPRO()) {
            editAccount(true);
        } else {
            customDialog.dialogLicenseRequired();
        }
    }

    /**
     * Anchors the popup menu on ActivityMain's toolbar.
     */
    private void onMenuButtonClick(View v) {
        showPopupMenu(ActivityMain.toolbar);
    }

    /**
     * Tapping a row opens the per-account actions only when func.isPRO() returns true.
     */
    private void onAccountItemClick(AdapterView<?> adapter, View view, int posicion, long id) {
        if (func.isPRO()) {
            showListActions(view, id);
        } else {
            customDialog.dialogLicenseRequired();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the last cursor handed to the adapter; local cursors are closed where they are
        // opened.
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume so save always has a tracker bound to the current context.
        analytics = new SetAnalytics(context);
    }

    /**
     * Inner non-static task: it reads fields of this fragment in the background and updates its
     * views afterwards.
     */
    @SuppressLint("StaticFieldLeak")
    private class asyncUpdate extends AsyncTask<Void, Void, Boolean> {

        /**
         * Starts empty, so a run that skips the read hands an empty list to updateBalances.
         */
        private List<ModelAccounts> listBalances = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            // If a run is already in progress, this run skips the read and returns an empty list.
            // updateBalances then takes the no-currency branch and hides both total lines. The flag
            // is cleared as soon as the read ends, so a run queued behind this one reads as well.
            if (!isWorking) {
                isWorking = true;
                listBalances = readingDatabase();
                isWorking = false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean resul) {
            if (isFragmentSafe() && !isCancelled()) {
                // Shows the list again before the totals and the adapter cursor are refreshed.
                layoutProgress.setVisibility(View.GONE);
                listAccounts.setVisibility(View.VISIBLE);
                // The totals come from the list built in the background; updateAdapter then
                // re-reads the accounts with the values readingDatabase wrote.
                updateBalances(listBalances);
                updateAdapter();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background read, swapping the list for the progress
            // layout.
            super.onPreExecute();

            layoutProgress.setVisibility(View.VISIBLE);
            listAccounts.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one total per currency: entry 0 is always the app currency with total 0, then each
     * account with include_total adds its balance to the entry of its ISO code, creating it when
     * absent. Each account's balance is its signed initial balance plus all income minus all
     * expense, written back through writeAccount. Example: initial 100 with sign "-", income 50
     * and expense 20 give -100 + 50 - 20 = -70.
     */
    private List<ModelAccounts> readingDatabase() {

        boolean show_balance_account;
        String account;
        String sign;
        String iso_code;
        String symbolCurrency;
        double initial_balance;

        int position;

        List<ModelAccounts> listBalances = new ArrayList<>();

        // First main currency on list
        symbolCurrency = database.getSymbolFromIsoCode(appIsoCode);
        // Added before any account so the app currency sits at index 0 and shows on textTotal1
        // even when no account uses it.
        listBalances.add(new ModelAccounts(0, appIsoCode, symbolCurrency));

        // Reading database
        Cursor cursor = getCursorAccount();

        if (cursor.moveToFirst()) {
            do {
                account = database.getString(cursor, "account");
                sign = database.getString(cursor, "sign");
                iso_code = database.getString(cursor, "iso_code");
                initial_balance = database.getDouble(cursor, "initial_balance");

                // Sums over all movements of the account, since the extra filter is empty.
                accountIncome = getSum(account, "+", "");
                accountExpense = getSum(account, "-", "");
                // This value is replaced a few lines below once the signed initial balance is
                // known.
                accountBalance = accountIncome - accountExpense;

                // A "-" account stores its initial balance as a positive number; it counts as
                // negative here.
                if (sign.equals("-")) initial_balance = initial_balance * -1;

                accountBalance = initial_balance + accountIncome - accountExpense;

                // An account with an empty ISO code is repaired in the database to the app
                // currency and then counted under it.
                if (iso_code != null && iso_code.isEmpty()) {
                    database.update("table_accounts", "iso_code", appIsoCode, "account='" + account + "'");
                    Log.i(TAG, "Updating account with empty iso code: " + account);
                    iso_code = appIsoCode;
                }

                // Accounts excluded from the total still get their balance written below, but add
                // nothing to any currency total.
                show_balance_account = database.getBoolean(cursor, "include_total");

                if (show_balance_account) {

                    // Example: two EUR accounts with balances 30 and -10 share one entry whose
                    // total ends as 20.
                    position = search(iso_code, listBalances);

                    if (position == -1) {
                        // A new currency entry takes its symbol from the account, while the first
                        // entry takes it from the app's ISO code.
                        symbolCurrency = database.getSymbolFromAccount(account);
                        listBalances.add(new ModelAccounts(accountBalance, iso_code, symbolCurrency));
                    } else {
                        ModelAccounts balance = listBalances.get(position);
                        double initial = balance.getTotal();
                        double acum = initial + accountBalance;
                        balance.setTotal(acum);
                        listBalances.set(position, balance);
                    }
                }

                // Stores the recomputed income, expense and balance on every account row, which
                // the adapter reads after updateAdapter.
                database.writeAccount(account, accountIncome, accountExpense, accountBalance);
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return listBalances;
    }

    /**
     * Linear search by ISO code; returns the index of the first match or -1 when no entry has that
     * code.
     */
    private int search(String iso_code, List<ModelAccounts> listBalances) {

        for (int a = 0; a < listBalances.size(); a++) {
            if (listBalances.get(a).getIsoCode().equals(iso_code)) return a;
        }

        return -1;
    }

    private void updateBalances(List<ModelAccounts> listBalances) {

        switch (listBalances.size()) {

            case 0: // No currencies
                // INVISIBLE keeps the lines' space in the layout, unlike the GONE used for
                // layoutLine2 in the other cases.
                layoutLine1.setVisibility(View.INVISIBLE);
                layoutLine2.setVisibility(View.INVISIBLE);

                Log.i(TAG, "No currencies...");

                break;

            case 1: // One currency

                textTotal1.setText(getTotalFrom(0, listBalances));

                layoutLine2.setVisibility(View.GONE);
                textTotal2.setVisibility(View.INVISIBLE);

                Log.i(TAG, "One currency...");

                break;

            case 2: // Two currencies

                textTotal1.setText(getTotalFrom(0, listBalances));
                textTotal2.setText(getTotalFrom(1, listBalances));

                layoutLine2.setVisibility(View.GONE);
                // Makes textTotal2 visible again after a one-currency pass hid it.
                textTotal2.setVisibility(View.VISIBLE);

                Log.i(TAG, "Two currencies...");

                break;

            case 3: // Three currencies

                textTotal1.setText(getTotalFrom(0, listBalances));
                textTotal2.setText(getTotalFrom(1, listBalances));
                textTotal3.setText(getTotalFrom(2, listBalances));

                layoutLine2.setVisibility(View.VISIBLE);
                textTotal1.setVisibility(View.VISIBLE);
                textTotal2.setVisibility(View.VISIBLE);
                textTotal3.setVisibility(View.VISIBLE);
                // The fourth slot keeps its space but stays empty.
                textTotal4.setVisibility(View.INVISIBLE);

                Log.i(TAG, "Three currencies...");

                break;

            // Any totals beyond index 3 are left out of the display.
            default: // Four currencies or more

                textTotal1.setText(getTotalFrom(0, listBalances));
                textTotal2.setText(getTotalFrom(1, listBalances));
                textTotal3.setText(getTotalFrom(2, listBalances));
                textTotal4.setText(getTotalFrom(3, listBalances));

                layoutLine2.setVisibility(View.VISIBLE);
                textTotal1.setVisibility(View.VISIBLE);
                textTotal2.setVisibility(View.VISIBLE);
                textTotal3.setVisibility(View.VISIBLE);
                textTotal4.setVisibility(View.VISIBLE);

                Log.i(TAG, "Four currencies or more...");

                break;
        }
    }

    /**
     * Formats one currency total with the ISO code and symbol stored in its entry; position must
     * be below the list size.
     */
    private String getTotalFrom(int position, List<ModelAccounts> listBalances) {
        ModelAccounts balance = listBalances.get(position);
        return currency.format(balance.getTotal(), balance.getIsoCode(), balance.getSymbol());
    }

    /**
     * True only while the fragment is attached, not being removed and still has a view, so results
     * that arrive late are dropped.
     */
    private boolean isFragmentSafe() {
        return !isRemoving()
                && getActivity() != null
                && !isDetached()
                && isAdded()
                && getView() != null;
    }

    /**
     * Re-queries the accounts and gives the new cursor to the adapter; the field now points to it,
     * so later moveToId calls see the refreshed values.
     */
    private void updateAdapter() {
        cursor = getCursorAccount();
        adapter.changeCursor(cursor);
    }

    /**
     * These helpers read whatever row the shared cursor currently sits on. They do not look up
     * pointer; database.moveToId puts the cursor on that row first.
     */
    private boolean getBoolean(String key) {
        // Reads a boolean column from the shared cursor's current row.
        return database.getBoolean(cursor, key);
    }

    /**
     * Every account column, with included-in-total accounts first and each group ordered by name.
     */
    private Cursor getCursorAccount() {
        return database.getCursorOrder("table_accounts", "*", "include_total DESC, account");
    }

    /**
     * Reads a string column from the shared cursor's current row.
     */
    private String getString(String key) {
        return database.getString(cursor, key);
    }

    /**
     * Reads a double column from the shared cursor's current row.
     */
    private double getDouble(String key) {
        return database.getDouble(cursor, key);
    }

    /**
     * Returns the name of the first account row in query order, or the localized cash string when
     * no account is left.
     */
    private String getFirstAccount() {
        String account;

        // Local cursor with only the account column, so column 0 is the name.
        Cursor cursor = database.getCursorOrder("table_accounts", "account", "");

        if (cursor.moveToFirst()) {
            account = cursor.getString(0);
        } else {
            account = func.getstr(R.string.cash);
        }

        cursor.close();

        return account;
    }

    /**
     * Sets the type text and shows the limit that applies: the positive limit for a "+" account,
     * the negative limit otherwise.
     */
    private void updateAccount() {

        if (accountSign.equals("+")) {
            spinnerType.setText(R.string.income);
            layoutPositive.setVisibility(View.VISIBLE);
            layoutNegative.setVisibility(View.GONE);
        } else {
            spinnerType.setText(R.string.expense);
            layoutNegative.setVisibility(View.VISIBLE);
            layoutPositive.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a popup with a list of the two menu entries and shows it under the toolbar, shifted
     * right by the toolbar width minus the popup content's measured width so their right edges
     * line up; for example a 1080-pixel toolbar and 400-pixel content give an x offset of 680.
     */
    private void showPopupMenu(View view) {

        List<ModelImageText> menu = getListMenu();

        PopupWindow popup = customDialog.buildPopupWindow(view);

        ListView listView = new ListView(context);
        listView.setAdapter(new AdapterImageText(context, func.isTablet(), menu, true));
        // The popup is captured so the chosen entry can dismiss it before acting.
        listView.setOnItemClickListener((parent, itemView, position, id) -> onPopupMenuItemSelected(popup, parent, itemView, position, id));

        popup.setContentView(listView);

        View layout = popup.getContentView();
        popup.showAsDropDown(view, view.getWidth() - layout.getMeasuredWidth(), 0);
    }

    private void onPopupMenuItemSelected(PopupWindow popup, AdapterView<?> adapter, View view, int posicion, long id) {
        // Dismisses first, so the transfer or rate dialog opens without the popup over it.
        popup.dismiss();

        switch (posicion) {
            case ACTION_TRANSFER:
                dialogTransfer();
                break;

            case ACTION_UPDATE_RATE:
                updateRates();
                break;
        }
    }

    /**
     * Order matters: ACTION_TRANSFER and ACTION_UPDATE_RATE are the positions of these two
     * entries.
     */
    private List<ModelImageText> getListMenu() {

        List<ModelImageText> listMenu = new ArrayList<>();
        listMenu.add(new ModelImageText(R.drawable.action_transfer, R.string.popup_menu_01));
        listMenu.add(new ModelImageText(R.drawable.action_update, R.string.popup_menu_02));

        return listMenu;
    }

    /**
     * Starts one exchange request per account whose ISO code differs from the app's, then after a
     * delay of one second per such account (one second when there are none) refreshes the totals
     * and closes the dialog and cursor. For example, three foreign accounts wait 3000 ms. Without
     * a connection only an attention dialog is shown.
     */
    private void updateRates() {

        if (isOnline()) {
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_progress, false);
            customDialog.setTextDialog(R.id.textMessage).setText(R.string.message_progress_08);
            dialog.setCancelable(false);

            // The where clause already leaves out app-currency accounts; this cursor stays open
            // until onRatesUpdated closes it.
            Cursor cursor = database.getCursorWhere("table_accounts", "*", "iso_code<>'" + appIsoCode + "'", "");

            RequestExchange request;
            String account;
            String isoCode1;
            String isoCode2;
            int delay = 1000;

            if (cursor.moveToFirst()) {
                // The wait grows with the number of requests, because each request runs on its own
                // and nothing here waits for them.
                delay = cursor.getCount() * 1000;
                do {
                    account = database.getString(cursor, "account");
                    isoCode1 = database.getString(cursor, "iso_code");
                    isoCode2 = appIsoCode;

                    if (!isoCode1.equals(isoCode2)) {
                        request = new RequestExchange(isoCode1, isoCode2);
                        // The request is given the database, account name and func so it can store
                        // the rate for that account itself.
                        request.setAccount(database, account, func);
                        request.execute();
                    }
                } while (cursor.moveToNext());
            }

            // Add a delay for exchange rate requests
            new Handler().postDelayed(() -> onRatesUpdated(dialog, cursor), delay);

        } else { // No internet connection
            customDialog.createDialog(R.string.message_attention_40, "", R.layout.dialog_attention);
        }
    }

    /**
     * Builds the transfer dialog and stores its source and target pickers, amount, detail, date
     * and time in fields, because the picker, calendar, clock and save handlers all read them. The
     * save button starts disabled and the amount watcher from func is tied to it.
     */
    private void dialogTransfer() {

        Dialog dialog;
        ImageView calculator;
        Button btnSave, btnCancel;

        dialog = customDialog.buildDialog(R.layout.dialog_transfer, true);
        calculator = dialog.findViewById(R.id.imageCalculator);
        imageSource = dialog.findViewById(R.id.imageSource);
        imageTarget = dialog.findViewById(R.id.imageTarget);

        // customDialog looks these views up in the dialog it built last, so these calls must
        // follow buildDialog.
        editAmount = customDialog.setEditDialog(R.id.editAmount);
        spinnerSource = customDialog.setSpinnerDialog(R.id.spinnerSource);
        spinnerTarget = customDialog.setSpinnerDialog(R.id.spinnerTarget);
        editDetail = customDialog.setEditDialog(R.id.editDetail);

        textDate = customDialog.setSpinnerDialog(R.id.textDate);
        textTime = customDialog.setSpinnerDialog(R.id.textTime);
        btnSave = customDialog.setButtonDialog(R.id.buttonSave);
        btnCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Must run after imageSource, imageTarget and both spinners are assigned, because it
        // writes to them.
        resetSpinnersAccount();

        // The date and time start at now; the calendar and clock dialogs replace them.
        currentDate = func.getDate();
        hour = func.getHour();
        minute = func.getMinute();
        amPm = func.getAmPm();

        textDate.setText(func.getDateToDisplay(currentDate));
        textTime.setText(func.getTimeToDisplay(func.getTime()));

        editAmount.addTextChangedListener(func.getWatcher(editAmount, btnSave));
        btnSave.setEnabled(false);

        calculator.setOnClickListener(this::onCalculatorClick);
        spinnerSource.setOnClickListener(this::onSourceSpinnerClick);
        spinnerTarget.setOnClickListener(this::onTargetSpinnerClick);
        textDate.setOnClickListener(this::onDateClick);
        textTime.setOnClickListener(this::onTimeClick);
        // The dialog is passed on so a same-currency save can close it.
        btnSave.setOnClickListener(v -> onTransferSaveClick(dialog, v));
        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void onCalculatorClick(View v) {
        showDialogCalculator();
    }

    private void onSourceSpinnerClick(View v) {
        showListAccounts(spinnerSource, imageSource);
    }

    private void onTargetSpinnerClick(View v) {
        showListAccounts(spinnerTarget, imageTarget);
    }

    private void onDateClick(View v) {
        showDialogCalendar();
    }

    private void onTimeClick(View v) {
        showDialogTime();
    }

    private void onTransferSaveClick(Dialog dialog, View v) {
        saveTransfer(dialog);
    }

    /**
     * Puts the placeholder texts back in both pickers; saveTransfer compares the spinner texts
     * with these same strings to detect that no account was picked.
     */
    private void resetSpinnersAccount() {

        imageSource.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageSource, theme.getTextColor());
        spinnerSource.setText(R.string.spinner_source);
        spinnerSource.setTextColor(theme.getTextColor());

        imageTarget.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageTarget, theme.getTextColor());
        spinnerTarget.setText(R.string.spinner_target);
        spinnerTarget.setTextColor(theme.getTextColor());
    }

    /**
     * Opens a list of accounts for one picker; the current text of that picker, a name or the
     * placeholder, is passed to getListRowAccounts.
     */
    private void showListAccounts(TextView spinner, ImageView imageView) {
        String account = spinner.getText().toString();
        List<ModelAccounts> listAccounts = database.getListRowAccounts(account);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterAccountsSelection(context, func.isTablet(), listAccounts));
        listView.setOnItemClickListener((parent, view, position, id) -> onAccountSelected(listAccounts, imageView, spinner, dialog, parent, view, position, id));
    }

    /**
     * Copies the chosen account's icon and name into the picker; saveTransfer later reads the name
     * back from the picker text.
     */
    private void onAccountSelected(List<ModelAccounts> listAccounts, ImageView imageView, TextView spinner, Dialog dialog, AdapterView<?> adapter, View view, int position, long id) {
        ModelAccounts account = listAccounts.get(position);
        imageView.setImageResource(account.getResource());
        spinner.setText(account.getAccount());
        spinner.setTextColor(theme.getEditTextColor());
        dialog.dismiss();
    }

    /**
     * Builds a two-entry list with income first and expense second, flagging the entry that
     * matches accountSign. onTypeSelected maps position 0 to "+" and any other position to "-", so
     * this order must stay.
     */
    private void getListTypes() {

        String type;
        final List<ModelSimpleText> listTypes = new ArrayList<>();

        if (accountSign.equals("+")) {
            type = func.getstr(R.string.income);
            listTypes.add(new ModelSimpleText(type, true));
            type = func.getstr(R.string.expense);
            listTypes.add(new ModelSimpleText(type, false));
        } else {
            type = func.getstr(R.string.income);
            listTypes.add(new ModelSimpleText(type, false));
            type = func.getstr(R.string.expense);
            listTypes.add(new ModelSimpleText(type, true));
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterSimpleText(context, listTypes));
        listView.setOnItemClickListener((parent, view, position, id) -> onTypeSelected(listTypes, dialog, parent, view, position, id));
    }

    /**
     * Changes only the in-memory sign and the limit rows; the row is written when SaveAccount
     * runs.
     */
    private void onTypeSelected(List<ModelSimpleText> listTypes, Dialog dialog, AdapterView<?> adapter, View view, int position, long id) {

        ModelSimpleText type = listTypes.get(position);
        spinnerType.setText(type.getText());

        if (position == 0) {
            accountSign = "+";
        } else {
            accountSign = "-";
        }

        updateAccount();
        dialog.dismiss();
    }

    /**
     * Opens the calculator with the current amount text; the result comes back through
     * setAmountFromCalculator.
     */
    private void showDialogCalculator() {
        String amount;

        amount = editAmount.getText().toString();
        DialogFragment dialog = DialogFragmentCalculator.newInstance(context, amount,
                this::setAmountFromCalculator);

        // requireNonNull throws if the fragment has no fragment manager, that is when it is not
        // attached.
        dialog.show(Objects.requireNonNull(getFragmentManager()), "DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * An empty result leaves the amount untouched.
     */
    private void setAmountFromCalculator(String value) {
        if (!value.isEmpty()) {
            editAmount.setText(value);
        }
    }

    /**
     * Opens the calendar on currentDate; the chosen date comes back through setDateFromCalendar.
     */
    private void showDialogCalendar() {
        DialogFragment dialog = DialogFragmentCalendar.newInstance(context, currentDate,
                this::setDateFromCalendar);

        dialog.show(Objects.requireNonNull(getFragmentManager()), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Updates both the stored date used by save and the displayed text; an empty result changes
     * nothing.
     */
    private void setDateFromCalendar(String value) {
        if (!value.isEmpty()) {
            currentDate = value;
            textDate.setText(func.getDateToDisplay(currentDate));
        }
    }

    /**
     * Opens the time picker on the stored hour, minute and am/pm, in 24-hour mode when func says
     * so.
     */
    private void showDialogTime() {

        TimePickerDialog dialog = TimePickerDialog.newInstance(
                this::onTimeSet,
                hour,
                minute,
                func.is24HoursMode(),
                amPm
        );

        // This picker is shown through the Activity's fragment manager, unlike the calculator and
        // calendar.
        dialog.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    private void onTimeSet(RadialPickerLayout view, int hour, int minute, int ampm) {
        // Set the time from the time the user selected in the dialog.
        this.hour = hour;
        this.minute = minute;
        // The ampm argument from the picker is not used; the am/pm value is derived from the hour
        // instead.
        this.amPm = func.getAmPm(hour);

        textTime.setText(func.getTimeToDisplay(func.getTime(this.hour, this.minute, this.amPm)));
    }

    /**
     * Validates the transfer in order: amount not empty or "0", source picked, target picked,
     * different accounts, valid number. Only the first failure shows its message. A valid transfer
     * between accounts of the same currency is saved here with the same formatted amount on both
     * sides; otherwise the converter dialog takes over.
     */
    private void saveTransfer(Dialog dialog) {

        String account1;
        String account2;
        String currency1;
        String currency2;
        String value;
        String detail;

        int type;

        account1 = spinnerSource.getText().toString();
        account2 = spinnerTarget.getText().toString();
        // The ISO codes are looked up before validation, so they are read even for placeholder
        // names.
        currency1 = database.getISOCodeFromAccount(account1);
        currency2 = database.getISOCodeFromAccount(account2);
        value = editAmount.getText().toString();
        detail = editDetail.getText().toString();
        // The user's text, if any, is followed by a space and then the bracketed transfer text
        // with both names; for example detail "rent" from "Bank" to "Cash" becomes "rent (" + the
        // localized texts + " Bank -> " + ... + " Cash)".
        detail += (detail.isEmpty()) ? "" : " ";
        detail += "(" +
                func.getstr(R.string.transfer) + " " +
                func.getstr(R.string.account_text_05) + " " + account1 + " -> " +
                func.getstr(R.string.account_text_06) + " " + account2 + ")";
        // 0 means not saved here, 1 means the checks passed.
        type = 0;

        // Only the exact text "0" counts as zero here; other zero spellings reach the number check
        // below.
        if (value.equals("") || value.equals("0")) { // Value empty
            customDialog.createDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
        } else if (account1.equals(func.getstr(R.string.spinner_source))) { // Selected source account
            customDialog.createDialog(R.string.message_attention_16, "", R.layout.dialog_attention);
        } else if (account2.equals(func.getstr(R.string.spinner_target))) { // Selected target account
            customDialog.createDialog(R.string.message_attention_17, "", R.layout.dialog_attention);
        } else if (account1.equals(account2)) { // Same account
            customDialog.createDialog(R.string.message_attention_18, "", R.layout.dialog_attention);
        } else if (func.isNotValidDouble(value)) { // Value not valid
            String detail2 = func.getstr(R.string.message_attention_46);
            customDialog.createDialog(R.string.message_attention_01, detail2, R.layout.dialog_attention);
        } else {
            type = 1; // Value valid
        }

        // This check runs after the validation chain and only for a transfer that passed it. When
        // the two ISO codes differ, the converter dialog is opened and it saves the transfer itself.
        if (type > 0 && !currency1.equals(currency2)) { // Call to currency converter, which saves on its own
            type = 0;
            dialogCurrencyConverter(account1, account2, value, detail, dialog);
        }

        if (type > 0) {
            String formattedValue = func.getFormattedValue(value);
            // Both movements get the same formatted amount; the transfer dialog is passed so save
            // closes it.
            save(account1, account2, formattedValue, formattedValue, detail, dialog);
        }
    }

    /**
     * Currency converter Dialog
     *
     * @param account1 string with the name of account 1.
     * @param account2 string with the name of account 2.
     * @param value string with the value of expense.
     * @param detail string with the detail of the transfer.
     * @param dialog dialog from dialog transfer.
     */

    private void dialogCurrencyConverter(String account1, String account2, String value, String detail, Dialog dialog) {

        // Locals for the converter dialog; save inside it goes through confirmTransfer.
        Dialog dialogExchange;
        Button btnSave, btnClose;
        TextView textInfo, currencySource, currencyTarget;
        EditText editSource, editTarget;
        ImageView imageRefresh;

        // The ISO codes of both accounts, shown next to the amounts and sent in the rate request.
        String isoCode1 = database.getISOCodeFromAccount(account1);
        String isoCode2 = database.getISOCodeFromAccount(account2);

        // Building the dialog to convert between currencies codes
        dialogExchange = customDialog.buildDialog(R.layout.dialog_currency_converter, true);
        textInfo = customDialog.setTextDialog(R.id.textInfo);
        currencySource = dialogExchange.findViewById(R.id.textSourceIsoCode);
        currencyTarget = dialogExchange.findViewById(R.id.textTargetIsoCode);
        imageRefresh = dialogExchange.findViewById(R.id.imageLoading);
        editSource = customDialog.setEditDialog(R.id.editSourceAmount);
        editTarget = customDialog.setEditDialog(R.id.editTargetAmount);

        // Offline only changes the info text; the request below still runs.
        if (!isOnline()) textInfo.setText(R.string.message_attention_40);

        currencySource.setText(isoCode1);
        currencyTarget.setText(isoCode2);
        editSource.setText(value);
        btnSave = customDialog.setButtonDialog(R.id.buttonOk);
        btnClose = customDialog.setButtonDialog(R.id.buttonClose);

        // The target amount starts empty, so saving stays disabled until the watcher sees text in
        // it.
        if (editTarget.getText().toString().isEmpty()) btnSave.setEnabled(false); // Initial status
        editTarget.addTextChangedListener(func.getWatcher(editTarget, btnSave));

        // Listeners
        imageRefresh.setOnClickListener(v -> requestExchangeRate(isoCode1, isoCode2, imageRefresh, editSource, editTarget, v));
        // The source amount saved later is the original value argument, not what the source field
        // holds at that time.
        btnSave.setOnClickListener(v -> confirmTransfer(dialogExchange, dialog, editTarget, account1, account2, value, detail, v));
        btnClose.setOnClickListener(v -> dialogExchange.dismiss());

        // Running on initial status
        imageRefresh.performClick();
    }

    /**
     * Requesting exchange rate to API.
     * @param source ISO Code of currency source.
     * @param target ISO Code of currency target.
     * @param refresh ImageView to animate image during dialog.
     * @param editSource EditText with value of account 1.
     * @param editTarget EditText with value of account 2.
     * @param v View.
     *
     */
    public void requestExchangeRate(String source, String target, ImageView refresh, EditText editSource, EditText editTarget, View v) {
        Animation rotation;
        RequestExchange requestExchange;

        // Animation for loading
        rotation = AnimationUtils.loadAnimation(context, R.anim.rotate);

        requestExchange = new RequestExchange(source, target);
        requestExchange.setImageLoading(refresh, rotation);
        // Both amount fields go to the request together with func.
        requestExchange.setEditText(editSource, editTarget, func);
        requestExchange.execute();
    }

    /**
     * Saves a cross-currency transfer: both dialogs are closed first, so save gets null and
     * dismisses nothing. The source keeps the raw amount text, while the target gets the converted
     * text from editValue2; unlike the same-currency path, no formatting is applied.
     */
    public void confirmTransfer(Dialog dialogConvert, Dialog dialogTransfer, EditText editValue2, String account1, String account2, String value, String detail, View v) {

        String convert = editValue2.getText().toString();

        dialogConvert.dismiss();
        dialogTransfer.dismiss();
        save(account1, account2, value, convert, detail, null);
    }

    /**
     * Writes the transfer as two movements with the same detail, date and time: value1 as "-" on
     * account1 and value2 as "+" on account2. For example 100 USD to 90 EUR writes 100 out of the
     * source and 90 into the target. The time comes from the displayed text, converted by
     * func.getTimeApp.
     */
    private void save(String account1, String account2, String value1, String value2, String detail, Dialog dialog) {

        String time;

        // analytics is set in onResume; save relies on that having run.
        analytics.setTracker("new_record", "transfer");

        time = func.getTimeApp(textTime.getText().toString());

        database.writeMovement(0, account1, func.getstr(R.string.transfer), value1, "-", detail, currentDate, time, "", "", true, true);
        database.writeMovement(0, account2, func.getstr(R.string.transfer), value2, "+", detail, currentDate, time, "", "", true, true);

        func.toast(R.string.message_toast_01);

        // Null when the converter already closed the dialogs.
        if (dialog != null) dialog.dismiss();

        // Update total on fragment
        new asyncUpdate().execute();
    }

    /**
     * Deletes the account row with _id pointer and, if checkDelete is ticked, its categories,
     * movements and records, matched by name. Then the first remaining account is selected.
     * Nothing happens when no row has that id.
     */
    public void delete(int pointer) {

        Cursor cursor = database.getCursorWhere("table_accounts", "*", "_id='" + pointer + "'", "account");

        if (cursor.moveToFirst()) {
            accountName = database.getString(cursor, "account");
            database.delete("table_accounts", "_id='" + pointer + "'");

            // checkDelete comes from the dialog built in deleteAccount, so this must run after it.
            if (checkDelete.isChecked()) {
                database.delete("table_categories", "account='" + accountName + "'");
                database.delete("table_movements", "account='" + accountName + "'");
                database.delete("table_records", "account='" + accountName + "'");
            }

            // Another account is selected after every deletion, including when the deleted one was
            // not selected.
            database.selectAccount(getFirstAccount());
        }

        cursor.close();
    }

    /**
     * Builds the delete confirmation from the number of movements of pointer's account: with
     * movements it shows the count and the checkbox that also removes related data; with none it
     * hides the count and the checkbox.
     */
    private void deleteAccount(View anchor) {

        int count;
        String message1;
        Dialog dialog;
        TextView messageView1;
        TextView messageView2;
        Button btnOk, btnCancel;
        // Counts movements for the account before the dialog is built.
        count = getAccountCount(pointer); // Counter of movements

        dialog = customDialog.buildDialog(R.layout.dialog_delete_account, true);
        customDialog.setTextDialog(R.id.textBody);
        messageView1 = customDialog.setTextDialog(R.id.textMessage1);
        messageView2 = customDialog.setTextDialog(R.id.textMessage2);
        checkDelete = customDialog.setCheckBoxDialog(R.id.checkDelete);
        btnOk = customDialog.setButtonDialog(R.id.buttonOk);
        btnCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (count > 0) {
            message1 = func.getstr(R.string.database_table_1) + " " + count;
            messageView1.setText(R.string.message_attention_25);
            messageView2.setText(message1);
        } else {
            messageView1.setText(R.string.message_attention_24);
            messageView2.setVisibility(View.GONE);
            checkDelete.setVisibility(View.GONE);
        }

        btnOk.setText(R.string.button_yes);
        btnCancel.setText(R.string.button_no);
        // anchor is the tapped row view, animated after the deletion.
        btnOk.setOnClickListener(v -> onDeleteConfirmed(dialog, anchor, v));
        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void onDeleteConfirmed(Dialog dialog, View anchor, View v) {
        // Deletes before animating; the list is only re-queried later by refreshAccounts.
        delete(pointer);
        func.toast(R.string.message_toast_02);
        dialog.dismiss();
        anchor.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));

        // Delay time to allow delete animation
        Handler handler = new Handler();
        handler.postDelayed(this::refreshAccounts, func.getAnimationDelay());
    }

    /**
     * Saves the edit dialog in three phases: onPreExecute reads the widgets on the UI thread,
     * doInBackground validates and writes to the database, and onPostExecute closes the dialog or
     * shows the error.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveAccount extends AsyncTask<String, Void, Boolean> {

        /**
         * Blocks the screen while the save runs; it is not cancelable.
         */
        private ProgressDialog dlgProgress;
        private String newAccountName;
        /**
         * String resource of the failure message, or 0 when there is none to show.
         */
        private int errorMessage = 0;

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute()");

            dlgProgress = ProgressDialog.show(context,
                    func.getstr(R.string.dialog_progress),
                    func.getstr(R.string.message_progress_05));

            dlgProgress.setCancelable(false);
            dlgProgress.show();

            // Disabled so a second tap cannot start another save; onPostExecute enables it again.
            buttonSave.setEnabled(false);

            // Read here because widgets must be touched on the UI thread; doInBackground only uses
            // these stored values.
            newAccountName = editAccountName.getText().toString().trim();
            accountDescription = editDetail.getText().toString();
            accountInitialBalance = func.strToDouble(editInitialBalance.getText().toString());
            accountNegativeMax = func.strToDouble(editLimitNegative.getText().toString());
            accountPositiveMax = func.strToDouble(editLimitPositive.getText().toString());
            accountIsBalancePositive = switchBalance.isChecked();
            accountIsIncludeForTotal = switchTotal.isChecked();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            Log.i(TAG, "doInBackground()");

            // Blank names, including whitespace only, fail because the name was trimmed.
            if (newAccountName.isEmpty()) {
                errorMessage = R.string.message_attention_31;
                return false;
            }

            // Names go into where clauses quoted as account='name', so an apostrophe would end the
            // quoted text.
            if (newAccountName.contains("'")) {
                errorMessage = R.string.message_attention_27;
                return false;
            }

            // A new account must not share any existing name; an edited one is checked together
            // with its own pointer.
            if (isNewAccount) {
                if (database.existAccount(newAccountName)) {
                    errorMessage = R.string.message_exist_account;
                    return false;
                }
            } else {
                if (database.existAccount(newAccountName, pointer)) {
                    errorMessage = R.string.message_exist_account;
                    return false;
                }
            }

            // pointer is 0 for a new account, set in editAccount; every account field goes in one
            // call.
            database.writeAccount(pointer, newAccountName, accountDescription, accountInitialBalance, accountSign,
                    accountIsoCode, accountRate, accountIcon, accountIncome, accountExpense, accountBalance,
                    accountNegativeMax, accountPositiveMax, accountIsBalancePositive, accountIsIncludeForTotal, accountIsSelected);

            // Update old account name to new account name in all the tables (SQLite)
            if (!isNewAccount && !accountName.equals(newAccountName)) {
                String old_account = accountName;

                try {
                    database.update("table_categories", "account", newAccountName, "account='" + old_account + "'");
                    database.update("table_movements", "account", newAccountName, "account='" + old_account + "'");
                    database.update("table_automatics", "account", newAccountName, "account='" + old_account + "'");
                    database.update("table_records", "account", newAccountName, "account='" + old_account + "'");
                    database.update("table_budgets", "account", newAccountName, "account='" + old_account + "'");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.i(TAG, "Error: " + e.getMessage());
                }
            }

            // After the rename, so the movements moved to the new name take its currency too.
            database.update("table_movements", "iso_code", accountIsoCode, "account='" + newAccountName + "'");

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // A cancelled task leaves the progress dialog and button as they are.
            if (!isCancelled()) {
                dlgProgress.dismiss();
                buttonSave.setEnabled(true);

                if (success) {
                    // The edit dialog closes only on success, so a failed save keeps the user's
                    // input.
                    dlgEdit.dismiss();

                    // An account in a foreign currency gets its rate requested, and the totals are
                    // refreshed one second later.
                    if (!appIsoCode.equals(accountIsoCode)) {
                        // Getting exchange rates from API
                        RequestExchange request = new RequestExchange(accountIsoCode, appIsoCode);
                        request.setAccount(database, newAccountName, func);
                        request.execute();

                        // Delay to get rate from API response
                        new Handler().postDelayed(() -> onAccountSaved(), 1000);
                    } else {
                        func.toast(R.string.message_toast_01);
                        new asyncUpdate().execute();
                    }
                } else {
                    // Only failures with a message show a dialog.
                    if (errorMessage != 0)
                        customDialog.createDialog(errorMessage, "", R.layout.dialog_attention);
                }
            }
        }

        /**
         * Runs after the delay, so the refresh reads whatever rate the request has stored by then.
         */
        private void onAccountSaved() {
            func.toast(R.string.message_toast_01);
            new asyncUpdate().execute();
        }
    }

    /**
     * Asks for confirmation before reset removes the account's movements.
     */
    private void resetAccount() {

        Dialog dialog;
        TextView titleView, messageView;
        Button btnOk, btnCancel;

        dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        titleView = customDialog.setTitleDialog(R.id.titleDialog);
        messageView = customDialog.setTextDialog(R.id.textBody);
        btnOk = customDialog.setButtonDialog(R.id.buttonOk);
        btnCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_attention);
        messageView.setText(R.string.account_reset_confirmation);
        btnOk.setText(R.string.button_yes);
        btnCancel.setText(R.string.button_no);
        btnOk.setOnClickListener(v -> onResetConfirmed(dialog, v));
        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void onResetConfirmed(Dialog dialog, View v) {
        reset(dialog);
    }

    /**
     * Deletes every movement of pointer's account while keeping the account row, then refreshes;
     * the recomputed balance becomes the signed initial balance, for example 200 for a "+" account
     * with initial balance 200.
     */
    private void reset(Dialog dialog) {

        String account;
        // Must come before getString, which reads the shared cursor's current row.
        database.moveToId(cursor, pointer);
        account = getString("account");
        database.delete("table_movements", "account='" + account + "'");
        func.toast(R.string.message_toast_02);

        new asyncUpdate().execute();

        dialog.dismiss();
    }

    /**
     * Stores the tapped row's id in pointer, then shows the action list next to the row.
     */
    private void showListActions(View anchor, long id) {
        List<ModelImageText> actions;
        Dialog dialog;
        ListView listAction;

        // Every later per-account query builds its where clause from this id.
        pointer = (int) id;

        dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        actions = func.getListActions(true);
        // Appended after the base actions; their positions must match ACCOUNT_RESET and
        // ACCOUNT_CHANGE_ICON.
        actions.add(new ModelImageText(R.drawable.option_reset_account, R.string.account_reset));
        actions.add(new ModelImageText(R.drawable.option_change_icon, R.string.change_icon));
        listAction = customDialog.setListViewDialog(R.id.listView);

        AdapterImageText adapter = new AdapterImageText(context, func.isTablet(), actions, true);
        listAction.setAdapter(adapter);
        listAction.setOnItemClickListener((parent, view, position, itemId) -> onAccountActionSelected(anchor, dialog, parent, view, position, itemId));

        // View initial position
        customDialog.setPositionChange(dialog, anchor);
    }

    /**
     * Routes the chosen position to its action and then closes the action list; each action opens
     * its own dialog.
     */
    private void onAccountActionSelected(View anchor, Dialog dialog, AdapterView<?> adapter, View view, int posicion, long id) {
        switch (posicion) {
            case ACCOUNT_EDIT:
                editAccount(false);
                break;

            case ACCOUNT_DELETE:
                deleteAccount(anchor);
                break;

            case ACCOUNT_DETAILS:
                dialogDetailsAccount();
                break;

            case ACCOUNT_RESET:
                resetAccount();
                break;

            case ACCOUNT_CHANGE_ICON:
                showGalleryIcons(false);
                break;
        }

        dialog.dismiss();
    }

    /**
     * Shows pointer's account with its available and current balance and income, expense and
     * balance for today, this week, this month and this year. Each period sums the account's
     * movements with an extra date filter through getSum. Available balance is balance plus
     * negative_max for a "-" account; for example balance -300 with limit 1000 gives 700.
     */
    private void dialogDetailsAccount() {

        Dialog dialog;
        TextView income1, income2, income3, income4;
        TextView expense1, expense2, expense3, expense4;
        TextView balance1, balance2, balance3, balance4;

        LinearLayout layout;
        TextView textAvailableBalance;
        TextView textCurrentBalance;

        double ingresos1, ingresos2, ingresos3, ingresos4;
        double gastos1, gastos2, gastos3, gastos4;
        double balance;
        double itemAvailable, itemBalance;
        Button btnClose;
        String currentDate;
        String filter;
        int weekParsed;
        int monthParsed;
        int yearParsed;

        // customDialog looks up these views in the dialog it built last, so these calls must
        // follow buildDialog.
        dialog = customDialog.buildDialog(R.layout.dialog_account_details, true);
        customDialog.setHeaderDialog(R.id.textHeader01);
        customDialog.setHeaderDialog(R.id.textHeader02);
        customDialog.setHeaderDialog(R.id.textHeader03);
        customDialog.setHeaderDialog(R.id.textHeader04);

        customDialog.setCellDialog(R.id.labelIncome01);
        customDialog.setCellDialog(R.id.labelIncome02);
        customDialog.setCellDialog(R.id.labelIncome03);
        customDialog.setCellDialog(R.id.labelIncome04);

        customDialog.setCellDialog(R.id.labelExpense01);
        customDialog.setCellDialog(R.id.labelExpense02);
        customDialog.setCellDialog(R.id.labelExpense03);
        customDialog.setCellDialog(R.id.labelExpense04);

        customDialog.setCellDialog(R.id.labelBalance01);
        customDialog.setCellDialog(R.id.labelBalance02);
        customDialog.setCellDialog(R.id.labelBalance03);
        customDialog.setCellDialog(R.id.labelBalance04);

        expense1 = customDialog.setCellDialog(R.id.textExpense01);
        expense2 = customDialog.setCellDialog(R.id.textExpense02);
        expense3 = customDialog.setCellDialog(R.id.textExpense03);
        expense4 = customDialog.setCellDialog(R.id.textExpense04);

        income1 = customDialog.setCellDialog(R.id.textIncome01);
        income2 = customDialog.setCellDialog(R.id.textIncome02);
        income3 = customDialog.setCellDialog(R.id.textIncome03);
        income4 = customDialog.setCellDialog(R.id.textIncome04);

        balance1 = customDialog.setCellDialog(R.id.textBalance01);
        balance2 = customDialog.setCellDialog(R.id.textBalance02);
        balance3 = customDialog.setCellDialog(R.id.textBalance03);
        balance4 = customDialog.setCellDialog(R.id.textBalance04);

        layout = dialog.findViewById(R.id.layoutAvailableBalance);

        // Read through its own query on pointer, not through the shared cursor.
        itemAvailable = getAvailableBalance();
        customDialog.setCellDialog(R.id.labelAvailableBalance);
        textAvailableBalance = customDialog.setCellDialog(R.id.textAvailableBalance);
        textAvailableBalance.setText(currency.format(itemAvailable));

        // -1 is what getAvailableBalance returns for a "+" account; the line is hidden in that
        // case.
        if (itemAvailable == -1) layout.setVisibility(View.GONE);

        // This reads the row the shared cursor is on, the row of pointer as in getAvailableBalance.
        database.moveToId(cursor, pointer);
        itemBalance = database.getDouble(cursor, "balance");
        customDialog.setCellDialog(R.id.labelCurrentBalance);
        textCurrentBalance = customDialog.setCellDialog(R.id.textCurrentBalance);
        textCurrentBalance.setText(currency.format(itemBalance));

        // Initial date
        currentDate = func.getDate();

        // Account data
        accountName = getString("account");
        TextView title = dialog.findViewById(R.id.titleDialog);
        title.setText(accountName);

        /******* Day-based values ********/
        filter = "AND date='" + currentDate + "'";
        ingresos1 = getSum(accountName, "+", filter);
        gastos1 = getSum(accountName, "-", filter);
        balance = ingresos1 - gastos1;

        expense1.setText(currency.format(gastos1));
        income1.setText(currency.format(ingresos1));
        balance1.setText(currency.format(balance));

        /******* Weekly-day-based values ********/
        weekParsed = func.getWeekInteger(currentDate);
        yearParsed = func.getYearInteger(currentDate);
        // A week number repeats every year, so the year is part of the filter.
        filter = "AND week='" + weekParsed + "' AND year='" + yearParsed + "'";
        ingresos2 = getSum(accountName, "+", filter);
        gastos2 = getSum(accountName, "-", filter);
        balance = ingresos2 - gastos2;

        income2.setText(currency.format(ingresos2));
        expense2.setText(currency.format(gastos2));
        balance2.setText(currency.format(balance));

        /******* Monthly-day-based values ********/
        monthParsed = func.getMonthInteger(currentDate);
        yearParsed = func.getYearInteger(currentDate);
        // The month filter also needs the year, for the same reason as the week.
        filter = "AND month='" + monthParsed + "' AND year='" + yearParsed + "'";
        ingresos3 = getSum(accountName, "+", filter);
        gastos3 = getSum(accountName, "-", filter);
        balance = ingresos3 - gastos3;

        income3.setText(currency.format(ingresos3));
        expense3.setText(currency.format(gastos3));
        balance3.setText(currency.format(balance));

        /******* Yearly-day-based values ********/
        yearParsed = func.getYearInteger(currentDate);
        filter = "AND year='" + yearParsed + "'";
        ingresos4 = getSum(accountName, "+", filter);
        gastos4 = getSum(accountName, "-", filter);
        balance = ingresos4 - gastos4;

        income4.setText(currency.format(ingresos4));
        expense4.setText(currency.format(gastos4));
        balance4.setText(currency.format(balance));

        btnClose = customDialog.setButtonDialog(R.id.buttonClose);
        btnClose.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Fills the edit dialog either with defaults for a new account or with the row of pointer under
     * the shared cursor.
     */
    private void editAccount(boolean newAccount) {

        // Locals for the title, the type-info label and the cancel button.
        TextView titleView, signView;
        Button btnCancel;

        // The dialog is kept in dlgEdit so SaveAccount and the cancel handler can close it.
        dlgEdit = customDialog.buildDialog(R.layout.dialog_edit_account, true);
        titleView = customDialog.setTitleDialog(R.id.titleDialog);
        signView = customDialog.setTextDialog(R.id.textType);
        customDialog.setTextDialog(R.id.textCurrency);
        customDialog.setTextDialog(R.id.textInitialBalance);
        customDialog.setTextDialog(R.id.textLimitNegative);
        customDialog.setTextDialog(R.id.textLimitPositive);

        imageAccount = dlgEdit.findViewById(R.id.imageAccount);
        editAccountName = customDialog.setEditDialog(R.id.editAccountName);
        editDetail = customDialog.setEditDialog(R.id.editDescription);
        spinnerType = customDialog.setSpinnerDialog(R.id.spinnerType);
        spinnerCurrency = customDialog.setSpinnerDialog(R.id.spinnerCurrency);
        editInitialBalance = customDialog.setEditDialog(R.id.editInitialBalance);
        editLimitNegative = customDialog.setEditDialog(R.id.editLimitNegative);
        editLimitPositive = customDialog.setEditDialog(R.id.editLimitPositive);

        layoutNegative = dlgEdit.findViewById(R.id.layoutNegative);
        layoutPositive = dlgEdit.findViewById(R.id.layoutPositive);

        switchBalance = customDialog.setSwitchDialog(R.id.switchInitialBalance);
        switchTotal = customDialog.setSwitchDialog(R.id.switchIncludeTotal);

        buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        btnCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Stored for SaveAccount, which uses it to choose the duplicate check and to skip the
        // rename step.
        isNewAccount = newAccount;

        if (isNewAccount) {
            titleView.setText(R.string.account_text_01);
            // A new account cannot be saved until the name watcher enables the button.
            buttonSave.setEnabled(false);
            layoutNegative.setVisibility(View.GONE);

            // Pointer 0 marks the new account in writeAccount.
            pointer = 0;
            accountIcon = "cash";
            accountName = "";
            accountDescription = "";
            accountSign = "+";
            accountInitialBalance = 0.0;
            accountIsoCode = appIsoCode;
            // Defaults for a new account: app currency, rate 1 and both limits 1000.
            accountRate = 1;
            accountPositiveMax = 1000;
            accountNegativeMax = 1000;
            accountIsBalancePositive = true;
            accountIsIncludeForTotal = true;
            accountIsSelected = (preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT) == SELECTION_ALL_ACCOUNTS);
        } else {
            titleView.setText(R.string.account_text_02);

            // Moves the shared cursor to pointer's row; the reads below depend on it.
            database.moveToId(cursor, pointer);
            accountIcon = getString("icon");
            accountName = getString("account");
            accountDescription = getString("detail");
            accountSign = getString("sign");
            accountIsoCode = getString("iso_code");
            accountRate = getDouble("rate");
            accountInitialBalance = getDouble("initial_balance");
            accountPositiveMax = getDouble("positive_max");
            accountNegativeMax = getDouble("negative_max");
            accountIsSelected = getBoolean("selected");
            accountIsBalancePositive = getBoolean("value_type");
            accountIsIncludeForTotal = getBoolean("include_total");
        }

        // The icon name is turned into a drawable through the icon factory.
        imageAccount.setImageResource(iconFactory.getAccountResource(accountIcon));

        editAccountName.setText(accountName);
        // Ties the save button to the name field through func's watcher.
        editAccountName.addTextChangedListener(func.getWatcher(editAccountName, buttonSave));

        editDetail.setText(accountDescription);
        spinnerCurrency.setText(accountIsoCode);
        // Numbers are shown rounded by func.roundDouble and parsed back with func.strToDouble on
        // save.
        editInitialBalance.setText(func.roundDouble(accountInitialBalance));
        editLimitPositive.setText(func.roundDouble(accountPositiveMax));
        editLimitNegative.setText(func.roundDouble(accountNegativeMax));
        switchBalance.setChecked(accountIsBalancePositive);
        switchTotal.setChecked(accountIsIncludeForTotal);

        // Sets the type text and shows the limit row for the current sign.
        updateAccount();

        signView.setOnClickListener(this::onSignInfoClick);
        imageAccount.setOnClickListener(this::onImageAccountClick);
        spinnerType.setOnClickListener(this::onTypeSpinnerClick);
        spinnerCurrency.setOnClickListener(this::onCurrencySpinnerClick);
        // Each tap runs a new SaveAccount; the task disables this button while it runs.
        buttonSave.setOnClickListener(this::onSaveAccountClick);

        btnCancel.setOnClickListener(this::onCancelEditClick);
    }

    private void onSignInfoClick(View v) {
        showToast();
    }

    /**
     * Explains what the current sign means with a long toast.
     */
    private void showToast() {
        if (accountSign.equals("+")) {
            Toast.makeText(context, R.string.account_for_income, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.account_for_expense, Toast.LENGTH_LONG).show();
        }
    }

    private void onCancelEditClick(View v) {
        dlgEdit.dismiss();
    }

    private void onSaveAccountClick(View v) {
        new SaveAccount().execute();
    }

    private void onTypeSpinnerClick(View v) {
        getListTypes();
    }

    /**
     * Shows the icon gallery: purchased packs first, then the free account icons. With
     * frameTouching true, opened from the edit dialog, only the preview and accountIcon change and
     * the icon is saved with the account. With false, opened from the action list, the icon is
     * written to pointer's row at once.
     */
    private void showGalleryIcons(boolean frameTouching) {

        List<Section> list;
        AdapterGallerySectioned adapter;
        Dialog dialog;
        RecyclerView gallery;

        dialog = customDialog.buildDialog(R.layout.dialog_gallery, true);
        list = iconFactory.getSectionsFromPurchasedPacks();
        // The free section is appended after the purchased ones, so it appears last.
        list.add(new Section(func.getstr(R.string.pack_free), iconFactory.getListAccountModel()));

        gallery = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        // Five icons per grid row.
        gallery.setLayoutManager(new GridLayoutManager(activity, 5));
        gallery.setHasFixedSize(true);
        adapter = new AdapterGallerySectioned(activity, list, gallery);
        gallery.setAdapter(adapter);

        ItemClickSupport.addTo(gallery)
                .setOnItemClickListener((recyclerView, position, view) ->
                        onIconSelected(adapter, frameTouching, dialog, recyclerView, position, view));
    }

    /**
     * Takes the icon name from the clicked item and either updates the preview or writes it to the
     * row, depending on where the gallery was opened.
     */
    private void onIconSelected(AdapterGallerySectioned adapter, boolean frameTouching, Dialog dialog, RecyclerView recyclerView, int posicion, View clickedView) {
        ModelIcon model = adapter.getItem(posicion);
        accountIcon = model.getName();

        if (frameTouching) {
            imageAccount.setImageResource(model.getResource());
        } else {
            database.update("table_accounts", "icon", accountIcon, "_id='" + pointer + "'");
            // Only re-queries the list, since the balances do not change with the icon.
            updateAdapter();
        }

        dialog.dismiss();
    }

    /**
     * Shows the currencies with accountIsoCode marked and scrolls to it after a short delay; the
     * choice only changes the in-memory value until the account is saved.
     */
    private void showListCurrencies() {
        // Adds new currencies to the database
        new AddNewCurrencies(context);

        List<ModelCurrency> listCurrencies = database.getListRowCurrencies(accountIsoCode);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterCurrencies(context, listCurrencies));
        listView.setOnItemClickListener((parent, view, position, id) -> onCurrencySelected(listCurrencies, dialog, parent, view, position, id));

        scrollListCurrencies(listView);
    }

    private void onCurrencySpinnerClick(View v) {
        showListCurrencies();
    }

    /**
     * Runs after the rate requests' delay: refreshes the totals, closes the progress dialog and
     * closes the cursor opened in updateRates.
     */
    private void onRatesUpdated(final Dialog dialog, final Cursor cursor) {
        new asyncUpdate().execute();
        dialog.dismiss();
        cursor.close();
    }

    /**
     * Called after the delete animation delay.
     */
    private void refreshAccounts() {
        new asyncUpdate().execute();
    }

    private void onImageAccountClick(View v) {
        showGalleryIcons(true);
    }

    /**
     * Asks NetworkState whether a connection exists; used before rate requests.
     */
    private boolean isOnline() {
        NetworkState networkStatus = new NetworkState(context);
        return networkStatus.isOnline();
    }

    /**
     * Returns -1 for a "+" account, balance plus negative_max for any other, and 0 when no row has
     * pointer's id; it uses its own cursor and leaves the shared one alone.
     */
    private double getAvailableBalance() {
        double available = 0;
        String sign;
        String where;
        int id;
        Cursor cursor;
        double value;
        double balance;

        id = pointer;
        where = "_id='" + id + "'";
        cursor = database.getCursorWhere("table_accounts", "*", where, "");

        if (cursor.moveToFirst()) {
            sign = database.getString(cursor, "sign");
            balance = database.getDouble(cursor, "balance");

            if (sign.equals("+")) {
                available = -1;
            } else {
                value = database.getDouble(cursor, "negative_max");
                available = balance + value;
            }
        }

        cursor.close();

        return available;
    }

    /**
     * Counts pointer's movements: first looks up the account name by _id, then counts movement
     * rows with that name; returns 0 when the row or the name is missing or there are no
     * movements.
     */
    private int getAccountCount(int pointer) {

        int counter = 0;
        String where;
        Cursor cursor;
        String account = "";

        where = "_id='" + pointer + "'";
        cursor = database.getCursorWhere("table_accounts", "account", where, "");

        if (cursor.moveToFirst()) {
            account = cursor.getString(0);
        }

        cursor.close();

        // The movement query runs only when a name was found.
        if (!account.isEmpty()) {
            where = "account='" + account + "'";
            cursor = database.getCursorWhere("table_movements", "*", where, "");

            if (cursor.moveToFirst()) {
                counter = cursor.getCount(); // Counter of movements
            }
        }

        cursor.close();

        return counter;
    }

    /**
     * Adds the account condition in front of an extra filter, which must be empty or start with
     * AND; for example "account='Cash' AND year='...'".
     */
    private double getSum(String account, String sign, String where) {
        where = "account='" + account + "' " + where;
        return database.getSum(sign, where, getClass().getSimpleName() + " (1065)");
    }

    /**
     * Changes only the in-memory ISO code and the spinner; the database gets it when SaveAccount
     * runs.
     */
    private void onCurrencySelected(List<ModelCurrency> listCurrencies, Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        ModelCurrency model = listCurrencies.get(position);
        accountIsoCode = model.getIsoCode();

        spinnerCurrency.setText(accountIsoCode);
        dialog.dismiss();
    }

    /**
     * Waits 200 ms before scrolling.
     */
    private void scrollListCurrencies(ListView listView) {
        // Delay before scrolling to the selected item
        final Handler handler = new Handler();
        handler.postDelayed(() -> scrollToSelectedCurrency(listView), 200);
    }

    /**
     * This walks the currency list and scrolls to the currency marked selected, the account's one.
     * The shared accounts cursor is not touched.
     */
    private void scrollToSelectedCurrency(ListView listView) {

        // Scrolls to each item flagged selected; when several are flagged, the last one wins.
        for (int position = 0; position < listView.getCount(); position++) {
            if (((ModelCurrency) listView.getItemAtPosition(position)).isSelected()) {
                listView.smoothScrollToPosition(position);
            }
        }
    }

}
