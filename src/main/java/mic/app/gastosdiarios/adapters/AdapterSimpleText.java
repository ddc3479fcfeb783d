/*
 * Shows a list of text entries and marks checked ones with a check drawable on the right. Recycled
 * rows are reused, and each bind reapplies the theme, the text and the icon state.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.utils.Theme;

/**
 * clase AdapterSimpleText
 */

public class AdapterSimpleText extends ArrayAdapter<ModelSimpleText> {

    private static final int LAYOUT_RESOURCE = R.layout.row_simple_text;
    private final Context context;

    public AdapterSimpleText(Context context, List<ModelSimpleText> list) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        }

        // theme
        Theme theme = new Theme(context, convertView);
        theme.setRowLayout(R.id.layoutRow);
        TextView textSimple = theme.setRowText(R.id.textSimple);

        ModelSimpleText item = getItem(position);

        if (item != null) {
            //assign fields
            textSimple.setText(item.getText());

            // icon
            if (item.isChecked()) {
                // Both branches set every compound drawable, so a recycled row never keeps the
                // check mark of an earlier checked item.
                textSimple.setCompoundDrawablesWithIntrinsicBounds(0 , 0, R.drawable.small_ok, 0);
            } else {
                // Zero for all four sides removes any drawable left by a previous bind.
                textSimple.setCompoundDrawablesWithIntrinsicBounds(0 , 0, 0, 0);
            }
        }
        return convertView;
    }
}
