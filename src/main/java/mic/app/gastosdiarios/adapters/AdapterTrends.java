/*
 * Drives an expandable list of trend groups in which each header string keys a list of ModelTrends
 * children in the map. Group counts and positions come from listHeader. Child lookups use the
 * header at that position as the map key, so each header needs a non-null entry or requireNonNull
 * throws. IDs are plain positions and are reported as unstable. Child rows show a category icon, a
 * name, a formatted amount and a sign marker.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelTrends;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterTrends extends BaseExpandableListAdapter {

    private static final int LAYOUT_RESOURCE_HEADER = R.layout.row_trends_header;
    private static final int LAYOUT_RESOURCE_CHILD = R.layout.row_trends_child;

    private final Context context;

    private final Currency currency;

    /**
     * The order of this list defines the group order, and each entry is also the key into
     * listData.
     */
    private final List<String> listHeader;
    private final HashMap<String, List<ModelTrends>> listData;

    public AdapterTrends(Context context, Currency currency, List<String> listHeader,
                         HashMap<String, List<ModelTrends>> listData) {
        this.context = context;
        this.currency = currency;
        this.listHeader = listHeader;
        this.listData = listData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // For example, with headers ["Jan", "Feb"], group 1 reads
        // listData.get("Feb").get(childPosition).
        return Objects.requireNonNull(listData.get(this.listHeader.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions double as IDs, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE_CHILD, null);
        }

        // theme
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textAmount = theme.setRowText(R.id.textAmount);

        // item
        ModelTrends item = (ModelTrends) getChild(groupPosition, childPosition);

        String category = item.getCategory();

        // image
        imageCategory.setImageResource(item.getImageResource());
        // text
        textCategory.setText(category);
        // amount formatted
        textAmount.setText(currency.format(item.getAmount()));

        // Three cases: "+" gets the income marker, "-" gets the expense marker, and any other sign
        // gets the result marker.
        if (item.getSign().equals("+")) {
            textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sign_small_income, 0);
        } else if (item.getSign().equals("-")) {
            textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sign_small_expense, 0);
        } else {
            textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sign_small_result, 0);
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same map lookup as getChild, so a header with no entry throws
        // NullPointerException here too.
        return Objects.requireNonNull(listData.get(this.listHeader.get(groupPosition))).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE_HEADER, null);
        }

        // theme
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        TextView textHeader = theme.setRowText(R.id.textHeader);

        String group = (String) getGroup(groupPosition);
        // Bold is set on every bind; passing a null typeface with Typeface.BOLD gives the bold
        // default font.
        textHeader.setTypeface(null, Typeface.BOLD);
        textHeader.setText(group);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as not selectable, so the list treats child rows as disabled items.
        return false;
    }
}
