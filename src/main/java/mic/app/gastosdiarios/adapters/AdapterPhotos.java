/*
 * Binds a list of picture file names to rows that show each name and the image loaded from the
 * app's pictures folder. When a file is absent, the row shows a placeholder image instead. The
 * folder is resolved once in the constructor through FileManager, and getView joins it with each
 * item. Recycled rows are reused, and every bind reapplies the theme and reloads the image.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterPhotos extends ArrayAdapter<String> {

    private static final String TAG = "ADAPTER_PHOTOS";
    private static final int LAYOUT_RESOURCE = R.layout.row_photo;

    private final Context context;
    /**
     * The pictures folder resolved once at construction; each list item is resolved as a path
     * relative to it.
     */
    private final File filePictures;

    public AdapterPhotos(Context context, List<String> list) {
        super(context, LAYOUT_RESOURCE, list);
        this.context = context;
        FileManager fileManager = new FileManager(context);
        filePictures = fileManager.getFolderPictures();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with a null parent, so no parent supplies layout parameters for
            // the row's root view.
            convertView = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        }

        // theme
        Theme theme = new Theme(context, convertView);
        TextView textPhoto = theme.setTextView(R.id.textPhoto);

        // id component
        PhotoView imagePhoto = convertView.findViewById(R.id.imagePhoto);

        // item
        String item = getItem(position);

        //assign fields
        textPhoto.setText(item);

        // The item is used as a file name inside the pictures folder, so "a.jpg" becomes
        // filePictures/a.jpg; a null item throws NullPointerException here.
        File file = new File(filePictures, Objects.requireNonNull(item));

        Log.i(TAG, file.getPath());

        // Both branches set the image, so a recycled row never keeps the picture of the row it
        // showed before.
        if (file.exists()) {
            Log.i(TAG, file.getName() + " was found!");

            Uri pictureUri = Uri.fromFile(file);
            imagePhoto.setImageURI(pictureUri);
        } else {
            Log.i(TAG, file.getName() + " WASN'T FOUND!");

            imagePhoto.setImageResource(R.drawable.image_not_found);
        }

        return convertView;
    }
}
