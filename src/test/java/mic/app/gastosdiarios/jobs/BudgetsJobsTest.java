/*
 * Drives the Budgets screen of ActivityMain under Robolectric the way a user would, then checks
 * both the widgets and the rows of table_budgets read back through Database. Each test gets a new
 * server started in a temporary folder, a fully set-up main activity and a Database handle opened
 * only after the activity has idled, and the server is stopped afterwards. openBudgets reaches the
 * screen through the slider menu, dialogs are read from ShadowDialog's latest one, and number
 * turns a one-value query into a double, so every check can compare against the stored sums.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentBudgets;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.idleSecond;
import static mic.app.gastosdiarios.jobs.UserSteps.invoke;
import static mic.app.gastosdiarios.jobs.UserSteps.menu;
import static mic.app.gastosdiarios.jobs.UserSteps.startServer;
import static mic.app.gastosdiarios.jobs.UserSteps.waitForSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Budgets (drawer "Budgets"): the gate, add / edit / delete, the spent sums, the detail. */
@RunWith(RobolectricTestRunner.class)
public class BudgetsJobsTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards; its root is handed to the
     * server, so no test sees another's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private Application app;
    private ActivityMain main;
    private Database database;
    private Function func;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so the server is already running when the activity
        // starts up.
        server = startServer(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        func = new Function(app);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idleSecond();
        // Opened after idleSecond, once the activity's own start-up has run, so queries see the
        // single budget row the first test counts.
        database = new Database(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addEditAndDeleteABudgetBehindTheLicence() throws Exception {
        FragmentBudgets fragment = openBudgets();
        ListView list = main.findViewById(R.id.listBudgets);
        // One row is there before anything is added; the other tests look it up by the
        // all-categories name.
        assertEquals(1, list.getAdapter().getCount());

        // A free user gets the licence dialog from "+" and from a row
        ActivityMain.actionButtonAdd.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textBenefits));
        // A row tap goes through the same licence check as "+", so neither of them opens the edit
        // form.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textBenefits));

        // Behind the gate: a new weekly budget of 250
        invoke(fragment, "editBudget", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editAmount)).setText("250");
        String category = pick(dialog, R.id.spinnerCategory, 0);
        // Period entry 1 is stored as period 1, the weekly period in the second test's numbering
        // (0 day, 1 week, 2 half month, 3 month, 4 year).
        pick(dialog, R.id.spinnerPeriod, 1);
        dialog.findViewById(R.id.buttonSave).performClick();
        idleSecond();
        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // Found by the category the spinner showed, so the queries and menu calls that follow
        // target only the new row.
        int id = budgetId(category);
        // The list reloads after the toast, so the test waits for the second row instead of
        // asserting at once.
        waitForSeconds(() -> list.getAdapter().getCount() == 2);
        // number gives -1 when no row is found, so these checks also fail when the row is missing;
        // the last argument is the delta for the double comparison.
        assertEquals(1, number("SELECT period FROM table_budgets WHERE _id=" + id), 0);
        assertEquals(250, number("SELECT budget FROM table_budgets WHERE _id=" + id), 0);

        // Edit it to 300
        menu(fragment, list, id, 0);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.budget_edit), ((TextView) dialog.findViewById(R.id.titleDialog)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editAmount)).setText("300");
        dialog.findViewById(R.id.buttonSave).performClick();
        idleSecond();
        assertEquals(300, number("SELECT budget FROM table_budgets WHERE _id=" + id), 0);
        // Still two rows: the edit updated the row in place instead of adding another.
        assertEquals(2, number("SELECT COUNT(*) FROM table_budgets"), 0);

        // Delete it
        menu(fragment, list, id, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idleSecond();
        assertEquals(app.getString(R.string.message_toast_02), ShadowToast.getTextOfLatestToast());
        assertEquals(0, number("SELECT COUNT(*) FROM table_budgets WHERE _id=" + id), 0);
        waitForSeconds(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void spentSumOfEachPeriodCountsTheExpensesOfThatPeriod() throws Exception {
        // The budgets show March 2023 on today's day of the month
        Calendar base = Calendar.getInstance();
        // Hour, minute and second are set to zero here; only the milliseconds are left from now,
        // and format drops them.
        base.set(2023, Calendar.MARCH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // The screen opens on the month and year held under these two keys, which the later step
        // back to "February, 2023" confirms.
        func.getSharedPreferences().edit().putInt("budget_number_month", 3).putInt("budget_number_year", 2023).apply();
        String account = database.getFirstSelectedAccount();
        // Offsets in days around base, from the same day out to -80 and +300, so each movement
        // lands in a different mix of day, week, half month, month and year, and some fall in
        // February or in another year.
        int[] offsets = {0, -1, 1, -3, 3, -6, 6, -10, 10, -16, 16, -35, 35, -80, 300};
        double[] expected = new double[5];
        double february = 0;
        for (int i = 0; i < offsets.length; i++) {
            Calendar date = (Calendar) base.clone();
            date.add(Calendar.DAY_OF_MONTH, offsets[i]);
            // Each movement gets its own power of two (1, 2, 4 … 16384 for i = 14), so every sum
            // tells exactly which movements it includes, and a wrong inclusion shows as a
            // different total.
            double amount = 1 << i;
            database.writeMovement(0, account, "Food", String.valueOf(amount), "-", "", format(date), "10:00", "", "", true, false);
            // year means 2023 and month means March 2023; with base on the 10th, -80 days gives
            // 20/12/2022, outside both, and +300 gives early January 2024.
            boolean year = date.get(Calendar.YEAR) == 2023, month = year && date.get(Calendar.MONTH) == Calendar.MARCH;
            // in[p] says whether the movement belongs to period p: the same day, the same
            // Sunday-started week, the same half of March (days 1–15 or from 16 on), March, or
            // 2023. With base on the 10th, offset 6 gives March 16, counted for the month but not
            // the half month, while -6 gives March 4, counted for both.
            boolean[] in = {offsets[i] == 0, year && weekStart(date).equals(weekStart(base)),
                    month && (date.get(Calendar.DAY_OF_MONTH) > 15) == (base.get(Calendar.DAY_OF_MONTH) > 15), month, year};
            for (int p = 0; p < 5; p++) if (in[p]) expected[p] += amount;
            // February's sum is kept apart for the check after stepping back one month.
            if (year && date.get(Calendar.MONTH) == Calendar.FEBRUARY) february += amount;
        }
        // Neither an income nor another category counts
        database.writeMovement(0, account, "Food", "5000", "+", "", format(base), "10:00", "", "", true, false);
        // Same day and account, but the +5000 income and the Rent expense must stay out of every
        // Food sum; Rent does count toward the all-categories row checked below.
        database.writeMovement(0, account, "Rent", "7000", "-", "", format(base), "10:00", "", "", true, false);
        // One Food budget over all accounts for each period 0 to 4, so each period's computed sum
        // lands in its own row.
        for (int p = 0; p < 5; p++) {
            database.writeBudget(0, app.getString(R.string.account_all), "Food", p, 0, 100, "", "", true);
        }

        openBudgets();
        // The progress layout hides once the spent sums have been written to the amount column;
        // reading earlier could see old values.
        waitForSeconds(() -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        for (int p = 0; p < 5; p++) {
            assertEquals("period " + p, expected[p],
                    number("SELECT amount FROM table_budgets WHERE category='Food' AND period=" + p), 0.001);
        }
        String all = app.getString(R.string.category_all);
        // The all-categories row counts like a month: March's Food expenses plus the 7000 Rent,
        // without the 5000 income.
        assertEquals(expected[3] + 7000, number("SELECT amount FROM table_budgets WHERE category='" + all + "'"), 0.001);

        // The previous month
        main.findViewById(R.id.buttonLeft).performClick();
        waitForSeconds(() -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        assertEquals(app.getResources().getStringArray(R.array.months)[1] + ", 2023",
                ((TextView) main.findViewById(R.id.textMonth)).getText().toString());
        // Only the month row is checked here; its sum now comes from the February movements alone.
        assertEquals(february, number("SELECT amount FROM table_budgets WHERE category='Food' AND period=3"), 0.001);

        // Two months forward, the second tap before the first month's totals are shown: the
        // total spent is that of the last month's sums
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        screen.findViewById(R.id.buttonRight).performClick();
        // The second tap follows before the screen shows the first month's totals, so two loads
        // overlap.
        UserSteps.backgroundDone();
        screen.findViewById(R.id.buttonRight).performClick();
        UserSteps.backgroundDone();
        waitForSeconds(() -> screen.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        // The total label must equal the sum of the amounts now in table_budgets, that is the last
        // month loaded and not the one skipped over.
        assertEquals(new Currency(app).format(number("SELECT SUM(amount) FROM table_budgets")),
                ((TextView) screen.findViewById(R.id.textTotal)).getText().toString());
    }

    @Test
    public void detailListsTheExpensesOfThePeriodAndOpensTheExport() throws Exception {
        // Three movements today in the first account: two expenses and one income.
        String account = database.getFirstSelectedAccount();
        String today = func.getDate();
        database.writeMovement(0, account, "Food", "12.5", "-", "", today, "09:00", "", "", true, false);
        database.writeMovement(0, account, "Rent", "30", "-", "", today, "10:00", "", "", true, false);
        database.writeMovement(0, account, "Salary", "900", "+", "", today, "11:00", "", "", true, false);
        FragmentBudgets fragment = openBudgets();
        waitForSeconds(() -> main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        ListView list = main.findViewById(R.id.listBudgets);

        // Menu entry 2 on the all-categories row opens the detail of its period.
        menu(fragment, list, budgetId(app.getString(R.string.category_all)), 2);
        Dialog detail = ShadowDialog.getLatestDialog();
        // Food and Rent are listed and the Salary income is not; the total is 12.5 + 30 = 42.5.
        assertEquals(2, ((ListView) detail.findViewById(R.id.listDetail)).getAdapter().getCount());
        assertEquals(new Currency(app).format(42.5), ((TextView) detail.findViewById(R.id.textTotal)).getText().toString());

        detail.findViewById(R.id.buttonExport).performClick();
        TextView fileName = ShadowDialog.getLatestDialog().findViewById(R.id.textFileName);
        // The export dialog proposes a file name ending in .xls.
        assertTrue(fileName.getText().toString().endsWith(".xls"));
    }

    @Test
    public void formChecksAndAnEmptyDetail() throws Exception {
        FragmentBudgets fragment = openBudgets();
        ListView list = main.findViewById(R.id.listBudgets);
        // The same direct call as in the first test, to reach the form without a licence.
        invoke(fragment, "editBudget", true);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Choosing the account is PRO only
        dialog.findViewById(R.id.spinnerAccount).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textBenefits));

        // No category chosen
        ((EditText) dialog.findViewById(R.id.editAmount)).setText("50");
        // An amount but no category: only a toast, and the form stays open.
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(app.getString(R.string.message_attention_33), ShadowToast.getTextOfLatestToast());

        // An amount of 0
        pick(dialog, R.id.spinnerCategory, 0);
        ((EditText) dialog.findViewById(R.id.editAmount)).setText("0");
        // With a category but an amount of 0, an attention dialog shows message_attention_01 in
        // its first line.
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(app.getString(R.string.message_attention_01),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
        // Neither attempt saved anything: only the starting row remains.
        assertEquals(1, number("SELECT COUNT(*) FROM table_budgets"), 0);

        // The detail of a period with no expenses
        menu(fragment, list, budgetId(app.getString(R.string.category_all)), 2);
        Dialog detail = ShadowDialog.getLatestDialog();
        // With no expenses in the period, the latest dialog is an attention message.
        assertEquals(app.getString(R.string.message_attention_23),
                ((TextView) detail.findViewById(R.id.textLine1)).getText().toString());
        Dialog detailList = null;
        // The detail dialog itself is found among all shown dialogs by its export button; the loop
        // keeps the last match.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.buttonExport) != null) detailList = d;
        assertFalse(detailList.findViewById(R.id.buttonExport).isEnabled());
    }

    /**
     * Builds dd/MM/yyyy with a zero-padded day and month (5 March 2023 gives "05/03/2023"), the
     * date text writeMovement is given here; Calendar counts months from 0, hence the +1, and
     * Locale.US keeps the digits ASCII.
     */
    private String format(Calendar date) {
        return String.format(Locale.US, "%02d/%02d/%04d", date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.MONTH) + 1, date.get(Calendar.YEAR));
    }

    // The Sunday that starts the date's week (the default week start)
    private String weekStart(Calendar date) {
        Calendar start = (Calendar) date.clone();
        // Calendar numbers Sunday as 1, so moving back DAY_OF_WEEK - 1 days reaches Sunday; a
        // Friday (6) moves back 5 days. Two dates share a week when these strings are equal.
        start.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - start.get(Calendar.DAY_OF_WEEK));
        return format(start);
    }

    // Taps the spinner and chooses an entry of its list dialog; gives the text it shows then
    private static String pick(Dialog dialog, int spinner, int position) {
        // The spinner is a TextView that opens a list dialog; tapping the entry at position
        // selects it, and the spinner's text then shows the choice.
        dialog.findViewById(spinner).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, position, position);
        return ((TextView) dialog.findViewById(spinner)).getText().toString();
    }

    private int budgetId(String category) {
        // Takes the first matching row, or -1 when no budget has that category.
        return (int) number("SELECT _id FROM table_budgets WHERE category='" + category + "'");
    }

    private double number(String sql) {
        try (Cursor c = database.getCursor(sql)) {
            // First column of the first row, or -1 when the query gives no row; the cursor is
            // closed on every path.
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    private FragmentBudgets openBudgets() {
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, 5, 5);
        idleSecond();
        return (FragmentBudgets) main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }
}
