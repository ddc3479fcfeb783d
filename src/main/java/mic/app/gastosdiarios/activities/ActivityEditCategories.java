/*
 * Runs the screen for browsing and maintaining categories, split into an income tab and an expense
 * tab, and filtered by one account or by 'All accounts'. A tap on a row opens an action popup to
 * edit, delete, remove or change the icon. A long tap switches to a selection mode in which rows
 * are flagged in the database and then copied to another account or deleted together. Shared
 * fields carry state between the dialogs and their callbacks: pointer holds the tapped row id,
 * accountName is the list filter, accountEdit is the account chosen inside the edit dialog, and
 * index is the tab. Every change writes to the database and then calls updateAdapter, which
 * re-queries through getCursor.
 */
package mic.app.gastosdiarios.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterEditCategories;
import mic.app.gastosdiarios.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.recyclerview.ItemClickSupport;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.Section;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

// This class allows user to edit the categories list.
public class ActivityEditCategories extends AppCompatActivity {

    /**
     * Used only for the log line written when a long tap is refused in the 'All accounts' view.
     */
    private static final String TAG = "ICON_STORE";

    // Actions
    private static final int CATEGORY_EDIT = 0;
    /**
     * onActionSelected compares the tapped popup position against these values. Remove icon and
     * change icon are appended after the items returned by func.getListActions(false), so they
     * land at 2 and 3 only when that list holds exactly edit and delete first.
     */
    private static final int CATEGORY_DELETE = 1;
    private static final int CATEGORY_ICON_REMOVE = 2;
    private static final int CATEGORY_CHANGE_ICON = 3;

    /**
     * Modes for showListAccounts. NORMAL changes the list filter and offers 'All accounts'. SHORT
     * only fills the copy-target spinner and leaves out the account being viewed.
     */
    private static final int GET_ACCOUNT_NORMAL = 0;
    private static final int GET_ACCOUNT_SHORT = 1;

    /**
     * spinnerAccount is the account filter on the main screen. It is disabled in selection mode,
     * and textTitle is hidden there.
     */
    private TextView spinnerAccount, textTitle;

    private CustomDialog customDialog;
    private SharedPreferences preferences;
    private AdapterEditCategories adapter;
    private Database database;
    private Function func;
    private IconFactory iconFactory;
    /**
     * Reassigned by each editCategory call, so onIconSelected can update the preview in the edit
     * dialog that is currently open.
     */
    private ImageView imageCategory;

    private LinearLayout layoutButtons;
    private ImageButton actionButtonAdd;

    /**
     * iconName is the icon tag written to the database. oldCategory is the name before an edit and
     * is used to rename references to it. accountName is the list filter. accountEdit is the
     * account picked in the edit dialog.
     */
    private String
            iconName,
            oldCategory,
            accountName,
            accountEdit;

    /**
     * pointer is set from the list's item id on every tap and is 0 for a new category, and that
     * value is passed to writeCategory. iconResource is the drawable shown in the preview. index
     * is the tab position, where 0 means income and 1 means expense.
     */
    private int
            pointer, //database ID
            iconResource,
            index;

    /**
     * When true, taps toggle a row's selected flag instead of opening the action popup.
     */
    private boolean selectMode = false;

    /**
     * Match the tab order in onCreate: income is added first, then expense.
     */
    private static final int CATEGORIES_FOR_INCOME = 0;
    private static final int CATEGORIES_FOR_EXPENSE = 1;

    private void navigateBack(View view) {
        onBackPressed();
    }

    private void addCategory(View view) {
        editCategory(true);
    }

    private void showCopyDialog(View view) {
        dialogCopy();
    }

    private void showDeleteDialog(View view) {
        dialogDelete();
    }

    /**
     * Leaves selection mode and clears the selected flags in the database, so the copy and delete
     * buttons have nothing left to act on.
     */
    private void cancelSelection(View view) {
        setSelectMode(false);
        unSelectAllCategories();
    }

