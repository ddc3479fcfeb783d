/*
 * Shows ModelCategories as selectable rows, each with a category icon, its name and a selection
 * mark. A recycled row is reused when given and inflated otherwise. It is then themed and filled
 * from the item at that position. The tick uses a medium image on tablets and a small one
 * elsewhere.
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
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterCategoriesSelection extends ArrayAdapter<ModelCategories> {
    private static final int LAYOUT_RESOURCE = R.layout.row_item_category;
    private final boolean isTablet;
    private final Context context;

    public AdapterCategoriesSelection(Context context, boolean isTablet, List<ModelCategories> list) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
        this.isTablet = isTablet;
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
        theme.setRowRelativeLayout(R.id.relativeLayout);
        ImageView imageCategory = convertView.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        ImageView imageSelected = convertView.findViewById(R.id.imageSelected);
        ModelCategories modelCategories = getItem(position);
        // A null item leaves the reused row showing its previous contents.
        if (modelCategories != null) {
            textCategory.setText(modelCategories.getCategory());
            imageCategory.setImageResource(modelCategories.getResource());
            // The mark image is set in both cases, so a tick on a recycled row is replaced by the
            // empty image when its new item is not selected.
            if (modelCategories.isSelected()) {
                imageSelected.setImageResource(isTablet ? R.drawable.ok_medium : R.drawable.small_ok);
            } else {
                imageSelected.setImageResource(R.drawable.small_empty);
            }
        }
        return convertView;
    }
}
