/*
 * Shows a list of ModelContribution rows, each with an image, a name and a contribution text. The
 * image and name share one green colour: a darker green normally and a lighter green when the
 * theme is dark. The contribution text uses the theme's normal row text colour. The row background
 * comes from the theme's normal cell resource.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelContribution;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterContribution extends ArrayAdapter<ModelContribution> {
    private static final int LAYOUT_RESOURCE = R.layout.row_contribution;
    private final Context context;

    public AdapterContribution(@NonNull Context context, List<ModelContribution> list) {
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
        LinearLayout linearLayout = convertView.findViewById(R.id.layoutRow);
        linearLayout.setBackgroundResource(theme.getCellNormalResource());
        // Starts from green_900 and switches to green_500 only for dark themes, so the tint stays
        // readable on either background.
        int color = context.getResources().getColor(R.color.green_900);
        if (theme.isDark()) {
            color = context.getResources().getColor(R.color.green_500);
        }
        ImageView imageView = convertView.findViewById(R.id.imageView);
        TextView txtName = convertView.findViewById(R.id.textName);
        TextView txtContribution = convertView.findViewById(R.id.textContribution);

        // The same colour tints the icon and the name text, so they match.
        theme.changeDrawableColor(imageView, color);
        txtName.setTextColor(color);
        txtContribution.setTextColor(theme.getRowTextColor());

        ModelContribution modelContribution = getItem(position);
        // A null item leaves the recycled row's image and texts unchanged, though colours and
        // background are still reapplied above.
        if (modelContribution != null) {
            imageView.setImageResource(modelContribution.getImageResource());
            txtName.setText(modelContribution.getName());
            txtContribution.setText(modelContribution.getContribution());
        }
        return convertView;
    }
}
