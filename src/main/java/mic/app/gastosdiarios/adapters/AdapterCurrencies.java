/*
 * Fills currency rows from a list of ModelCurrency, showing each one's ISO code, symbol and a tick
 * when it is selected. Rows are recycled through convertView and restyled with Theme on every
 * bind.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Currencies to choose from: ISO code and symbol, with a tick on the marked one.
 */
public class AdapterCurrencies extends ArrayAdapter<ModelCurrency> {
    private static final int LAYOUT_RESOURCE = R.layout.row_currency;
    private final Context context;

    public AdapterCurrencies(Context context, List<ModelCurrency> list) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A view is inflated only when there is none to recycle; every field is set again below,
        // so old content is overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LAYOUT_RESOURCE, parent, false);
        }
        Theme theme = new Theme(context, convertView);
        theme.setRowLayout(R.id.layoutRow);
        TextView textIsoCode = theme.setRowText(R.id.textIsoCode);
        TextView textSymbol = theme.setRowTextDiscrete(R.id.textSymbol);
        ImageView imageSelected = convertView.findViewById(R.id.imageSelected);
        ModelCurrency item = getItem(position);
        // A null item leaves the recycled view with whatever texts it had.
        if (item != null) {
            textIsoCode.setText(item.getIsoCode());
            textSymbol.setText(item.getSymbol());
            // INVISIBLE rather than GONE keeps the tick's space, so the rows line up whether or
            // not they are ticked.
            imageSelected.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        }
        return convertView;
    }
}
