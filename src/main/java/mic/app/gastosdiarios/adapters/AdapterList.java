/*
 * Fills one row_list view per movement row of the cursor. newView only inflates the layout.
 * bindView reads every column through Database, styles the texts with Theme, and sets the category
 * icon, category, detail, a date line and the amount with its sign mark. The text size, icon
 * visibility and the app Currency are fixed at construction and apply to every row. The currency
 * can still change row by row through the record's iso_code.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Movement rows of table_movements: category (with its icon when showIcon), detail, date and
 * time, and the amount with its sign, in the currency of the record. textSize 0 is small, 1
 * medium. The item id is the record's _id.
 */
public class AdapterList extends CursorAdapter {
    private static final int LAYOUT_RESOURCE = R.layout.row_list;
    private static final int TEXT_MEDIUM = 1;
    /**
     * Used both for the column getters and for the category icon lookup in bindView.
     */
    private final Database database;
    private final Function func;
    private final Currency currency;
    private final float textSize;
    private final boolean showIcon;

    public AdapterList(Context context, Cursor cursor, Database database, Function func, Currency currency,
                       int textSize, boolean showIcon) {
        // The third argument turns on CursorAdapter's automatic requery when the cursor's content
        // changes.
        super(context, cursor, true);
        this.database = database;
        this.func = func;
        this.currency = currency;
        // Any code other than TEXT_MEDIUM maps to 14 sp, so 1 gives 16 while 0, 2 or a negative
        // code give 14.
        this.textSize = textSize == TEXT_MEDIUM ? 16 : 14;
        this.showIcon = showIcon;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false: the list attaches the row itself, and parent only supplies the
        // layout parameters.
        return LayoutInflater.from(context).inflate(LAYOUT_RESOURCE, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Theme works on this row view, so a recycled view gets its styling applied again each
        // time it shows another record.
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textAmount = theme.setRowText(R.id.textAmount);
        TextView textDetail = theme.setRowTextDiscrete(R.id.textDetail);
        TextView textDate = theme.setRowTextDiscrete(R.id.textDate);

        // Columns are read by name, so the cursor must carry account, category, sign, detail,
        // iso_code, amount, transfer, date and time, or getColumnIndexOrThrow throws.
        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        String sign = database.getString(cursor, "sign");
        String detail = database.getString(cursor, "detail");
        String iso = database.getString(cursor, "iso_code");
        double amount = database.getDouble(cursor, "amount");
        boolean transfer = database.getBoolean(cursor, "transfer");

        // Visibility is set on every bind because a recycled view may still hold the other state.
        imageCategory.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        if (showIcon) imageCategory.setImageResource(database.getCategoryIcon(category, sign, account, transfer));
        textCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textCategory.setText(category);
        textDetail.setText(detail);
        // A null or empty detail collapses the line so the row keeps no blank gap; a recycled view
        // gets it shown again when the next record has a detail.
        textDetail.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
        // Date, time and account are joined with two spaces each, for example "<date>  <time>
        // Cash".
        String date = func.getDateToDisplay(database.getString(cursor, "date")) + "  "
                + func.getTimeToDisplay(database.getString(cursor, "time")) + "  " + account;
        textDate.setText(date);

        // A record keeps the currency of its account, so it is formatted with its own ISO code
        Currency rowCurrency = currency;
        // A null or empty iso_code keeps the adapter's currency; otherwise a new Currency is set
        // to the record's code for this row only.
        if (iso != null && !iso.isEmpty()) {
            rowCurrency = new Currency(context);
            rowCurrency.setIsoCode(iso);
        }
        textAmount.setText(rowCurrency.format(amount));
        // Any sign other than "+", null included, shows the expense mark; the mark goes in the
        // right-hand drawable slot of the amount.
        int signImage = "+".equals(sign) ? R.drawable.sign_small_income : R.drawable.sign_small_expense;
        textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, signImage, 0);
    }
}