    private void showAccountFilter(View view) {
        showListAccounts(spinnerAccount, GET_ACCOUNT_NORMAL);
    }

    private void saveCategoryFromDialog(boolean newCategory, EditText editCategory, Dialog dialog, View view) {
        saveCategory(newCategory, editCategory, dialog);
    }

    /**
     * The id reported by the list is kept as the database row id. Everything that follows (select,
     * edit, delete, icon changes) reads pointer instead of taking the id as an argument.
     */
    private void onCategoryClick(AdapterView<?> parent, View view, int position, long id) {
        pointer = (int) id;
        if (selectMode) {
            selectCategory();
        } else {
            showListActions(view);
        }
    }

    /**
     * The long tap is refused while the filter is 'All accounts'. Selection mode is only entered
     * when a single account is shown, which is the source that copyItems and the SHORT target list
     * rely on.
     */
    private boolean onCategoryLongClick(AdapterView<?> parent, View view, int position, long id) {
        pointer = (int) id;
        if (accountName.equals(func.getstr(R.string.account_all))) {
            Log.e(TAG, "Selection is not possible!");
        } else {
            setSelectMode(true);
            selectCategory();
        }
        return true; // consumes the long click
    }

    /**
     * Slides to the store screen. On return the gallery can offer packs from
     * iconFactory.getSectionsFromPurchasedPacks.
     */
    private void openIconStore(View view) {
        startActivity(new Intent(this, ActivityStore.class));
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void confirmRemoveIcon(Dialog dialog, View view) {
        remove();
        dialog.dismiss();
    }

    /**
     * Passes true even when the dialog is editing an existing row. The pick then changes only the
     * preview and iconName, and the row is written when Save is pressed.
     */
    private void showIconGallery(View view) {
        showGalleryIcons(true);
    }

    /**
     * With newCategory false (reached from the action popup) the icon tag is written straight into
     * row pointer and the list is refreshed. With true, only the dialog preview changes.
     */
    private void onIconSelected(AdapterGallerySectioned adapterGallery, boolean newCategory, Dialog dialog, RecyclerView recyclerView, int position, View v) {
        ModelIcon model = adapterGallery.getItem(position);
        iconName = model.getName();     //get the tag (icon name)
        iconResource = model.getResource(); //get resourceId

        if (newCategory) {
            imageCategory.setImageResource(iconResource);
        } else {
            database.update("table_categories", "icon", iconName, "_id='" + pointer + "'");
            updateAdapter();
        }
        dialog.dismiss();
    }

    /**
     * Writes one row per account with id 0 and the current tab's sign. The same name and icon are
     * repeated for each account returned by getListAccounts.
     */
    private void addCategoryAllAccounts(String category, String iconName) {
        List<String> list = database.getListAccounts();
        for (String account : list) {
            database.writeCategory(0, account, category, iconName, getSign(), false);
        }
    }

    /**
     * Opened from the edit dialog. The pick changes only accountEdit, not the list filter.
     */
    private void showEditAccounts(TextView spinnerAccount, View view) {
        showListAccounts(spinnerAccount);
    }

    private void onEditAccountSelected(List<ModelAccounts> list, TextView view, Dialog dialog, AdapterView<?> parent, View v, int position, long id) {
        accountEdit = list.get(position).getAccount();
        view.setText(accountEdit);
        dialog.dismiss();
    }

    /**
     * Walks the rows currently listed and copies each selected one to target, skipping names
     * already present there with the same sign. For example, with three selected rows of which one
     * already exists in target, total is 2 and the toast is shown. An empty list shows
     * attention_23 instead. Afterwards the filter moves to target so the copies are visible.
     */
    private void copyItems(String target) {
        int total = 0;
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                String category = database.getString(cursor, "category");
                String icon = database.getString(cursor, "icon");
                String sign = database.getString(cursor, "sign");
                boolean selected = database.getBoolean(cursor, "selected");
                if (selected) {
                    if (!database.existCategory(category, target, getSign())) {
                        total++;
                        database.writeCategory(0, target, category, icon, sign, false);
                    }
                }
            } while (cursor.moveToNext());
        } else {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
        cursor.close();

        // Switching the filter before updateAdapter makes the refresh query target rather than the
        // source account.
        accountName = target;
        spinnerAccount.setText(target);

        // The flags are cleared before leaving selection mode, so no row stays marked for a later
        // copy or delete.
        unSelectAllCategories();
        setSelectMode(false);
        updateAdapter();
        if (total > 0) {
            func.toast(R.string.message_toast_01);
        }
    }

