/*
 * Shows one row per calendar day with the day number, its income, its expense and its balance.
 * Income and expense cells stay blank unless they are positive, while the balance is always
 * formatted. Each text gets fixed padding converted from dp to pixels. The row whose date string
 * equals today's date from Function is given the theme's Sunday cell colours and background.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelCalendar;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterCalendar extends ArrayAdapter<ModelCalendar> {
    private static final int LAYOUT_RESOURCE = R.layout.row_balance;
    private final Context context;
    private final Function func;
    private final Currency currency;

    /**
     * Zero and negative amounts return an empty string, so days with no income or expense show a
     * blank cell instead of a formatted 0.
     */
    private String format(double amount) {
        if (amount > 0) {
            return currency.format(amount);
        } else {
            return "";
        }
    }

    /**
     * Converts dp to pixels, rounded to nearest. For example, 5 dp at density 1.5 is 5 × 1.5 + 0.5
     * = 8.0, which gives 8 px.
     */
    private int getDP(int value) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }

    /**
     * Every cell gets the same 2 dp horizontal and 5 dp vertical padding in pixels, set again on
     * each bind.
     */
    private void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setPadding(getDP(2), getDP(5), getDP(2), getDP(5));
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            convertView = inflater.inflate(LAYOUT_RESOURCE, null);
        }
        Theme theme = new Theme(context, convertView);
        LinearLayout layoutRow = theme.setRowLayout(R.id.layoutRow);
        TextView textDay = theme.setRowText(R.id.textDay);
        TextView textIncome = theme.setRowText(R.id.textIncome);
        TextView textExpense = theme.setRowText(R.id.textExpense);
        TextView textBalance = theme.setRowText(R.id.textBalance);
        ModelCalendar calendar = getItem(position);
        if (calendar != null) {
            String today = func.getDate();
            String dbDate = calendar.getDate();
            // Plain string equality, so func.getDate() and the model's getDate() must use the same
            // date format for today's row to be highlighted.
            if (today.equals(dbDate)) {
                textDay.setTextColor(theme.getCellSundayTextColor());
                textIncome.setTextColor(theme.getCellSundayTextColor());
                textExpense.setTextColor(theme.getCellSundayTextColor());
                textBalance.setTextColor(theme.getCellSundayTextColor());
                layoutRow.setBackgroundResource(theme.getCellSundayResource());
            }
            setText(textDay, String.valueOf(calendar.getDay()));
            setText(textIncome, format(calendar.getDayIncome()));
            setText(textExpense, format(calendar.getDayExpense()));
            setText(textBalance, currency.format(calendar.getDayBalance()));
        }
        return convertView;
    }

    public AdapterCalendar(Context context, Function func, Currency currency, List<ModelCalendar> list) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
        this.currency = currency;
        this.func = func;
    }
}
