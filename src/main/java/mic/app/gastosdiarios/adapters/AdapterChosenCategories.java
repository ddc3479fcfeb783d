/*
 * Lists ModelCategoryIcon entries as rows with a category icon and name. Checked entries show a
 * small tick drawn at the right end of the name text. getView reuses or inflates the row, applies
 * the theme to its layout and text, then fills it from the item at that position.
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
import mic.app.gastosdiarios.models.ModelCategoryIcon;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterChosenCategories extends ArrayAdapter<ModelCategoryIcon> {
    private static final int LAYOUT_RESOURCE = R.layout.row_checked_categories;
    private final Context context;

    public AdapterChosenCategories(Context context, List<ModelCategoryIcon> list) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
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
        theme.setRowLayout(R.id.layoutRow);
        ImageView imageCategory = convertView.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);

        ModelCategoryIcon categoryIcon = getItem(position);
        if (categoryIcon != null) {
            textCategory.setText(categoryIcon.getCategory());
            // The tick is the right-hand compound drawable of the text view, not a separate image.
            // Passing all zeros in the other branch removes it, which matters when a checked row
            // is recycled for an unchecked item.
            if (categoryIcon.isChecked()) {
                textCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.small_ok, 0);
            } else {
                textCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The icon is set for every non-null item, so a recycled row never keeps another
            // category's image.
            imageCategory.setImageResource(categoryIcon.getImageResource());
        }
        return convertView;
    }
}