    /**
     * In NORMAL mode the pick becomes the list filter and the list reloads. In SHORT mode it only
     * writes the name into the copy dialog's spinner, which confirmCopy reads back.
     */
    private void onAccountSelected(List<ModelAccounts> list, int mode, TextView view, Dialog dialog, AdapterView<?> parent, View listItem, int position, long id) {
        ModelAccounts model = list.get(position);
        if (mode == GET_ACCOUNT_NORMAL) {
            accountName = model.getAccount();
            view.setText(accountName);
            updateAdapter();
        } else {
            view.setText(model.getAccount());
        }
        dialog.dismiss();
    }

    /**
     * Stores the marker "delete_category" under the "new_category" preference key. Then it deletes
     * row pointer, plays the delete animation on the tapped row, and waits
     * func.getAnimationDelay() before swapping the cursor so the animation is not cut off by the
     * reload.
     */
    private void delete(View view) {
        preferences.edit().putString("new_category", "delete_category").apply();

        database.delete("table_categories", "_id='" + pointer + "'"); //record ID
        func.toast(R.string.message_toast_02);

        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.delete));
        //delay
        new Handler().postDelayed(
                this::updateAdapter,
                func.getAnimationDelay());
    }

    /**
     * The view is the tapped list row, passed through so delete can animate it after the user
     * confirms.
     */
    private void deleteCategory(View view) {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_01);
        buttonOk.setOnClickListener(v -> confirmDelete(dialog, view, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Deletes every selected row among those currently listed, using each row's own _id rather
     * than pointer. The toast appears only if at least one row was removed.
     */
    private void deleteItems() {
        int total = 0;
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                boolean selected = database.getBoolean(cursor, "selected");
                if (selected) {
                    total++;
                    database.delete("table_categories", "_id='" + id + "'");
                }
            } while (cursor.moveToNext());
        } else {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }

        cursor.close();
        setSelectMode(false);
        updateAdapter();
        if (total > 0) {
            func.toast(R.string.message_toast_02);
        }
    }

    /**
     * getSelectedItems returns an empty string and shows its own attention dialog when nothing is
     * selected, so the copy dialog is built only for at least one selection.
     */
    private void dialogCopy() {
        String categories = getSelectedItems();
        if (!categories.isEmpty()) {
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_paste, true);
            TextView spinnerAccounts = customDialog.setSpinnerDialog(R.id.spinnerTarget);
            TextView textMessage = customDialog.setTextDialog(R.id.textBody);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
            customDialog.setTextDialog(R.id.text1);

            textMessage.setText(categories);
            // confirmCopy treats a spinner still showing R.string.spinner_text as no target
            // chosen.
            spinnerAccounts.setOnClickListener(v -> showCopyTargetAccounts(spinnerAccounts, v));
            buttonOk.setOnClickListener(v -> confirmCopy(spinnerAccounts, dialog, v));
            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }
    }

    private void showCopyTargetAccounts(TextView spinnerAccounts, View v) {
        showListAccounts(spinnerAccounts, GET_ACCOUNT_SHORT); //Get the destination accounts
    }

    /**
     * The target is taken from the spinner text, so it must equal an account name as shown by
     * AdapterAccountsSelection.
     */
    private void confirmCopy(TextView spinnerAccounts, Dialog dialog, View v) {
        String strAccount = spinnerAccounts.getText().toString();
        if (strAccount.equals(func.getstr(R.string.spinner_text))) {
            customDialog.createDialog(R.string.message_attention_17, "", R.layout.dialog_attention);
        } else {
            copyItems(strAccount);
            dialog.dismiss();
        }
    }

    /**
     * "empty_image" is the tag editCategory recognises as no icon assigned.
     */
    private void remove() {
        database.update("table_categories", "icon", "empty_image", "_id='" + pointer + "'");
        func.toast(R.string.message_toast_01);
        updateAdapter();
    }

    private void removeIcon() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_06);
        buttonOk.setOnClickListener(v -> confirmRemoveIcon(dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Lists the selected names under the question text, for example "…\n\nFood, Rent", so the user
     * sees exactly what will be deleted.
     */
    private void dialogDelete() {
        String categories = getSelectedItems();
        if (!categories.isEmpty()) {
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
            TextView textBody = customDialog.setTextDialog(R.id.textBody);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

            String message = func.getstr(R.string.message_question_11) + " \n \n" + categories;
            textBody.setText(message);
            buttonOk.setOnClickListener(v -> confirmDeleteItems(dialog, v));
            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }
    }

    // Sets new categories or edit existing ones
    private void editCategory(boolean newCategory) {
        // For a new category, pointer is reset to 0, the account defaults to the current filter,
        // and Save starts disabled with the button handed to func.getWatcher. For an edit, the
        // name, icon and account are read for row pointer through getCategory, which also filters
        // by the current tab's sign.
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_category, true);
        TextView textTitle = dialog.findViewById(R.id.titleDialog);
        imageCategory = dialog.findViewById(R.id.imageCategory);
        EditText editCategory = customDialog.setEditDialog(R.id.editCategory);
        TextView spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (newCategory) {
            pointer = 0;
            iconName = "empty_image";
            iconResource = R.drawable.category_empty;
            editCategory.setText("");
            accountEdit = accountName;
            buttonSave.setEnabled(false);
            textTitle.setText(R.string.category_new);
        } else {
            oldCategory = getCategory(pointer, "category");
            iconName = getCategory(pointer, "icon");

            // Check if there is an assigned image
            if (iconName.equals("empty_image")) {
                // The preview shows the empty drawable, but iconName becomes "symbol_10". Saving
                // without picking an icon therefore stores "symbol_10" instead of "empty_image".
                iconName = "symbol_10";
                iconResource = R.drawable.category_empty;
            } else {
                iconResource = iconFactory.getCategoryResource(iconName);
            }
            editCategory.setText(oldCategory);
            accountEdit = getCategory(pointer, "account");
            textTitle.setText(R.string.category_edit);
        }

        imageCategory.setImageResource(iconResource);
        // A one-second rubber-band animation on the preview image.
        YoYo.with(Techniques.RubberBand).duration(1000).playOn(imageCategory);
        spinnerAccount.setText(accountEdit);
        editCategory.addTextChangedListener(func.getWatcher(editCategory, buttonSave));
        imageCategory.setOnClickListener(v -> showIconGallery(v));
        spinnerAccount.setOnClickListener(v -> showEditAccounts(spinnerAccount, v));
        buttonSave.setOnClickListener(v -> saveCategoryFromDialog(newCategory, editCategory, dialog, v));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * opt is the tapped position in the popup list, compared against the CATEGORY_ constants. The
     * popup is dismissed after the chosen action has opened its own dialog.
     */
    private void onActionSelected(View view, Dialog dialog, AdapterView<?> parent, View v, int opt, long id) {
        // Sets the action to execute according to the option selected
        switch (opt) {
            case CATEGORY_EDIT:
                editCategory(false);
                break;
            case CATEGORY_DELETE:
                deleteCategory(view);
                break;
            case CATEGORY_ICON_REMOVE:
                removeIcon();
                break;
            case CATEGORY_CHANGE_ICON:
                showGalleryIcons(false);
                break;
        }
        dialog.dismiss();
    }

    /**
     * Reads one column of row ID as text and returns "" when no row matches. For example, with ID
     * 12 on the expense tab the selection is "_id='12' AND sign='-'".
     */
    private String getCategory(int ID, String column) {
        String selection = "_id='" + ID + "' AND sign='" + getSign() + "'";
        String result = "";
        Cursor cursor = database.getCursorWhere("table_categories", column, selection, "");

        // Empty when no row matches
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Rows are ordered by category and then account. The 'All accounts' label drops the account
     * condition, so only the tab's sign filters the rows.
     */
    private Cursor getCursor() {
        String orderBy = "category, account";
        String sign = getSign();
        if (accountName.equals(func.getstr(R.string.account_all))) {
            return database.getCursorWhere("table_categories", "*", "sign='" + sign + "'", orderBy);
        }
        return database.getCursorWhere("table_categories", "*",
                "account='" + accountName + "' AND sign='" + sign + "'", orderBy);
    }

    /**
     * Builds "Food, Rent, " from the selected rows and cuts the last two characters to get "Food,
     * Rent". With no selection it shows attention_30 and returns "", which the callers check
     * before opening their dialogs.
     */
    private String getSelectedItems() {
        StringBuilder result = new StringBuilder();
        int total = 0;
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                boolean selected = database.getBoolean(cursor, "selected");
                if (selected) {
                    total++;
                    String category = database.getString(cursor, "category");
                    result.append(category).append(", ");
                }
            } while (cursor.moveToNext());
            cursor.moveToFirst();
        }
        cursor.close();

        String list = "";
        if (total == 0) {
            customDialog.createDialog(R.string.message_attention_30, "", R.layout.dialog_attention);
        } else if (total > 0) {
            list = result.substring(0, result.length() - 2);
        }
        return list;
    }

    // Gets the operation sign according to the tab selected (0=+, 1=-)
    private String getSign() {
        return (index == CATEGORIES_FOR_INCOME) ? "+" : "-";
    }

    /**
     * Dismisses the confirm dialog first and then deletes, passing the list row (v) so it can be
     * animated.
     */
    private void confirmDelete(Dialog dialog, View v, View vDialog) {
        dialog.dismiss();
        delete(v);
    }

    private void confirmDeleteItems(Dialog dialog, View v) {
        deleteItems();
        dialog.dismiss();
    }

    /**
     * Only the end of the name is trimmed, so a leading space reaches the first-character check.
     * For example, "  Food" fails with attention_03. An apostrophe is rejected because names are
     * placed inside single-quoted where clauses, as in updateRecords.
     */
    private void saveCategory(boolean newCategory, EditText editCategory, Dialog dialog) {
        String newCategoryName = func.trimEnd(editCategory.getText().toString());
        boolean isAllAccounts = accountEdit.equals(func.getstr(R.string.account_all));

        int length = newCategoryName.length();
        String firstCharacter = "";
        if (length >= 1) {
            firstCharacter = newCategoryName.substring(0, 1);
        }

        // Check for errors
        if (firstCharacter.equals(" ")) {
            customDialog.createDialog(R.string.message_attention_03, "", R.layout.dialog_attention);
            return;
        }

        // Reserved character
        if (newCategoryName.contains("'")) {
            customDialog.createDialog(R.string.message_attention_19, "", R.layout.dialog_attention);
            return;
        }

        //check for duplicates
        if (newCategory) {
            // A new name is checked against accountEdit and the current sign. When editing,
            // pointer is passed as well.
            if (database.existCategory(newCategoryName, accountEdit, getSign())) {
                customDialog.createDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                return;
            }
        } else {
            if (database.existCategory(newCategoryName, accountEdit, getSign(), pointer)) {
                customDialog.createDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                return;
            }
        }

        // Create new category
        if (newCategory) {
            // For 'All accounts' one row is written per account. Only a single-account creation
            // stores the name and icon in the "new_category" and "icon_category" preferences.
            if (isAllAccounts) {
                addCategoryAllAccounts(newCategoryName, iconName);
            } else {
                database.writeCategory(pointer, accountEdit, newCategoryName, iconName, getSign(), false);
                preferences.edit().putString("new_category", newCategoryName).apply();
                preferences.edit().putInt("icon_category", iconResource).apply();
            }
        }
        // Save changes
        else {
            // For 'All accounts' the rename goes through updateCategories by the old name.
            // Otherwise row pointer is rewritten. In both cases updateRecords then renames the
            // category in the related tables.
            if (isAllAccounts) {
                database.updateCategories(oldCategory, newCategoryName, iconName);
            } else {
                database.writeCategory(pointer, accountEdit, newCategoryName, iconName, getSign(), false);
            }
            updateRecords(oldCategory, newCategoryName, accountEdit);
        }

        func.toast(R.string.message_toast_01);
        updateAdapter();
        dialog.dismiss();
    }

    // Gets the index of the selected account
    private int search(List<ModelAccounts> list) {
        if (!list.isEmpty()) {
            for (int t = 0; t < list.size(); t++) {
                ModelAccounts model = list.get(t);
                String strAccount = model.getAccount();
                if (accountName.equals(strAccount)) {
                    return t;
                }
            }
        }
        return -1;
    }

    /**
     * Flips the selected flag of row pointer and refreshes the list. If no row matches, nothing
     * changes.
     */
    private void selectCategory() {
        String selection = "_id='" + pointer + "'";
        Cursor cursor = database.getCursorWhere("table_categories", "*", selection, "");
        if (cursor.moveToFirst()) {
            int id = database.getInteger(cursor, "_id");
            boolean selected = database.getBoolean(cursor, "selected");
            if (selected) {
                database.unSelectCategory(id);
            } else {
                database.selectCategory(id);
            }
            updateAdapter();
        }
        cursor.close();
    }

    /**
     * Must run after onCreate has assigned textTitle, actionButtonAdd, layoutButtons and
     * spinnerAccount. Selection mode swaps the title and add button for the copy, delete and undo
     * bar and locks the account filter.
     */
    private void setSelectMode(boolean value) {
        //boolean value: true = selection mode and vice versa
        selectMode = value;
        if (value) {
            textTitle.setVisibility(View.GONE);
            actionButtonAdd.setVisibility(View.GONE);
            layoutButtons.setVisibility(View.VISIBLE);
            spinnerAccount.setEnabled(false);
        } else {
            textTitle.setVisibility(View.VISIBLE);
            actionButtonAdd.setVisibility(View.VISIBLE);
            layoutButtons.setVisibility(View.GONE);
            spinnerAccount.setEnabled(true);
        }
    }

    /**
     * Purchased pack sections come first and the free category icons are appended last. They are
     * shown in a five-column grid, and a tapped position is resolved through
     * adapterGallery.getItem.
     */
    private void showGalleryIcons(boolean newCategory) {
        List<Section> sections;
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_gallery, true);

        // Icons of the purchased packs
        sections = iconFactory.getSectionsFromPurchasedPacks();

        //Free category icons
        String category_free = func.getstr(R.string.pack_free);
        List<ModelIcon> imagesList = iconFactory.getListCategoryModel();
        Section categoryFree = new Section(category_free, imagesList);
        sections.add(categoryFree);

        RecyclerView gallery = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        gallery.setLayoutManager(layoutManager);
        gallery.setHasFixedSize(true);
        AdapterGallerySectioned adapterGallery = new AdapterGallerySectioned(this, sections, gallery);
        gallery.setAdapter(adapterGallery);
        ItemClickSupport.addTo(gallery).setOnItemClickListener((recyclerView, position, v) ->
                onIconSelected(adapterGallery, newCategory, dialog, recyclerView, position, v));
    }

    /**
     * The accounts come from getListRowAccounts(accountName). NORMAL appends an unselected 'All
     * accounts' entry. SHORT removes the account being viewed, so a copy cannot target its own
     * source. If accountName is absent, search gives -1 and nothing is removed.
     */
    private void showListAccounts(TextView spinnerAccount, int mode) {
        List<ModelAccounts> list = database.getListRowAccounts(accountName);
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        // Adds the 'All accounts' option
        if (mode == GET_ACCOUNT_NORMAL) {
            list.add(new ModelAccounts(func.getstr(R.string.account_all), R.drawable.acc_cards, false));
        }

        // Deletes the source account
        if (mode == GET_ACCOUNT_SHORT) {
            int index = search(list);
            if (index > -1) {
                list.remove(index);
            }
        }
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(this, func.isTablet(), list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> onAccountSelected(list, mode, spinnerAccount, dialog, parent, v, position, id));
    }

    /**
     * The extra actions are appended after the ones from func.getListActions(false), and their
     * positions must match the CATEGORY_ constants. The popup is placed relative to the tapped
     * row.
     */
    private void showListActions(View view) {
        final Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        ListView listView = dialog.findViewById(R.id.listView);

        // Create the select-action list
        List<ModelImageText> actions = func.getListActions(false);
        ModelImageText actionDelete = new ModelImageText(R.drawable.option_remove_icon, R.string.remove_icon);
        actions.add(actionDelete);
        ModelImageText actionChangeIcon = new ModelImageText(R.drawable.option_change_icon, R.string.change_icon);
        actions.add(actionChangeIcon);

        AdapterImageText adapter = new AdapterImageText(this, func.isTablet(), actions, true);
        listView.setAdapter(adapter);

        // Set listener for each option
        listView.setOnItemClickListener((parent, v, position, id) -> onActionSelected(view, dialog, parent, v, position, id));
        // Sets the dialog position when it pop-up
        customDialog.setPositionChange(dialog, view);
    }

    /**
     * Calls database.update on the selected column with an empty where argument, then refreshes so
     * the checkmarks disappear.
     */
    private void unSelectAllCategories() {
        database.update("table_categories", "selected", "0", "");
        updateAdapter();
    }

    /**
     * Tells the adapter whether rows come from every account, then swaps in a fresh cursor built
     * from the current filter and tab.
     */
    private void updateAdapter() {
        boolean isAllAccounts = accountName.equals(func.getstr(R.string.account_all));
        adapter.setAllAccounts(isAllAccounts);
        adapter.changeCursor(getCursor());
    }

    /**
     * Renames oldCategory to newCategory in the movements, budgets, automatics and records tables.
     * For example, renaming Food to Groceries for Cash uses "category='Food' AND account='Cash'".
     * For 'All accounts' there is no account condition, and in neither case is the sign checked.
     */
    private void updateRecords(String oldCategory, String newCategory, String strAccount) {
        String selection;
        if (!strAccount.equals(func.getstr(R.string.account_all))) {
            selection = " AND account='" + strAccount + "'";
        } else {
            selection = "";
        }
        database.update("table_movements",
                "category", newCategory, "category='" + oldCategory + "'" + selection);
        database.update("table_budgets",
                "category", newCategory, "category='" + oldCategory + "'" + selection);
        database.update("table_automatics",
                "category", newCategory, "category='" + oldCategory + "'" + selection);
        database.update("table_records",
                "category", newCategory, "category='" + oldCategory + "'" + selection);
    }

    /**
     * The "activity_add_records" preference picks a fade and slide-down exit; otherwise the exit
     * slides to the right.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Detects if it comes from the add records activity to start the corresponding animation
        if (preferences.getBoolean("activity_add_records", false)) {
            overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
        } else {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /**
     * Order matters here. index must be read before the first getCursor, because getSign depends
     * on it. The adapter and views must exist before setSelectMode and unSelectAllCategories run,
     * since both touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_categories);

        func = new Function(this);
        customDialog = new CustomDialog(this);
        database = new Database(this);
        iconFactory = new IconFactory(this);
        preferences = func.getSharedPreferences();

        accountName = database.getFirstSelectedAccount();
        // The expense tab is the default when no tab has been saved yet.
        index = preferences.getInt("fragment_categories_list", CATEGORIES_FOR_EXPENSE);

        Theme theme = new Theme(this, findViewById(android.R.id.content));

        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);

        Drawable icon_nav = theme.getNavigationDrawable();
        toolbar.setNavigationIcon(icon_nav);
        toolbar.setNavigationOnClickListener(this::navigateBack);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        textTitle = findViewById(R.id.textTitle);
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        theme.setTextView(R.id.text1);
        layoutButtons = findViewById(R.id.layoutButtons);

        actionButtonAdd = theme.setActionButton(R.id.actionButtonAdd);
        ImageButton actionButtonCopy = theme.setActionButton(R.id.actionButtonCopy);
        ImageButton actionButtonDelete = theme.setActionButton(R.id.actionButtonDelete);
        ImageButton actionButtonUndo = theme.setActionButton(R.id.actionButtonUndo);

        spinnerAccount = theme.setSpinner(R.id.textAccount);
        TabLayout tabLayout = theme.setTabLayout(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.income));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.expense));

        ListView listView = theme.setListView(R.id.listView);
        adapter = new AdapterEditCategories(this, getCursor(), database, iconFactory);
        listView.setAdapter(adapter);

        spinnerAccount.setText(accountName);
        setSelectMode(false);
        unSelectAllCategories();

        actionButtonAdd.setOnClickListener(this::addCategory);
        actionButtonCopy.setOnClickListener(this::showCopyDialog);
        actionButtonDelete.setOnClickListener(this::showDeleteDialog);
        actionButtonUndo.setOnClickListener(this::cancelSelection);
        spinnerAccount.setOnClickListener(this::showAccountFilter);

        //Activates the tab according to the last option saved
        tabLayout.getTabAt(index).select();
        if (preferences.getBoolean("hide_tab_layout", false)) {
            tabLayout.setVisibility(View.GONE);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Saves the new tab position for the next visit and reloads the list with the
                // matching sign.
                index = tab.getPosition();
                preferences.edit().putInt("fragment_categories_list", index).apply();
                updateAdapter();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        listView.setOnItemClickListener((parent, v, position, id) -> onCategoryClick(parent, v, position, id));
        listView.setOnItemLongClickListener((parent, v, position, id) -> onCategoryLongClick(parent, v, position, id));

        Button buttonIconStore = theme.setButton(R.id.buttonIconStore);
        buttonIconStore.setOnClickListener(this::openIconStore);
    }

    /**
     * Back is routed through onBackPressed so its transition choice applies. Returning false does
     * not stop the framework from handling the key as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Creates a SetAnalytics each time the screen resumes.
        new SetAnalytics(this);
    }

    /**
     * Shows the accounts for the category being edited, including 'All accounts'
     */
    private void showListAccounts(TextView spinnerAccount) {
        // The list comes from getListRowAccounts(accountEdit). 'All accounts' is marked selected
        // when it is the current choice. Picking an entry changes only accountEdit and the edit
        // dialog's spinner.
        final List<ModelAccounts> accounts = database.getListRowAccounts(accountEdit);
        String allAccounts = func.getstr(R.string.account_all);

        // Adds 'All accounts' option
        boolean selected = accountEdit.equals(allAccounts);
        accounts.add(new ModelAccounts(allAccounts, R.drawable.acc_cards, selected));

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(this, func.isTablet(), accounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> onEditAccountSelected(accounts, spinnerAccount, dialog, parent, v, position, id));
    }
}
