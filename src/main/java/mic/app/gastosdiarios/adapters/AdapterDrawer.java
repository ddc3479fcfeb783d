/*
 * Feeds the drawer list with two kinds of rows: separator lines and screen entries.
 * getItemViewType and getViewTypeCount keep the two layouts apart so a recycled view is always of
 * the right kind. Entry rows show icon and title, a highlighted background when checked, and a PRO
 * mark while func reports no licence.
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

import java.util.ArrayList;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelDrawer;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Drawer menu: separator lines and screens. The checked screen is highlighted, and screens that
 * need the licence show a PRO mark while the user has none.
 */
public class AdapterDrawer extends ArrayAdapter<ModelDrawer> {
    private static final int TYPE_LINE = 0;
    private static final int TYPE_ITEM = 1;
    private final Context context;
    private final Function func;

    public AdapterDrawer(Context context, Function func, ArrayList<ModelDrawer> list) {
        super(context, R.layout.row_drawer, list);
        this.context = context;
        this.func = func;
    }

    @Override
    public int getViewTypeCount() {
        // Two types so the list only hands back a convertView inflated from the same layout as the
        // row being shown.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ModelDrawer item = getItem(position);
        // A null item counts as an entry row, not a line.
        return item != null && item.isLine() ? TYPE_LINE : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separator lines cannot be clicked or selected.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ModelDrawer item = getItem(position);
        boolean line = getItemViewType(position) == TYPE_LINE;
        if (convertView == null) {
            int layout = line ? R.layout.row_drawer_line : R.layout.row_drawer;
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        // Lines have nothing to bind; a null item leaves the entry view as it was.
        if (line || item == null) return convertView;

        Theme theme = new Theme(context, convertView);
        ImageView imageIcon = convertView.findViewById(R.id.imageIcon);
        TextView textTitle = theme.setTextDrawer(R.id.textTitle);
        TextView textPro = convertView.findViewById(R.id.textPro);
        imageIcon.setImageResource(item.getIcon());
        textTitle.setText(item.getItem());
        // The mark shows only when the item needs the licence and func.isPRO is false; a PRO user,
        // or an item that needs no licence, hides it with GONE.
        textPro.setVisibility(item.isPro() && !func.isPRO() ? View.VISIBLE : View.GONE);
        // Background 0 clears the highlight, which a recycled row may still have from a checked
        // item.
        convertView.setBackgroundResource(item.isChecked() ? R.color.drawer_checked : 0);
        return convertView;
    }
}
