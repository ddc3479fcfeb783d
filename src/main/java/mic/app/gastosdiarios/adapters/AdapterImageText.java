/*
 * Shows a list of options as an image, a text and a check tick. The text comes from the item's
 * string resource when it has one, otherwise from its plain text; the image is hidden when the
 * item has no resource. With tintImages the image is recoloured to the theme's row text colour,
 * and isTablet picks the size of the tick.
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
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Options shown as an image and a text, with a tick on the checked ones. The text is the
 * item's string resource or, when it has none, its own text. With tintImages the plain option
 * icons take the theme's text colour; coloured images are left as they are.
 */
public class AdapterImageText extends ArrayAdapter<ModelImageText> {
    private static final int LAYOUT_RESOURCE = R.layout.row_image_text;
    private final Context context;
    /**
     * Chooses the tick drawable: ok_medium on tablets, small_ok otherwise.
     */
    private final boolean isTablet;
    private final boolean tintImages;

    public AdapterImageText(Context context, boolean isTablet, List<ModelImageText> list, boolean tintImages) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
        this.isTablet = isTablet;
        this.tintImages = tintImages;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LAYOUT_RESOURCE, parent, false);
        }
        Theme theme = new Theme(context, convertView);
        theme.setRowLayout(R.id.layoutRow);
        ImageView imageIcon = convertView.findViewById(R.id.imageIcon);
        TextView textItem = theme.setRowText(R.id.textItem);
        ImageView imageChecked = convertView.findViewById(R.id.imageChecked);
        ModelImageText item = getItem(position);
        if (item != null) {
            // A string id of 0 means the item has no resource and its own text is shown.
            textItem.setText(item.getString() != 0 ? context.getString(item.getString()) : item.getText());
            // A resource of 0 hides the image with GONE, so the text moves to the left edge.
            if (item.getResource() != 0) {
                imageIcon.setImageResource(item.getResource());
                imageIcon.setVisibility(View.VISIBLE);
                // Recolours the image only when tintImages was set in the constructor.
                if (tintImages) theme.changeDrawableColor(imageIcon, theme.getRowTextColor());
            } else {
                imageIcon.setVisibility(View.GONE);
            }
            imageChecked.setImageResource(isTablet ? R.drawable.ok_medium : R.drawable.small_ok);
            // INVISIBLE keeps the tick's space, so checked and unchecked texts line up.
            imageChecked.setVisibility(item.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }
        return convertView;
    }
}
