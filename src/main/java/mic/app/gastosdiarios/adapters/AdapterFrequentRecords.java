/*
 * Binds rows of table_automatics: title, account and category, how often and when it next runs,
 * and the amount in the account's currency with a sign image. The period labels are loaded once
 * from the frequent_list array and indexed by the period column. Disabled rows are drawn at half
 * opacity.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_automatics: title, account and category, how often it repeats, the next date and
 * the amount with its sign. Disabled operations are shown faded.
 */
public class AdapterFrequentRecords extends CursorAdapter {
    private static final int LAYOUT_RESOURCE = R.layout.row_frequent_record;
    private final Database database;
    private final Function func;
    /**
     * Labels read once in the constructor from R.array.frequent_list; the period column is an
     * index into them.
     */
    private final List<String> periods;

    public AdapterFrequentRecords(Context context, Cursor cursor, Database database, Function func) {
        super(context, cursor, true);
        this.database = database;
        this.func = func;
        this.periods = func.getListFromResource(R.array.frequent_list);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(LAYOUT_RESOURCE, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        TextView textTitle = theme.setRowText(R.id.textTitle);
        TextView textAmount = theme.setRowText(R.id.textAmount);
        TextView textDetail = theme.setRowTextDiscrete(R.id.textDetail);
        TextView textPeriod = theme.setRowTextDiscrete(R.id.textPeriod);

        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        String sign = database.getString(cursor, "sign");
        int period = database.getInteger(cursor, "period");

        // The icon is looked up from category, sign and account rather than read from this row.
        imageCategory.setImageResource(database.getCategoryIcon(category, sign, account, false));
        textTitle.setText(database.getString(cursor, "title"));
        textDetail.setText(account + " - " + category);
        // A period outside the list gives an empty label; for example 2 picks the third entry of
        // frequent_list.
        String when = period >= 0 && period < periods.size() ? periods.get(period) : "";
        // The next_date column is passed through func.getDateToDisplay before it is shown.
        textPeriod.setText(when + "  " + func.getDateToDisplay(database.getString(cursor, "next_date")));

        Currency currency = new Currency(context);
        // Each row builds its own Currency with the ISO code of its account, so rows in different
        // accounts format differently.
        currency.setIsoCode(database.getISOCodeFromAccount(account));
        textAmount.setText(currency.format(database.getDouble(cursor, "amount")));
        // Only "+" gets the income image; any other sign, including null, gets the expense image.
        int signImage = "+".equals(sign) ? R.drawable.sign_small_income : R.drawable.sign_small_expense;
        textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, signImage, 0);
        // Alpha is set on every bind, so a recycled view never keeps the faded look of a disabled
        // row.
        view.setAlpha(database.getBoolean(cursor, "enabled") ? 1f : 0.5f);
    }
}
