/*
 * Drives the add-record screens end to end under Robolectric and checks what they store. Each test
 * seeds a cash and a bank account, then opens ActivityAddRecords either through ActivityMain's
 * buttons or by writing the saved pager index first. It fills one page's views, presses save, and
 * reads table_movements back to compare the stored rows. The helpers share the app, Database and
 * Function fields set in setUp: pick opens a spinner's list dialog and clicks a named row, rows
 * flattens each stored movement to a pipe-joined string, and idle runs the main looper so posted
 * work finishes before any assertion.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.dialogfragments.datetime.time.RadialPickerLayout;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentAddIncome;
import mic.app.gastosdiarios.fragments.FragmentTransfer;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.utils.Function;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.seedCashAndBank;
import static mic.app.gastosdiarios.jobs.UserSteps.tapTab;
import static mic.app.gastosdiarios.jobs.UserSteps.waitForLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-10 and 12: an expense, an income and a transfer through ActivityAddRecords, with their form checks and pickers. */
@RunWith(RobolectricTestRunner.class)
public class RecordsJobsTest {

    /**
     * The Robolectric application, used for string resources and, through shadowOf(app), to reach
     * the latest popup window.
     */
    private Application app;
    private Database database;
    private Function func;
    /**
     * Localized name of the cash account, read from resources so that expected rows and spinner
     * picks match whatever text the resources give.
     */
    private String cash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        database = new Database(app);
        func = new Function(app);
        cash = app.getString(R.string.cash);
        // Tests later pick both cash and "Bank" from account spinners, and pick throws when a row
        // is missing, so both accounts must exist after this call.
        seedCashAndBank(database, cash);
    }

    @Test
    public void expenseFromTheMainButtonIsSaved() {
        AppCompatActivity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // floatingActionButton is a static field of ActivityMain. Robolectric records the activity
        // this click starts instead of launching it, so the intent is fetched and built by hand
        // next.
        ActivityMain.floatingActionButton.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building from the recorded intent keeps whatever the main button put in it, which the
        // title check shows opens the expense page.
        AppCompatActivity activity = Robolectric.buildActivity(ActivityAddRecords.class, intent).setup().get();
        idle();
        assertEquals(app.getString(R.string.title_add_expense), text(activity.findViewById(R.id.textTitle)));

        View form = page(activity, FragmentAddExpense.class);
        // The account spinner already shows cash without a pick, which is why this test never
        // chooses an account.
        assertEquals(cash, text(form.findViewById(R.id.spinnerAccount)));
        pick(form.findViewById(R.id.spinnerCategory), "Food");
        ((EditText) form.findViewById(R.id.editAmount)).setText("12.50");
        ((EditText) form.findViewById(R.id.editDetail)).setText("lunch");
        form.findViewById(R.id.buttonSave).performClick();
        idle();

        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // Worked row: account cash, category Food, typed "12.50" read back as 12.5, sign "-" for
        // an expense, detail lunch, today's date from func.getDate(), and transfer flag 0. The
        // brackets come from List.toString of a single row.
        assertEquals("[" + cash + "|Food|12.5|-|lunch|" + func.getDate() + "|0]", rows().toString());
        // The form is cleared for the next record and keeps the account
        assertEquals("", text(form.findViewById(R.id.editAmount)));
        // After saving, the category falls back to the spinner_category placeholder text.
        assertEquals(app.getString(R.string.spinner_category), text(form.findViewById(R.id.spinnerCategory)));
        assertEquals(cash, text(form.findViewById(R.id.spinnerAccount)));
    }

    @Test
    public void incomeIsSavedOnTheChosenAccount() {
        // The main button set to offer one sub-button per record type; the expense page, then the income tab
        func.getSharedPreferences().edit().putInt("floating_button", 2).apply();
        AppCompatActivity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        ActivityMain.buttonAddExpense.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AppCompatActivity activity = Robolectric.buildActivity(ActivityAddRecords.class, intent).setup().get();
        idle();
        assertEquals(app.getString(R.string.title_add_expense), text(activity.findViewById(R.id.textTitle)));
        // tapTab switches the pager by page index, and the toolbar title follows the visible page.
        tapTab(activity, ActivityAddRecords.FRAGMENT_ADD_INCOME);
        assertEquals(app.getString(R.string.title_add_income), text(activity.findViewById(R.id.textTitle)));
        View form = page(activity, FragmentAddIncome.class);
        pick(form.findViewById(R.id.spinnerAccount), "Bank");
        pick(form.findViewById(R.id.spinnerCategory), "Salary");
        ((EditText) form.findViewById(R.id.editAmount)).setText("1200");
        form.findViewById(R.id.buttonSave).performClick();
        idle();

        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // An income row carries "+" and an empty detail field because nothing was typed; "1200" is
        // stored without decimals.
        assertEquals("[Bank|Salary|1200|+||" + func.getDate() + "|0]", rows().toString());
        assertEquals("Bank", text(form.findViewById(R.id.spinnerAccount)));
    }

    @Test
    public void incomeAndExpenseFormsRefuseIncompleteInput() {
        // An account without a name counts as no account
        database.unSelectAllAccounts();
        // With every other account unselected first, this nameless account is the one the forms
        // are expected to start on, so the account check is reached only after the amount and
        // category pass.
        database.writeAccount(0, "", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, false, true, true);
        // Categories must exist here, because Salary and Food are picked at the category step
        // while the nameless account is still current.
        database.createCategories("");
        AppCompatActivity activity = openAdd(ActivityAddRecords.FRAGMENT_ADD_INCOME);
        // Both pages of one activity run the same sequence. The raw Class array is why the loop
        // variable uses a wildcard type.
        for (Class<? extends Fragment> type : new Class[]{FragmentAddIncome.class, FragmentAddExpense.class}) {
            View form = page(activity, type);
            EditText amount = form.findViewById(R.id.editAmount);
            View save = form.findViewById(R.id.buttonSave);

            // Order of checks: empty amount gives attention_01, zero gives attention_01 again, a
            // positive amount without a category gives attention_11, and a category with the
            // nameless account gives attention_24. Each save replaces the latest toast, so each
            // assert reads the one just raised.
            save.performClick();
            assertEquals(app.getString(R.string.message_attention_01), ShadowToast.getTextOfLatestToast());
            amount.setText("0");
            save.performClick();
            assertEquals(app.getString(R.string.message_attention_01), ShadowToast.getTextOfLatestToast());
            amount.setText("5");
            save.performClick();
            assertEquals(app.getString(R.string.message_attention_11), ShadowToast.getTextOfLatestToast());
            pick(form.findViewById(R.id.spinnerCategory), type == FragmentAddIncome.class ? "Salary" : "Food");
            save.performClick();
            assertEquals(app.getString(R.string.message_attention_24), ShadowToast.getTextOfLatestToast());

            // The category is picked again after the account changes, so both fields hold valid
            // values before the malformed amount is tried.
            pick(form.findViewById(R.id.spinnerAccount), "Bank");
            pick(form.findViewById(R.id.spinnerCategory), type == FragmentAddIncome.class ? "Salary" : "Food");
            amount.setText("5..5");
            save.performClick();
            // The malformed "5..5" is refused through a two-line attention dialog, not a toast.
            // The helper dismisses it so it does not stay over the next page's steps.
            assertAttention(R.string.message_attention_01, R.string.message_attention_46);
        }
        // Nothing was stored across both pages.
        assertEquals(0, rows().size());
    }

    @Test
    public void transferWritesBothHalves() {
        AppCompatActivity activity = openAdd(ActivityAddRecords.FRAGMENT_ADD_EXPENSE);
        tapTab(activity, ActivityAddRecords.FRAGMENT_TRANSFER);
        assertEquals(app.getString(R.string.title_transfer), text(activity.findViewById(R.id.textTitle)));
        View form = page(activity, FragmentTransfer.class);
        pick(form.findViewById(R.id.spinnerSource), cash);
        pick(form.findViewById(R.id.spinnerTarget), "Bank");
        ((EditText) form.findViewById(R.id.editAmount)).setText("30");
        ((EditText) form.findViewById(R.id.editDetail)).setText("savings");
        form.findViewById(R.id.buttonSave).performClick();
        idle();

        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // Worked detail: the typed "savings" followed by a parenthesized note naming the source
        // and the target account.
        String detail = "savings (" + app.getString(R.string.transfer) + " " + app.getString(R.string.account_text_05) + " "
                + cash + " -> " + app.getString(R.string.account_text_06) + " Bank)";
        String rest = "|" + detail + "|" + func.getDate() + "|1";
        // The transfer writes two rows with the same detail, date and flag 1: the source first
        // with "-", then the target with "+", both under category Transfer.
        assertEquals(Arrays.asList(cash + "|Transfer|30|-" + rest, "Bank|Transfer|30|+" + rest), rows());
        // After saving, the source spinner falls back to its spinner_source placeholder.
        assertEquals(app.getString(R.string.spinner_source), text(form.findViewById(R.id.spinnerSource)));
    }

    @Test
    public void transferFromTheAccountsMenu() {
        AppCompatActivity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // The drawer's accounts screen, its toolbar menu, then "transfer"
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 4, 4);
        idle();
        ActivityMain.actionButtonMenu.performClick();
        // The toolbar menu is a popup whose content is a ListView. Row 0 opens a transfer dialog,
        // not an ActivityAddRecords page, so the fields below are looked up on that dialog.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // performItemClick takes a row view, so one is built from the adapter for position 0.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.spinnerSource), "Bank");
        pick(dialog.findViewById(R.id.spinnerTarget), cash);
        ((EditText) dialog.findViewById(R.id.editAmount)).setText("12");
        dialog.findViewById(R.id.buttonSave).performClick();
        idle();

        // A valid save closes the dialog.
        assertTrue(!dialog.isShowing());
        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        List<String> rows = rows();
        assertEquals(2, rows.size());
        // No detail was typed, so the detail field starts with the parenthesized note. Only the
        // prefix and the transfer flag are checked, not the full note.
        assertTrue(rows.get(0), rows.get(0).startsWith("Bank|Transfer|12|-|(") && rows.get(0).endsWith("|1"));
        assertTrue(rows.get(1), rows.get(1).startsWith(cash + "|Transfer|12|+|("));
    }

    @Test
    public void categoryCreatedFromTheFormIsChosen() {
        // The controller is kept rather than just its activity, so that the form can later be
        // paused, stopped and restarted around the category screen.
        func.getSharedPreferences().edit().putInt("pager_index", ActivityAddRecords.FRAGMENT_ADD_EXPENSE).apply();
        ActivityController<ActivityAddRecords> controller = Robolectric.buildActivity(ActivityAddRecords.class).setup();
        idle();
        View form = page(controller.get(), FragmentAddExpense.class);
        // The category icon starts ActivityEditCategories. Pausing and stopping the form mimics it
        // going to the background, so the later restart and resume run its return path.
        form.findViewById(R.id.imageExpenseCategory).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityEditCategories.class.getName(), intent.getComponent().getClassName());
        controller.pause().stop();

        ActivityController<ActivityEditCategories> categories = Robolectric.buildActivity(ActivityEditCategories.class, intent).setup();
        categories.get().findViewById(R.id.actionButtonAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editCategory)).setText("Pets");
        dialog.findViewById(R.id.buttonSave).performClick();
        // Back closes the category screen before it is torn down and the form comes back.
        categories.get().onBackPressed();
        categories.pause().stop().destroy();
        controller.restart().resume();
        idle();

        // The new category is stored for the cash account with sign "-", and it is already chosen
        // in the returned form's spinner.
        assertTrue(database.existCategory("Pets", cash, "-"));
        assertEquals("Pets", text(form.findViewById(R.id.spinnerCategory)));
    }

    @Test
    public void transferFormRefusesIncompleteInput() {
        AppCompatActivity activity = openAdd(ActivityAddRecords.FRAGMENT_ADD_EXPENSE);
        tapTab(activity, ActivityAddRecords.FRAGMENT_TRANSFER);
        assertEquals(app.getString(R.string.title_transfer), text(activity.findViewById(R.id.textTitle)));
        View form = page(activity, FragmentTransfer.class);
        EditText amount = form.findViewById(R.id.editAmount);
        // The toolbar's save action reaches the same checks
        View save = activity.findViewById(R.id.actionButtonSave);

        // Order of checks: empty amount gives attention_01, an amount without a source gives
        // attention_16, a source without a target gives attention_17, and the same account as
        // target gives attention_18. Distinct accounts with "abc" then raise the attention dialog.
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_01), ShadowToast.getTextOfLatestToast());
        amount.setText("7");
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_16), ShadowToast.getTextOfLatestToast());
        pick(form.findViewById(R.id.spinnerSource), cash);
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_17), ShadowToast.getTextOfLatestToast());
        pick(form.findViewById(R.id.spinnerTarget), cash);
        save.performClick();
        assertEquals(app.getString(R.string.message_attention_18), ShadowToast.getTextOfLatestToast());
        pick(form.findViewById(R.id.spinnerTarget), "Bank");
        amount.setText("abc");
        save.performClick();
        assertAttention(R.string.message_attention_01, R.string.message_attention_46);
        // None of the refused attempts stored a row.
        assertEquals(0, rows().size());
    }

    @Test
    public void transferToAnotherCurrencyTakesTheConvertedAmount() throws Exception {
        File folder = new File(app.getCacheDir(), "server");
        folder.mkdirs();
        // Port 0 lets the server take a free port, which is read back through getPort for the
        // exchange URL.
        StandInServer server = StandInServer.start(0, folder);
        try {
            // The url_exchange preference points the app's exchange lookup at the local server
            // before the screen opens.
            func.getSharedPreferences().edit().putString("url_exchange", "http://127.0.0.1:" + server.getPort() + "/query").apply();
            // This account's currency is EUR, so a transfer into it from cash opens a converter
            // dialog on save instead of storing rows at once.
            database.writeAccount(0, "Euros", "", 0, "+", "EUR", 1, "cash", 0, 0, 0, 0, 0, false, true, false);
            AppCompatActivity activity = openAdd(ActivityAddRecords.FRAGMENT_TRANSFER);
            View form = page(activity, FragmentTransfer.class);
            pick(form.findViewById(R.id.spinnerSource), cash);
            pick(form.findViewById(R.id.spinnerTarget), "Euros");
            ((EditText) form.findViewById(R.id.editAmount)).setText("50");
            form.findViewById(R.id.buttonSave).performClick();

            Dialog converter = ShadowDialog.getLatestDialog();
            EditText target = converter.findViewById(R.id.editTargetAmount);
            View ok = converter.findViewById(R.id.buttonOk);
            // rates.csv of the stand-in server: 0.92 EUR for one dollar
            waitForLooper(() -> !target.getText().toString().isEmpty());
            // Worked amount: 50 at the rate above is 46.
            assertEquals(46.0, func.strToDouble(target.getText().toString()), 0.001);
            assertTrue(ok.isEnabled());
            ok.performClick();
            idle();

            List<String> rows = rows();
            assertEquals(2, rows.size());
            assertTrue(rows.get(0), rows.get(0).startsWith(cash + "|Transfer|50|-|"));
            // The amount is column 2 after splitting the row. The pipe is escaped because split
            // takes a regular expression.
            assertEquals(46.0, func.strToDouble(rows.get(1).split("\\|")[2]), 0.001);
            assertTrue(rows.get(1), rows.get(1).startsWith("Euros|Transfer|"));
            // After the lookup, the yahoo_currencies preference holds the two codes joined in
            // order, source then target: USD then EUR.
            assertEquals("USDEUR", func.getSharedPreferences().getString("yahoo_currencies", ""));
        } finally {
            // Stopping in finally releases the port and the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void calculatorCalendarAndClockFillTheForm() {
        AppCompatActivity activity = openAdd(ActivityAddRecords.FRAGMENT_ADD_EXPENSE);
        View form = page(activity, FragmentAddExpense.class);

        form.findViewById(R.id.imageCalculator).performClick();
        View calculator = dialogView(activity, "DIALOG_FRAGMENT_CALCULATOR");
        // Keys 1, 2, +, 3, ×, 2, = give 30, so the calculator works left to right: (12+3)×2 = 30,
        // not 12+6.
        for (int id : new int[]{R.id.button1, R.id.button2, R.id.buttonAdd, R.id.button3, R.id.buttonMultiply, R.id.button2, R.id.buttonResult}) {
            calculator.findViewById(id).performClick();
        }
        // Yes copies the result into the amount field.
        calculator.findViewById(R.id.buttonYes).performClick();
        idle();
        assertEquals("30", text(form.findViewById(R.id.editAmount)));

        // 30 turned negative, less 5; then an operator erased, a digit typed and equals with none pending.
        // A cancelled calculator leaves the amount
        form.findViewById(R.id.imageCalculator).performClick();
        calculator = dialogView(activity, "DIALOG_FRAGMENT_CALCULATOR");
        // Trace: the sign key turns 30 into -30, minus 5 and = give -35, + shows "-35+", delete
        // erases the "+", 1 gives "-351", and = with no pending operator leaves "-351".
        for (int id : new int[]{R.id.buttonSign, R.id.buttonDeduct, R.id.button5, R.id.buttonResult, R.id.buttonAdd, R.id.imageDelete, R.id.button1, R.id.buttonResult}) {
            calculator.findViewById(id).performClick();
            if (id == R.id.buttonAdd) assertEquals("-35+", text(calculator.findViewById(R.id.textResult)));
        }
        assertEquals("-351", text(calculator.findViewById(R.id.textResult)));
        calculator.findViewById(R.id.buttonNo).performClick();
        idle();
        // Closing with No keeps the earlier 30.
        assertEquals("30", text(form.findViewById(R.id.editAmount)));

        form.findViewById(R.id.textDate).performClick();
        View calendar = dialogView(activity, "DIALOG_FRAGMENT_CALENDAR");
        ((DatePicker) calendar.findViewById(R.id.datePicker)).updateDate(2023, 4, 17);
        calendar.findViewById(R.id.buttonYes).performClick();
        idle();
        // The date is shown through getDateToDisplay, while the stored row keeps dd/MM/yyyy.
        assertEquals(func.getDateToDisplay("17/05/2023"), text(form.findViewById(R.id.textDate)));

        form.findViewById(R.id.textTime).performClick();
        // The clock is a framework android.app.DialogFragment on getFragmentManager, not the
        // support manager, so dialogView cannot find it.
        activity.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment clock = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_fragment_time");
        ((RadialPickerLayout) clock.getView().findViewById(R.id.radialPicker)).setTime(14, 5, false);
        clock.getView().findViewById(R.id.buttonYes).performClick();
        idle();
        // Hour 14 is shown in 12-hour form with a lowercase suffix.
        assertEquals("02:05 pm", text(form.findViewById(R.id.textTime)));

        pick(form.findViewById(R.id.spinnerCategory), "Food");
        form.findViewById(R.id.buttonSave).performClick();
        idle();
        // The saved row takes its amount from the calculator and its date from the calendar, not
        // today's date.
        assertEquals("[" + cash + "|Food|30|-||17/05/2023|0]", rows().toString());
        Cursor cursor = database.getCursor("SELECT time, date_idx FROM table_movements");
        cursor.moveToFirst();
        assertEquals("02:05 pm", cursor.getString(0));
        // date_idx joins the chosen date and the 24-hour time in year-first form.
        assertEquals("2023-05-17 14:05:00", cursor.getString(1));
        cursor.close();
    }

    // ------------------------------------------------------------------------------------------

    private AppCompatActivity openAdd(int page) {
        // As the add buttons of the home screen do
        func.getSharedPreferences().edit().putInt("pager_index", page).apply();
        // No intent is passed, so the page shown depends only on the pager_index written above.
        AppCompatActivity activity = Robolectric.buildActivity(ActivityAddRecords.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the view of the first support fragment of the given type. An AssertionError names
     * the missing page so the test fails clearly.
     */
    private static View page(AppCompatActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("No page " + type.getSimpleName());
    }

    private static View dialogView(AppCompatActivity activity, String tag) {
        // Running pending transactions first lets a dialog fragment that was just shown be found
        // by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getView();
    }

    /** Taps a spinner and picks the row named name in the list dialog it opens. */
    static void pick(View spinner, String name) {
        spinner.performClick();
        // The rows of the list dialog are either ModelAccounts or are treated as ModelCategories.
        // Any other item type would throw ClassCastException.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String label = item instanceof ModelAccounts ? ((ModelAccounts) item).getAccount() : ((ModelCategories) item).getCategory();
            if (label.equals(name)) {
                // The first row whose label matches is clicked, so with duplicate names only the
                // earliest is chosen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("No row " + name);
    }

    private void assertAttention(int line1, int line2) {
        // Reads whatever dialog was created last, so it must be called right after the save that
        // raised it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(line1), text(dialog.findViewById(R.id.textLine1)));
        assertEquals(app.getString(line2), text(dialog.findViewById(R.id.textLine2)));
        dialog.dismiss();
    }

    /** account|category|amount|sign|detail|date|transfer of each record, oldest first. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // ORDER BY _id returns rows in insertion order, which puts a transfer's source row before
        // its target row.
        Cursor c = database.getCursor("SELECT account, category, amount, sign, detail, date, transfer FROM table_movements ORDER BY _id");
        while (c.moveToNext()) {
            // The amount is read as text, so it prints as stored: "12.50" gives 12.5 and "1200"
            // gives 1200. The transfer flag is read as an int, so it prints 0 or 1.
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|"
                    + c.getString(4) + "|" + c.getString(5) + "|" + c.getInt(6));
        }
        c.close();
        return rows;
    }

    static String text(View view) {
        // Spinners are read through this helper as well, so every view passed in must be a
        // TextView or the cast throws.
        return ((TextView) view).getText().toString();
    }

    static void idle() {
        // Advancing the looper clock two seconds also runs posts delayed within that window, not
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
