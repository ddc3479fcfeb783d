/*
 * Lists settings entries in which each row is either a section header or an item with an icon, a
 * title and an explanation. Both kinds share one layout: the header text and the item block are
 * switched between VISIBLE and GONE. Each branch sets both visibilities because a recycled row may
 * have shown the other kind. Theme supplies the header background, the icon tint and the
 * explanation color.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelSettings;
import mic.app.gastosdiarios.utils.Theme;

/**
 * clase AdapterSettings
 */

public class AdapterSettings extends ArrayAdapter<ModelSettings> {

    private static final int LAYOUT_RESOURCE = R.layout.row_settings;
    private final Context context;

    public AdapterSettings(Context context, List<ModelSettings> list) {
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
        RelativeLayout layoutSettings = convertView.findViewById(R.id.layoutSettings);
        ImageView imageIcon = convertView.findViewById(R.id.imageIcon);
        // The header text is styled as a dialog title, unlike the row texts below it.
        TextView textHeader = theme.setTitleDialog(R.id.textHeader);
        TextView textTitle = theme.setRowText(R.id.textTitle);
        TextView textExplanation = theme.setRowText(R.id.textExplanation);

        ModelSettings item = getItem(position);

        if (item != null) {
            if(item.isHeader()) {
                layoutSettings.setVisibility(View.GONE);
                textHeader.setVisibility(View.VISIBLE);

                textHeader.setText(item.getTitle());
                // The header background comes from the theme on every bind.
                textHeader.setBackgroundResource(theme.getBackgroundResource());
            }else{
                textHeader.setVisibility(View.GONE);
                layoutSettings.setVisibility(View.VISIBLE);

                // assign fields
                imageIcon.setImageResource(item.getIcon());
                // The icon is tinted with the theme's row text color after the new icon resource
                // is assigned.
                theme.changeDrawableColor(imageIcon, theme.getRowTextColor());
                textTitle.setText(item.getTitle());
                textExplanation.setText(item.getExplanation());
                // Overrides the normal row color applied by setRowText with the theme's discrete
                // color.
                textExplanation.setTextColor(theme.getRowTextDiscreteColor());
            }

        }

        return convertView;
    }
}
