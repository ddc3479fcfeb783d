/*
 * Exercises Settings → Categories through ActivityEditCategories, checking what each tap leaves in
 * table_categories and in the tables that repeat category names. setUp seeds two USD accounts with
 * five categories, so every test starts with Cash holding Food, Rent and Salary and Bank holding
 * Food and Rent. Rows are found by reading each list item as a Cursor and matching both its
 * category and its account, then tapped or long-pressed; action picks an entry from the row's
 * actions dialog, and value and count read the database back through getCursorWhere.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelAccounts;

import static mic.app.gastosdiarios.jobs.UserSteps.openSetting;
import static mic.app.gastosdiarios.jobs.UserSteps.seedCashAndBankUsd;
import static mic.app.gastosdiarios.jobs.UserSteps.attention;
import static mic.app.gastosdiarios.jobs.UserSteps.choose;
import static mic.app.gastosdiarios.jobs.UserSteps.dialog;
import static mic.app.gastosdiarios.jobs.UserSteps.idle;
import static mic.app.gastosdiarios.jobs.UserSteps.position;
import static mic.app.gastosdiarios.jobs.UserSteps.tap;
import static mic.app.gastosdiarios.jobs.UserSteps.tapIcon;
import static mic.app.gastosdiarios.jobs.UserSteps.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 28 and 29: Settings → Categories. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesJobsTest {

    /**
     * Position of the categories screen in the settings list.
     */
    private static final int CATEGORIES = 1;  // settings list position

    private Application app;
    private Database database;
    private ActivityEditCategories screen;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        database = seedCashAndBankUsd(app);
        // Food uses symbol_01 and Rent symbol_02 in both accounts, which later checks use to find
        // a row whose name has changed.
        database.writeCategory(0, "Cash", "Food", "symbol_01", "-", false);
        database.writeCategory(0, "Cash", "Rent", "symbol_02", "-", false);
        // Salary is the only income category, and it exists only in Cash.
        database.writeCategory(0, "Cash", "Salary", "symbol_03", "+", false);
        database.writeCategory(0, "Bank", "Food", "symbol_01", "-", false);
        database.writeCategory(0, "Bank", "Rent", "symbol_02", "-", false);
    }

    private void openCategories() {
        // The list is read only after openSetting has shown the screen.
        screen = openSetting(CATEGORIES, ActivityEditCategories.class);
        list = screen.findViewById(R.id.listView);
    }

    private int row(String category, String account) {
        // The list items are cursors; a row must match on both columns because the same name
        // exists in both accounts.
        return position(list, item -> database.getString((Cursor) item, "category").equals(category)
                && database.getString((Cursor) item, "account").equals(account));
    }

    private void tapRow(String category, String account) {
        tap(list, row(category, account));
    }

    private void longPress(String category, String account) {
        int position = row(category, account);
        // A view is built through the adapter and passed with the row's id, as a real long press
        // would hand them to the listener.
        View view = list.getAdapter().getView(position, null, list);
        // Calls the long-click listener directly, then idles so its effects show.
        list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getAdapter().getItemId(position));
        idle();
    }

    private void action(int position) {
        // The actions dialog holds edit, delete, remove icon and change icon at positions 0 to 3,
        // as the tests use them.
        tap((ListView) dialog().findViewById(R.id.listView), position);
    }

    private String value(String column, String where) {
        try (Cursor c = database.getCursorWhere("table_categories", column, where, "")) {
            // First column of the first matching row, or null when nothing matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(String table, String where) {
        try (Cursor c = database.getCursorWhere(table, "*", where, "")) {
            // An empty where, as in nameChecks, counts every row of the table.
            return c.getCount();
        }
    }

    private static void chooseAccount(String account) {
        // Chooses from the open account list by name; for account_all that name is the localized
        // all-accounts entry.
        choose(item -> ((ModelAccounts) item).getAccount().equals(account));
    }

    @Test
    public void addForOneAccountAndForAllAccounts() {
        openCategories();
        screen.findViewById(R.id.actionButtonAdd).performClick();
        Dialog edit = dialog();
        // Save stays off until a name is typed.
        assertFalse(edit.findViewById(R.id.buttonSave).isEnabled());
        ((EditText) edit.findViewById(R.id.editCategory)).setText("Travel");
        edit.findViewById(R.id.imageCategory).performClick();
        // The icon grid starts with the free pack's header at 0, so position 3 is symbol_03, as
        // checked below.
        tapIcon(dialog(), 3);  // the free pack's header, then symbol_01 ...
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // With no account or sign chosen, the new category goes to Cash as an expense.
        assertEquals("symbol_03", value("icon", "category='Travel' AND account='Cash' AND sign='-'"));
        assertEquals(1, count("table_categories", "category='Travel'"));
        row("Travel", "Cash");

        screen.findViewById(R.id.actionButtonAdd).performClick();
        edit = dialog();
        ((EditText) edit.findViewById(R.id.editCategory)).setText("Gifts");
        edit.findViewById(R.id.spinnerAccount).performClick();
        // The all-accounts choice writes one row per account instead of a shared row.
        chooseAccount(app.getString(R.string.account_all));
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals(1, count("table_categories", "category='Gifts' AND account='Cash' AND sign='-'"));
        assertEquals(1, count("table_categories", "category='Gifts' AND account='Bank' AND sign='-'"));

        // The income tab lists and adds income categories
        tapTab(screen, 0);
        row("Salary", "Cash");
        screen.findViewById(R.id.actionButtonAdd).performClick();
        edit = dialog();
        ((EditText) edit.findViewById(R.id.editCategory)).setText("Bonus");
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals(1, count("table_categories", "category='Bonus' AND account='Cash' AND sign='+'"));
    }

    @Test
    public void editRenamesTheCategoryInTheOtherTables() {
        // The four tables that store a category name next to an account; the loops give each one
        // row per account and category, four in all.
        String[] tables = {"table_movements", "table_budgets", "table_automatics", "table_records"};
        for (String account : new String[]{"Cash", "Bank"}) {
            for (String category : new String[]{"Food", "Rent"}) {
                database.writeMovement(0, account, category, "5", "-", "", "01/02/2024", "10:00", "", "", true, false);
                database.writeBudget(0, account, category, 3, 0, 100, "", "", true);
                database.writeAutomatic(0, category, 3, 0, 1, true, account, category, 5, "-", "", "", "01/01/2099", "01/01/2099");
                database.writeRecord(0, account, category, category, "5", "-", "", "");
            }
        }
        openCategories();

        // Tapping a row opens its actions; action 0 opens the edit form filled with that row.
        tapRow("Food", "Cash");
        action(0);  // edit
        Dialog edit = dialog();
        EditText name = edit.findViewById(R.id.editCategory);
        assertEquals("Food", name.getText().toString());
        name.setText("Groceries");
        edit.findViewById(R.id.buttonSave).performClick();
        // The Cash row is found by its icon because its name changed; Bank's Food row with the
        // same icon keeps its name.
        assertEquals("Groceries", value("category", "account='Cash' AND icon='symbol_01'"));
        assertEquals("Food", value("category", "account='Bank' AND icon='symbol_01'"));
        // A rename for one account reaches only that account's rows in every other table: one
        // Groceries row for Cash, and Bank keeps its Food row.
        for (String table : tables) {
            assertEquals(table, 1, count(table, "category='Groceries' AND account='Cash'"));
            assertEquals(table, 1, count(table, "category='Food' AND account='Bank'"));
        }

        // for all accounts
        tapRow("Rent", "Cash");
        action(0);
        edit = dialog();
        ((EditText) edit.findViewById(R.id.editCategory)).setText("Housing");
        edit.findViewById(R.id.spinnerAccount).performClick();
        // Renaming for all accounts changes Rent in both accounts, though only Cash's row was
        // tapped.
        chooseAccount(app.getString(R.string.account_all));
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals(2, count("table_categories", "category='Housing'"));
        // Two rows per table (Cash and Bank) now carry Housing, and no movement keeps Rent.
        for (String table : tables) assertEquals(table, 2, count(table, "category='Housing'"));
        assertEquals(0, count("table_movements", "category='Rent'"));
    }

    @Test
    public void deleteAndIconActions() {
        openCategories();
        tapRow("Food", "Cash");
        action(3);  // change icon
        // Changing the icon touches only the tapped account's row; Bank's Food keeps symbol_01.
        tapIcon(dialog(), 5);
        assertEquals("symbol_05", value("icon", "category='Food' AND account='Cash'"));
        assertEquals("symbol_01", value("icon", "category='Food' AND account='Bank'"));

        tapRow("Food", "Cash");
        action(2);  // remove icon
        // Removing the icon asks first, then stores "empty_image" as the icon name.
        dialog().findViewById(R.id.buttonOk).performClick();
        assertEquals("empty_image", value("icon", "category='Food' AND account='Cash'"));

        tapRow("Rent", "Cash");
        action(1);  // delete
        Dialog confirm = dialog();
        // Delete asks with message_question_01 before anything is removed.
        assertEquals(app.getString(R.string.message_question_01), ((TextView) confirm.findViewById(R.id.textBody)).getText().toString());
        confirm.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_toast_02), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("table_categories", "category='Rent' AND account='Cash'"));
        // Only Cash's Rent goes; Bank's Rent row is kept.
        assertEquals(1, count("table_categories", "category='Rent' AND account='Bank'"));
    }

    @Test
    public void nameChecks() {
        openCategories();
        screen.findViewById(R.id.actionButtonAdd).performClick();
        Dialog edit = dialog();
        EditText name = edit.findViewById(R.id.editCategory);
        name.setText("  ");
        // A name of spaces only keeps save off.
        assertFalse(edit.findViewById(R.id.buttonSave).isEnabled());
        // Each case pairs a name with the attention text it must raise: a leading space, an
        // apostrophe, and a name Cash already has.
        String[][] cases = {{" Books", app.getString(R.string.message_attention_03)},
                {"Mom's", app.getString(R.string.message_attention_19)},
                {"Food", app.getString(R.string.message_exist_category)}};
        for (String[] c : cases) {
            name.setText(c[0]);
            edit.findViewById(R.id.buttonSave).performClick();
            assertEquals(c[1], attention());
            // Closing the attention dialog returns to the edit form, which is still open, so the
            // next case reuses it.
            dialog().dismiss();
            assertTrue(edit.isShowing());
        }
        // None of the rejected names was stored; the five seeded rows remain.
        assertEquals(5, count("table_categories", ""));
    }

    @Test
    public void copyAndDeleteSeveralBetweenAccounts() {
        // Bank is left with Food only, so the paste below meets one name already there and one new
        // one.
        database.delete("table_categories", "account='Bank' AND category='Rent'");
        openCategories();
        longPress("Food", "Cash");
        longPress("Rent", "Cash");
        // Selecting rows by long press shows the copy and delete buttons.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutButtons).getVisibility());
        screen.findViewById(R.id.actionButtonCopy).performClick();
        Dialog paste = dialog();
        // The paste dialog lists the selected names joined by ", ".
        assertEquals("Food, Rent", ((TextView) paste.findViewById(R.id.textBody)).getText().toString());
        paste.findViewById(R.id.spinnerTarget).performClick();
        ListView targets = dialog().findViewById(R.id.listView);
        // Only Bank is offered: the source account Cash is left out, and there is no all-accounts
        // entry.
        assertEquals(1, targets.getAdapter().getCount());  // the source is left out
        chooseAccount("Bank");
        paste.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // Food is not doubled in Bank, and the pasted Rent keeps Cash's icon.
        assertEquals(1, count("table_categories", "category='Food' AND account='Bank'"));
        assertEquals(1, count("table_categories", "category='Rent' AND account='Bank' AND icon='symbol_02'"));
        // After the paste the screen shows the target account and leaves selection mode.
        assertEquals("Bank", ((TextView) screen.findViewById(R.id.textAccount)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutButtons).getVisibility());

        longPress("Food", "Bank");
        longPress("Rent", "Bank");
        screen.findViewById(R.id.actionButtonDelete).performClick();
        dialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_toast_02), ShadowToast.getTextOfLatestToast());
        // Deleting the selection removes both Bank rows and leaves Cash's three.
        assertEquals(0, count("table_categories", "account='Bank'"));
        assertEquals(3, count("table_categories", "account='Cash'"));
    }

    @Test
    public void selectionChecks() {
        openCategories();
        longPress("Food", "Cash");
        // In selection mode a tap toggles the row, so this empties the selection.
        tapRow("Food", "Cash");  // unselects it
        screen.findViewById(R.id.actionButtonCopy).performClick();
        // Copy and delete on an empty selection both show message_attention_30.
        assertEquals(app.getString(R.string.message_attention_30), attention());
        screen.findViewById(R.id.actionButtonDelete).performClick();
        assertEquals(app.getString(R.string.message_attention_30), attention());

        tapRow("Food", "Cash");
        screen.findViewById(R.id.actionButtonCopy).performClick();
        // OK with the default target: Food already exists in Bank, so message_attention_17 is
        // shown and nothing new is written.
        dialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_attention_17), attention());
        assertEquals(1, count("table_categories", "category='Food' AND account='Bank'"));

        // no selection while every account is listed
        screen.findViewById(R.id.actionButtonUndo).performClick();
        screen.findViewById(R.id.textAccount).performClick();
        chooseAccount(app.getString(R.string.account_all));
        longPress("Food", "Bank");
        // While all accounts are listed, a long press starts no selection.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutButtons).getVisibility());
    }
}
