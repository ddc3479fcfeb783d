/*
 * Shows icon sections in a grid as one flat list where each section's title is a row of its own,
 * followed by its icons. The constructor flattens the sections into two parallel lists and, if the
 * RecyclerView already has a GridLayoutManager, makes title rows span the whole width. The view
 * type is decided by whether a position has an icon, and getItem gives that icon or null.
 */
package mic.app.gastosdiarios.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.Section;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Icon gallery in sections: each section's title takes a whole row of the grid, followed by its
 * icons. Positions count the titles too; getItem gives the icon of a position, or null for a
 * title. A title consumes its own taps, so only icons are picked.
 */
public class AdapterGallerySectioned extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ICON = 1;
    private final Activity activity;
    /**
     * Parallel lists: a title row holds the title and a null icon, an icon row a null title and
     * the icon; sections A with 2 icons and B with 1 give A, icon, icon, B, icon, 5 positions.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<ModelIcon> icons = new ArrayList<>();

    public AdapterGallerySectioned(Activity activity, List<Section> sections, RecyclerView recyclerView) {
        this.activity = activity;
        for (Section section : sections) {
            titles.add(section.getTitle());
            icons.add(null);
            for (ModelIcon icon : section.getIcons()) {
                titles.add(null);
                icons.add(icon);
            }
        }
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The span lookup is only installed if the layout manager is set and is a grid before this
        // constructor runs.
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Titles take every column of the grid; icons take one.
                    return getItemViewType(position) == TYPE_HEADER ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    public ModelIcon getItem(int position) {
        // Returns null for a title position.
        return icons.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return icons.get(position) == null ? TYPE_HEADER : TYPE_ICON;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.item_gallery_header : R.layout.item_gallery_icon;
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used for both row
        // kinds.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            TextView textTitle = new Theme(activity, holder.itemView).setRowText(R.id.textTitle);
            textTitle.setText(titles.get(position));
        } else {
            ImageView imageIcon = holder.itemView.findViewById(R.id.imageIcon);
            // Only reached for icon rows, so the icon here is never null.
            imageIcon.setImageResource(icons.get(position).getResource());
        }
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }
}
