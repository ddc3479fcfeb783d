/*
 * Lists every row of table_cardviews, ordered by number, with a switch for its show flag. The
 * constructor reads the whole cursor into three parallel lists and closes it, so binding never
 * touches the cursor. Toggling a switch updates the in-memory list and writes the show column
 * straight to the database.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Every card of table_cardviews, in screen order, with a switch that shows or hides it. The
 * switch writes the show column at once; the home screen reloads its cards when the dialog
 * closes.
 */
public class AdapterCardsConfig extends RecyclerView.Adapter<AdapterCardsConfig.Holder> {
    private final Context context;
    private final Database database;
    /**
     * Parallel lists, one entry per card at the same index: name, id_card and current show flag.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();
    private final List<Boolean> shown = new ArrayList<>();

    public AdapterCardsConfig(Context context, Database database, Function func, IconFactory iconFactory) {
        this.context = context;
        this.database = database;
        Cursor cursor = database.getCursorOrder("table_cardviews", "*", "number");
        // An empty table leaves the lists empty and the list with no rows.
        if (cursor.moveToFirst()) {
            do {
                int idCard = database.getInteger(cursor, "id_card");
                String name = database.getString(cursor, "name");
                if (name == null || name.isEmpty()) {
                    // A card with no stored name falls back to the title of a ModelCardview built
                    // from its id, read as a string through func.getstr.
                    name = func.getstr(new ModelCardview(idCard, 0, true).getTitle());
                }
                ids.add(idCard);
                names.add(name);
                shown.add(database.getBoolean(cursor, "show"));
            } while (cursor.moveToNext());
        }
        // Everything needed is copied into the lists, so the cursor can be closed at once.
        cursor.close();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_card_config, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Theme theme = new Theme(context, holder.itemView);
        theme.setRowLayout(R.id.layoutRow);
        TextView textTitle = theme.setRowText(R.id.textTitle);
        textTitle.setText(names.get(position));
        // The old listener is removed before setChecked, otherwise binding a recycled row would
        // fire the previous row's listener and write this row's state to another card.
        holder.switchShow.setOnCheckedChangeListener(null);
        holder.switchShow.setChecked(shown.get(position));
        holder.switchShow.setOnCheckedChangeListener((button, checked) -> {
            // The position is read when the switch is toggled, not captured at bind time, so it
            // stays right if the row has moved.
            int index = holder.getAdapterPosition();
            shown.set(index, checked);
            // The show column stores 1 or 0, and only the row with this id_card is changed.
            database.update("table_cardviews", "show", checked ? "1" : "0", "id_card='" + ids.get(index) + "'");
        });
    }

    @Override
    public int getItemCount() {
        return ids.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final Switch switchShow;

        Holder(View itemView) {
            super(itemView);
            switchShow = itemView.findViewById(R.id.switchShow);
        }
    }
}
