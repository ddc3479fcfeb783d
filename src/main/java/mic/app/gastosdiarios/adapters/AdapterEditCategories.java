/*
 * Binds rows of a category cursor: icon, name, the account name and a selection tick. The icon
 * name in the row is turned into a drawable by IconFactory. The account column is only shown when
 * setAllAccounts has been set to true.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Rows of table_categories: icon and name, the account when all accounts are listed, and a tick
 * on the rows selected in select mode.
 */
public class AdapterEditCategories extends CursorAdapter {
    private static final int LAYOUT_RESOURCE = R.layout.row_edit_category;
    private final Database database;
    private final IconFactory iconFactory;
    /**
     * False by default, so the account text is hidden until setAllAccounts(true).
     */
    private boolean allAccounts;

    public AdapterEditCategories(Context context, Cursor cursor, Database database, IconFactory iconFactory) {
        super(context, cursor, true);
        this.database = database;
        this.iconFactory = iconFactory;
    }

    /**
     * Only changes the flag; rows already on screen keep their old visibility until they are bound
     * again.
     */
    public void setAllAccounts(boolean allAccounts) {
        this.allAccounts = allAccounts;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(LAYOUT_RESOURCE, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textAccount = theme.setRowTextDiscrete(R.id.textAccount);
        ImageView imageSelected = view.findViewById(R.id.imageSelected);
        // The icon column holds a name that IconFactory maps to a drawable resource.
        imageCategory.setImageResource(iconFactory.getCategoryResource(database.getString(cursor, "icon")));
        textCategory.setText(database.getString(cursor, "category"));
        textAccount.setText(database.getString(cursor, "account"));
        textAccount.setVisibility(allAccounts ? View.VISIBLE : View.GONE);
        // GONE here, unlike the other lists' INVISIBLE, so unselected rows leave no space for the
        // tick.
        imageSelected.setVisibility(database.getBoolean(cursor, "selected") ? View.VISIBLE : View.GONE);
    }
}
