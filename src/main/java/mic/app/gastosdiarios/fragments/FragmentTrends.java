/*
 * Builds the trends page. For a chosen month and the two before it, it reads per-category totals
 * from table_movements and shows them as groups, all expanded, newest first. The month and year
 * live in fields that are mirrored into shared preferences, so the page reopens on the last viewed
 * month. The arrows, the month picker and the account popup each change that state or the
 * database's account selection and then call update, which rebuilds every list from scratch. Each
 * read builds its account filter from database.getSqlAccounts(), so a new selection shows up on
 * the next update.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterTrends;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelTrends;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Trends: the totals per category of the chosen month and of the months before it, one group per
 * month, for the selected accounts. The groups can be exported to XLS/CSV.
 */
public class FragmentTrends extends Fragment {

    // Number of months shown, the chosen one included
    private static final int PERIODS = 3;
    /**
     * Values saved under the account_selection preference key, recording how the accounts were
     * chosen in the popup.
     */
    private static final int ONE = 1;
    private static final int MULTIPLE = 2;
    private static final int ALL = 3;

    /**
     * Month headings in display order; each heading is also the key of its category rows in
     * listData, so two equal headings would share one entry.
     */
    private final List<String> listHeaders = new ArrayList<>();
    private final HashMap<String, List<ModelTrends>> listData = new HashMap<>();
    /**
     * listCSV and listExport hold the same rows in the same order, one as formatted text and one
     * with raw amounts, and both are passed to FileShare together.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();
    private Context context;
    private Database database;
    private Function func;
    private CustomDialog customDialog;
    private Currency currency;
    private SharedPreferences preferences;
    private ExpandableListView listTrends;
    private TextView textMonth, textEmpty, textSelectedAccount;
    /**
     * month runs from 1 to 12 and is compared, with year, directly against the month and year
     * columns in the query.
     */
    private int month, year;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trends, container, false);
        func = new Function(context);
        database = new Database(context);
        customDialog = new CustomDialog(context);
        currency = new Currency(context);
        preferences = func.getSharedPreferences();
        // The current date is used only when no month or year was saved before.
        month = preferences.getInt("trend_month_number", func.getMonthInteger(func.getDate()));
        year = preferences.getInt("trend_year_number", func.getYearInteger(func.getDate()));

        // The account button belongs to the activity and is static, so this fragment replaces
        // whatever listener it had each time this view is created.
        ActivityMain.actionButtonAccount.setOnClickListener(v -> showPopupAccounts(ActivityMain.toolbar));

        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        ImageButton buttonLeft = theme.setImageButtonCell(R.id.buttonLeft);
        ImageButton buttonRight = theme.setImageButtonCell(R.id.buttonRight);
        textMonth = theme.setCellSunday(R.id.textMonth);
        ImageButton imageShare = theme.setImageButtonToolbar(R.id.imageShare);
        imageShare.setImageResource(R.drawable.simple_share_white);
        textEmpty = theme.setTextView(R.id.textEmpty);
        listTrends = view.findViewById(R.id.listTrends);

        buttonLeft.setOnClickListener(v -> go(-1));
        buttonRight.setOnClickListener(v -> go(1));
        textMonth.setOnClickListener(v -> getListMonths());
        imageShare.setOnClickListener(this::exportTrends);

        setTextSelectedAccount(func.getSelectedAccounts(database));
        // update writes to textMonth, textEmpty and listTrends, so it must run after those views
        // are bound above.
        update();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    /**
     * Moves by one month with wrap-around: month 12 plus 1 gives month 1 of the next year, and
     * month 1 minus 1 gives month 12 of the previous year. Only steps of plus or minus one are
     * passed in.
     */
    private void go(int months) {
        month += months;
        if (month < 1) {
            month = 12;
            year--;
        } else if (month > 12) {
            month = 1;
            year++;
        }
        update();
    }

    private String getMonthName(int month, int year) {
        // The array index is zero-based, so month 1 reads element 0.
        return func.getElementFromResource(month - 1, R.array.months) + " " + year;
    }

    /**
     * Rebuilds the groups, newest month first, and the export rows: a heading row per month and a
     * row per category, with expenses as negative amounts.
     */
    private void update() {
        // The month is saved before anything else, so it persists even if the fragment is
        // recreated before the user moves again.
        preferences.edit().putInt("trend_month_number", month).putInt("trend_year_number", year).apply();
        textMonth.setText(getMonthName(month, year));
        // The lists are fields that are reused on every update, so they must be cleared or old
        // months would pile up.
        listHeaders.clear();
        listData.clear();
        listCSV.clear();
        listExport.clear();

        int periodMonth = month;
        int periodYear = year;
        // Walks backwards with the same wrap as go; starting at month 2, the groups are month 2,
        // month 1, then month 12 of the previous year.
        for (int i = 0; i < PERIODS; i++) {
            String header = getMonthName(periodMonth, periodYear);
            List<ModelTrends> items = readMonth(periodMonth, periodYear);
            listHeaders.add(header);
            listData.put(header, items);
            // Each month adds one heading row with a blank category and a zero amount, followed by
            // its category rows.
            listCSV.add(new String[]{header, "", ""});
            listExport.add(new ModelExport(header, "", 0));
            for (ModelTrends item : items) {
                // Only a sign of "+" keeps the total positive; any other sign negates it, so an
                // expense total of 50 is exported as -50.
                double amount = item.getSign().equals("+") ? item.getAmount() : -item.getAmount();
                listCSV.add(new String[]{"", item.getCategory(), currency.format(amount)});
                listExport.add(new ModelExport("", item.getCategory(), amount));
            }
            periodMonth--;
            if (periodMonth < 1) {
                periodMonth = 12;
                periodYear--;
            }
        }

        // Each period adds exactly one heading row, so a size equal to PERIODS means none of the
        // three months had a category row.
        boolean isEmpty = listExport.size() == PERIODS;
        textEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listTrends.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // A new adapter is set on every update, and each group is expanded again after it.
        listTrends.setAdapter(new AdapterTrends(context, currency, listHeaders, listData));
        for (int i = 0; i < listHeaders.size(); i++) {
            listTrends.expandGroup(i);
        }
    }

    /**
     * Totals per category and sign of one month, incomes first, larger totals first.
     */
    private List<ModelTrends> readMonth(int month, int year) {
        List<ModelTrends> items = new ArrayList<>();
        // Grouping by sign and transfer as well as category lets one category give separate rows,
        // for example an income row and an expense row. MAX(account) only supplies one account
        // name for the icon lookup. Ordering by sign puts "+" before "-" by character code, so
        // incomes come first.
        String query = "SELECT category, sign, transfer, MAX(account) AS account, SUM(amount) AS total"
                + " FROM table_movements WHERE " + database.getSqlAccounts()
                + " AND year=? AND month=? " + func.getSqlTransfer("transfers_reports_by_category")
                + " GROUP BY category, sign, transfer ORDER BY sign, total DESC";
        // Year and month are bound as arguments, while the account and transfer filters are SQL
        // text spliced in from Database and Function.
        Cursor cursor = database.getReadableDatabase().rawQuery(query,
                new String[]{String.valueOf(year), String.valueOf(month)});
        // A month with no movements returns an empty list, which update still shows as a heading
        // with no rows.
        if (cursor.moveToFirst()) {
            do {
                String category = database.getString(cursor, "category");
                String sign = database.getString(cursor, "sign");
                String account = database.getString(cursor, "account");
                boolean isTransfer = database.getBoolean(cursor, "transfer");
                int icon = database.getCategoryIcon(category, sign, account, isTransfer);
                items.add(new ModelTrends(category, icon, database.getDouble(cursor, "total"), sign));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    private void exportTrends(View view) {
        // Like the agenda's month export, this needs the PRO license.
        if (func.isPRO()) {
            // The label of the chosen month is passed along with both row lists.
            new FileShare(context).setFileExcelFromTrends(textMonth.getText().toString(), listCSV, listExport);
        } else {
            customDialog.dialogLicenseRequired();
        }
    }

    private void getListMonths() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> months = func.getListFromResource(R.array.months);
        ListView listView = func.createListToChoose(dialog, func.getElementFromResource(month - 1, R.array.months), months);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // Positions follow the months array, so position 0 becomes month 1; the year stays as
            // it was.
            month = position + 1;
            update();
            dialog.dismiss();
        });
    }

    private void showPopupAccounts(View v) {
        final List<ModelAccounts> accounts = func.getListRowAccounts(database);
        final PopupWindow popupWindow = customDialog.buildPopupWindow(v);
        final ListView listView = new ListView(context);
        listView.setAdapter(new AdapterAccountsSelection(context, func.isTablet(), accounts));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();
            // The list ends with "multiple" and then "all"; any other row is a single account.
            if (position == (accounts.size() - 1)) {
                // Selects every account in the database; setAccount with an empty name then skips
                // the single-account step and only refreshes the label and the groups.
                saveAccountSelection(ALL);
                database.selectAllAccounts();
                setAccount("");
            } else if (position == (accounts.size() - 2)) {
                // MULTIPLE is saved before the dialog opens; its OK button may change it to ONE.
                saveAccountSelection(MULTIPLE);
                dialogMultiSelection();
            } else {
                saveAccountSelection(ONE);
                setAccount(accounts.get(position).getAccount());
            }
        });
        customDialog.displayPopup(popupWindow, v, listView);
    }

    private void saveAccountSelection(int selection) {
        preferences.edit().putInt("account_selection", selection).apply();
    }

    private void dialogMultiSelection() {
        // Each tap toggles the selection in the database at once, not on OK, so the choice is
        // already stored while the dialog is open.
        List<ModelAccounts> accounts = database.getListRowAccounts(false, false);
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_accounts, true);
        final ListView listView = customDialog.setListViewDialog(R.id.listView);
        final AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, func.isTablet(), accounts);
        // With cancel turned off, the dialog closes only through OK, and OK refuses to close while
        // no account is selected.
        dialog.setCancelable(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts modelAccount = accounts.get(position);
            if (modelAccount.isSelected()) {
                database.unSelectAccount(modelAccount.getAccount());
                modelAccount.setSelected(false);
            } else {
                database.selectAccount(modelAccount.getAccount());
                modelAccount.setSelected(true);
            }
            adapter.notifyDataSetChanged();
        });
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> {
            List<String> selectedAccounts = database.getListSelectedAccounts();
            if (selectedAccounts.isEmpty()) {
                customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // A multiple choice that ends with a single account is recorded as ONE.
                if (selectedAccounts.size() == 1) saveAccountSelection(ONE);
                setAccount("");
                dialog.dismiss();
            }
        });
    }

    /**
     * A non-empty name makes that account the only selected one; Currency is rebuilt only on this
     * path, while the all and multiple paths keep the current instance.
     */
    private void setAccount(String account) {
        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);
            currency = new Currency(context);
        }
        setTextSelectedAccount(func.getSelectedAccounts(database));
        update();
    }

    private void setTextSelectedAccount(String text) {
        // Text at or over the limit is cut to the limit and gets "..." appended. If getMaxLength
        // returned 10, a 12-character name shows its first 10 characters plus "...", and a name of
        // exactly 10 characters also gets the dots.
        if (text.length() >= func.getMaxLength()) {
            String s = text.substring(0, func.getMaxLength()) + "...";
            textSelectedAccount.setText(s);
        } else textSelectedAccount.setText(text);
    }
}
