/*
 * Binds a cursor of budgets to rows. Each row shows the account, the amount spent, the category
 * with its percentage of the budget, and the budget with its period name, plus a progress bar. The
 * period label comes from a string array with its second entry removed, indexed by the row's
 * period column. A Currency owned by this adapter is re-pointed at each row's account for ISO code
 * and symbol before amounts are formatted.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterBudgets extends CursorAdapter {
    private static final int LAYOUT_RESOURCE = R.layout.row_budget;
    private final Currency currency;
    private final Database database;
    private final Function func;
    private final List<String> listPeriods;

    /**
     * Lowercases only the first character, so "Monthly" becomes "monthly" and the rest keeps its
     * case. Null and empty strings are returned as they are.
     */
    private static String lowercase(String text) {
        if (text != null && text.length() > 0) {
            return text.substring(0, 1).toLowerCase() + text.substring(1);
        }
        return text;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        TextView textAccount = theme.setRowTextDiscrete(R.id.textAccount);
        TextView textAmount = theme.setRowText(R.id.textAmount);
        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textBudget = theme.setRowTextDiscrete(R.id.textBudget);
        TextView textPeriod = theme.setRowTextDiscrete(R.id.textPeriod);
        ProgressBar progressBar = view.findViewById(R.id.progressBudget);

        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        int period = database.getInteger(cursor, "period");
        double budget = database.getDouble(cursor, "budget");
        double amount = database.getDouble(cursor, "amount");
        int imageResource = database.getCategoryIcon(category, "-", account, false);
        // The "all categories" entry, matched against the localized string, replaces the looked-up
        // icon with the generic cat_all image.
        if (category.equals(func.getstr(R.string.category_all))) {
            imageResource = R.drawable.cat_all;
        }
        // A share of the budget in percent, for example amount 150 against budget 200 gives 75.
        // This is double division, so a zero budget yields Infinity or NaN, not an exception.
        double percent = (amount / budget) * 100d;
        theme.setProgressBudget(textAmount, progressBar, amount, budget);
        currency.setIsoCode(database.getISOCodeFromAccount(account));
        currency.setSymbol(database.getSymbolFromAccount(account));
        String periodText = category + " >> " + func.roundDouble(percent) + " %";
        // The period column is used directly as an index into the trimmed list. So period 0 reads
        // array entry 0, and period 1 reads what was array entry 2.
        String budgetText = currency.format(budget) + " " + lowercase(listPeriods.get(period));
        textAccount.setText(account);
        textAmount.setText(currency.format(amount));
        textCategory.setText(periodText);
        textBudget.setText(budgetText);
        textPeriod.setVisibility(View.GONE);
        imageCategory.setImageResource(imageResource);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(LAYOUT_RESOURCE, null);
    }

    public AdapterBudgets(Context context, Cursor cursor, Database database, Function func) {
        super(context, cursor, true);
        currency = new Currency(context);
        this.database = database;
        this.func = func;
        listPeriods = func.getListFromResource(R.array.reports_03);
        // Removing index 1 shifts every later entry down by one, which sets how the period column
        // maps to names above.
        listPeriods.remove(1);
    }
}
