/*
 * Lists backup options, each row showing one ModelImageText as an image beside a text. getView
 * reuses or inflates the row, themes its layout, and gives the label the theme's row text colour.
 * It then sets the image resource and text from the item at that position.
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
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterBackupOption extends ArrayAdapter<ModelImageText> {
    private static final int LAYOUT_RESOURCE = R.layout.row_backup_option;
    private final Context context;

    public AdapterBackupOption(Context context, List<ModelImageText> list) {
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
        theme.setRowRelativeLayout(R.id.relativeLayout);
        ImageView imageBackup = convertView.findViewById(R.id.imageBackup);
        TextView textBackup = convertView.findViewById(R.id.textBackup);
        // The label is looked up directly and only its colour is taken from the theme, rather than
        // going through setRowText as other rows do.
        textBackup.setTextColor(theme.getRowTextColor());
        ModelImageText item = getItem(position);
        // A null item leaves the recycled row's old image and text in place.
        if (item != null) {
            imageBackup.setImageResource(item.getResource());
            textBackup.setText(item.getText());
        }
        return convertView;
    }
}
