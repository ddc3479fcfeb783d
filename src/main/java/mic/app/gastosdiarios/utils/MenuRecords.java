/*
 * Builds a popup of actions for one row of table_movements and runs the one the user picks. A
 * caller sets the row with setValues, and may set the where arguments and a total view, before
 * calling show. show reads picture, transfer and date_idx once and captures them in the action
 * lambdas, so later steps use the values read when the menu opened. Items and actions are kept in
 * two parallel lists, so a clicked position finds its Runnable. Delete goes through a yes/no
 * dialog, removes one row or both halves of a transfer, then rebuilds the adapter's cursor and the
 * total from the stored preferences.
 */
package mic.app.gastosdiarios.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityEditRecords;
import mic.app.gastosdiarios.activities.ActivityShowPhotos;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelImageText;

/**
 * The menu of a record of a list or detail: edit, copy, photos and delete. After a delete the list
 * is queried again with the "cursor_where" / "cursor_order" that the list stored, and the total
 * is summed again over the same rows.
 */
public class MenuRecords {

    private final Context context;
    private final AdapterList adapter;
    private final Function func;
    private final Database database;
    private final CustomDialog customDialog;
    /**
     * The _id the menu acts on. show, edit and the single-row delete all read it, so setValues
     * must run before show.
     */
    private long id;
    /**
     * In refresh, "+" and "-" add a sign filter and sum only that sign. "*" adds no filter and
     * gives income minus expense. Any other value, such as "transfers", adds no filter and is
     * passed unchanged to getSumMultiCurrency.
     */
    private String sign = "*";
    /**
     * Empty by default, which only matches a stored where that has no ? placeholders.
     */
    private String[] args = {};
    /**
     * Stays null unless setTotal is called; refresh then updates only the list.
     */
    private TextView textTotal;

    public MenuRecords(Context context, AdapterList adapter) {
        this.context = context;
        this.adapter = adapter;
        this.func = new Function(context);
        this.database = new Database(context);
        this.customDialog = new CustomDialog(context);
    }

    /** sign: "*" (total = income - expense), "+", "-" or "transfers". */
    public void setValues(long id, String sign) {
        this.id = id;
        this.sign = sign;
    }

    /** The values of the ?s in the "cursor_where" that the list stored. */
    public void setArgs(String... args) {
        this.args = args;
    }

    public void setTotal(TextView textTotal) {
        this.textTotal = textTotal;
    }

    public void show(View anchor) {
        // This local shadows the args field; only the record id is bound in this query.
        String[] args = {String.valueOf(id)};
        Cursor cursor = database.getWritableDatabase().rawQuery(
                "SELECT picture, transfer, date_idx FROM table_movements WHERE _id=?", args);
        // An id with no row, for example one already deleted, shows no menu at all.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String photos = database.getString(cursor, "picture");
        boolean transfer = database.getBoolean(cursor, "transfer");
        String dateIdx = database.getString(cursor, "date_idx");
        cursor.close();

        // Both lists must grow together: index i of actions runs item i. Adding to only one makes
        // clicks run the wrong action.
        List<ModelImageText> items = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        items.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        actions.add(() -> edit(false));
        // A copy of one half of a transfer would not be a transfer
        if (!transfer) {
            items.add(new ModelImageText(R.drawable.option_copy, R.string.copy));
            actions.add(() -> edit(true));
        }
        // The picture value is passed unchanged as the "photos" extra. A null or empty value
        // leaves the item out.
        if (photos != null && !photos.isEmpty()) {
            items.add(new ModelImageText(R.drawable.option_photos, R.string.show_photos));
            actions.add(() -> start(new Intent(context, ActivityShowPhotos.class).putExtra("photos", photos)));
        }
        items.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        // transfer and dateIdx are captured now, so the delete uses the values read when the menu
        // opened.
        actions.add(() -> confirmDelete(transfer, dateIdx));

        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, func.isTablet(), items, true));
        listView.setOnItemClickListener((parent, view, position, rowId) -> {
            // The popup is dismissed first, so the confirm dialog or the new activity does not
            // open on top of it.
            dialog.dismiss();
            actions.get(position).run();
        });
        customDialog.setPositionChange(dialog, anchor);
    }

    /**
     * Edit and copy open the same screen with the same id. copy_record=true tells it to copy the
     * row; the copy item exists only for rows that are not transfers.
     */
    private void edit(boolean copy) {
        start(new Intent(context, ActivityEditRecords.class).putExtra("id", id).putExtra("copy_record", copy));
    }

    private void start(Intent intent) {
        // Only an Activity can override the transition. Any other context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void confirmDelete(boolean transfer, String dateIdx) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        customDialog.setTextDialog(R.id.textBody).setText(R.string.message_question_01);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        // The delete and its refresh run before the dialog closes.
        buttonOk.setOnClickListener(v -> {
            delete(transfer, dateIdx);
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void delete(boolean transfer, String dateIdx) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Both halves of a transfer share its date_idx
        if (transfer) {
            // The transfer='1' check keeps an ordinary row that happens to share the date_idx.
            // Both rows of the transfer go, and the other row stays.
            db.delete("table_movements", "transfer='1' AND date_idx=?", new String[]{dateIdx});
        } else {
            db.delete("table_movements", "_id=?", new String[]{String.valueOf(id)});
        }
        func.toast(R.string.message_toast_02);
        refresh();
    }

    /**
     * Rebuilds the list from the where and order the list stored in preferences. An empty where
     * selects every row.
     */
    private void refresh() {
        SharedPreferences preferences = func.getSharedPreferences();
        String where = preferences.getString("cursor_where", "");
        // For example, the stored "account=?" with sign "+" becomes "account=? AND sign='+'". An
        // empty where becomes just "sign='+'".
        if (sign.equals("+") || sign.equals("-")) {
            where += (where.trim().isEmpty() ? "" : " AND ") + (sign.equals("+") ? "sign='+'" : "sign='-'");
        }
        // swapCursor leaves open the cursor that the caller still holds (it closes or exports it)
        adapter.swapCursor(database.getCursorWhere("table_movements", "*", where, preferences.getString("cursor_order", ""), args));
        // The total is summed over the same where and args as the new cursor, so it matches the
        // rows shown.
        if (textTotal != null) {
            String label = getClass().getSimpleName();
            // With "*" there are two sums. For example, 1200 of income and 450 of expense show
            // 750.
            double total = sign.equals("*")
                    ? database.getSumMultiCurrency("+", where, label, args) - database.getSumMultiCurrency("-", where, label, args)
                    : database.getSumMultiCurrency(sign, where, label, args);
            textTotal.setText(new Currency(context).format(total));
        }
    }
}
