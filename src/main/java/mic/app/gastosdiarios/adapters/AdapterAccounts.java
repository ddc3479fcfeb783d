/*
 * Binds a database cursor of accounts to list rows. Each row shows the name, ISO code, icon,
 * formatted balance and an income or expense sign. It also shows a ViewMeasurer gauge built from
 * the balance and the account's positive and negative limits. The injected Currency is shared by
 * all rows and re-pointed at each row's ISO code before formatting. Accounts not included in the
 * total are drawn with strike-through text, and the flag is cleared again on rows that are.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.graphics.ViewMeasurer;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterAccounts extends CursorAdapter {
    private static final int LAYOUT_RESOURCE = R.layout.row_accounts;
    /**
     * Read from the "iso_code_visible" preference, defaulting to true. When true, the ISO code
     * text is made INVISIBLE, so it still keeps its space in the row.
     */
    private final boolean hideIsoCode;
    private final Currency currency;
    private final Database database;
    private final IconFactory iconFactory;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        ImageView imageAccount = view.findViewById(R.id.imageAccount);
        TextView textAccount = theme.setRowText(R.id.textAccount);
        TextView textIsoCode = theme.setRowText(R.id.textIsoCode);
        TextView textDetails = theme.setRowText(R.id.textDetails);
        TextView textBalance = theme.setRowText(R.id.textBalance);
        FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
        // A new gauge is built for every bind, and the row's frame is emptied before it is added.
        // Without that, a recycled row would stack gauges from earlier bindings.
        ViewMeasurer measure = new ViewMeasurer(context, null);
        // Define if ISO Code should or not be visible
        textIsoCode.setVisibility(hideIsoCode ? View.INVISIBLE : View.VISIBLE);
        // Get values from cursor
        double balance = database.getDouble(cursor, "balance");
        String account = database.getString(cursor, "account");
        String iso_code = database.getString(cursor, "iso_code");
        String icon = database.getString(cursor, "icon");
        String sign = database.getString(cursor, "sign");
        int resource = iconFactory.getAccountResource(icon);
        double max_positive = database.getDouble(cursor, "positive_max");
        double max_negative = database.getDouble(cursor, "negative_max");
        boolean type = database.getBoolean(cursor, "value_type");
        boolean included = database.getBoolean(cursor, "include_total");
        int imageSign;
        // When value_type is false, both limits change sign, for example a positive_max of 500
        // becomes -500 and a negative_max of -200 becomes 200, before they are passed to the
        // gauge.
        if (!type) {
            max_positive *= -1;
            max_negative *= -1;
        }
        // A sign of "+" marks an income account: the gauge gets mode 1 and the small income icon
        // is used. Any other sign gets mode 0 and the expense icon.
        if (sign.equals("+")) {
            measure.setMeasurer(iso_code, balance, max_negative, max_positive, 1);
            imageSign = R.drawable.sign_small_income;
        } else {
            imageSign = R.drawable.sign_small_expense;
            measure.setMeasurer(iso_code, balance, max_negative, max_positive, 0);
        }
        // Must run before currency.format below, because the one Currency object is shared across
        // rows. Otherwise a row would format with the previous row's currency.
        currency.setIsoCode(iso_code);
        // Set values to row
        textAccount.setText(account);
        textIsoCode.setText(iso_code);
        imageAccount.setImageResource(resource);
        textBalance.setText(currency.format(balance));
        textAccount.setCompoundDrawablesWithIntrinsicBounds(imageSign, 0, 0, 0);
        // Hide details text
        textDetails.setVisibility(View.GONE);
        frameLayout.removeAllViews();
        frameLayout.addView(measure);
        // Rows are recycled, so the strike flag is both set for excluded accounts and removed for
        // included ones. Both branches read the current flags from textAccount and only OR in or
        // mask out the strike bit, keeping the other paint flags.
        if (!included) {
            int intFlags;
            intFlags = textAccount.getPaintFlags();
            intFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
            textAccount.setPaintFlags(intFlags);
            // Strike text
            intFlags = textAccount.getPaintFlags();
            intFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
            textBalance.setPaintFlags(intFlags);
        } else {
            int intFlags;
            // Remove strike
            intFlags = textAccount.getPaintFlags();
            // (-1) ^ STRIKE_THRU_TEXT_FLAG has every bit set except the strike bit, so the AND
            // clears just that bit.
            intFlags &= (-1) ^ Paint.STRIKE_THRU_TEXT_FLAG;
            textAccount.setPaintFlags(intFlags);
            // Remove strike
            intFlags = textAccount.getPaintFlags();
            intFlags &= (-1) ^ Paint.STRIKE_THRU_TEXT_FLAG;
            textBalance.setPaintFlags(intFlags);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(LAYOUT_RESOURCE, null);
    }

    public AdapterAccounts(Context context, Cursor cursor, Database database, Currency currency,
                           SharedPreferences preferences, IconFactory iconFactory) {
        // The true flag asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, cursor, true);
        this.currency = currency;
        this.database = database;
        this.iconFactory = iconFactory;
        hideIsoCode = preferences.getBoolean("iso_code_visible", true);
    }
}
