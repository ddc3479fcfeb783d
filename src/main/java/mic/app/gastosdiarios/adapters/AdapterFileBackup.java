/*
 * Lists the backup files of one place with that place's image and the file's name, date and
 * format. The place index is fixed in the constructor and picks the image from SOURCE_IMAGES for
 * every row. Each text goes through setText, which hides it when it has no value.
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
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Backups of one place (0 device, 1 server, 2 Drive, 3 Dropbox): the place's image, the file
 * name, its date and its format. Empty values are hidden.
 */
public class AdapterFileBackup extends ArrayAdapter<ModelFileBackup> {
    private static final int LAYOUT_RESOURCE = R.layout.row_file_backup;
    /**
     * Indexed by the source given to the constructor, so source must be 0 to 3.
     */
    private static final int[] SOURCE_IMAGES = {R.drawable.cellphone, R.drawable.server, R.drawable.drive, R.drawable.dropbox};
    private final Context context;
    private final int source;

    public AdapterFileBackup(Context context, List<ModelFileBackup> list, int source) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
        this.source = source;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LAYOUT_RESOURCE, parent, false);
        }
        Theme theme = new Theme(context, convertView);
        theme.setRowLayout(R.id.layoutRow);
        ImageView imageSource = convertView.findViewById(R.id.imageSource);
        ModelFileBackup item = getItem(position);
        if (item != null) {
            // Every row of one adapter shows the same image, since source never changes.
            imageSource.setImageResource(SOURCE_IMAGES[source]);
            setText(theme.setRowText(R.id.textName), item.getFileName());
            setText(theme.setRowTextDiscrete(R.id.textDate), item.getFileDate());
            setText(theme.setRowTextDiscrete(R.id.textFormat), item.getFileFormat());
        }
        return convertView;
    }

    /**
     * A null or empty text hides the view with GONE, so, for example, a file with no format takes
     * up no line for it.
     */
    private void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
