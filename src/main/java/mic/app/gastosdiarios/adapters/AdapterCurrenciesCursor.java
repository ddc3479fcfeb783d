/*
 * Binds rows of a currency cursor to the currency row layout: ISO code, symbol and a tick for the
 * selected one. newView only inflates; bindView, called for new and recycled views, styles the row
 * and reads the columns through Database.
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

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_currencies: ISO code and symbol, with a tick on the selected currency.
 */
public class AdapterCurrenciesCursor extends CursorAdapter {
    private static final int LAYOUT_RESOURCE = R.layout.row_currency;
    private final Database database;

    public AdapterCurrenciesCursor(Context context, Cursor cursor, Database database) {
        // The third argument true makes CursorAdapter requery when the cursor's content changes.
        super(context, cursor, true);
        this.database = database;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(LAYOUT_RESOURCE, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        TextView textIsoCode = theme.setRowText(R.id.textIsoCode);
        TextView textSymbol = theme.setRowTextDiscrete(R.id.textSymbol);
        ImageView imageSelected = view.findViewById(R.id.imageSelected);
        textIsoCode.setText(database.getString(cursor, "iso_code"));
        textSymbol.setText(database.getString(cursor, "symbol"));
        // The selected column is read as a boolean; INVISIBLE keeps the tick's space so the codes
        // stay aligned.
        imageSelected.setVisibility(database.getBoolean(cursor, "selected") ? View.VISIBLE : View.INVISIBLE);
    }
}
