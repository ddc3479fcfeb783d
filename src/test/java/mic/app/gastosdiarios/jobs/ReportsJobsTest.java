/*
 * Robolectric tests of the report-by-date and report-by-category screens, run over the fixed
 * movements that ViewsData.seed writes. setUp also stores the last chosen day, range, week and
 * fortnight, so every period lands in early March 2024. Each test opens a report from the drawer
 * and then changes the period, type, month, year and account spinners. It reads the totals and
 * list rows through `shown` and `rows`, and follows the detail dialog, the ActivityGraph intent
 * and the CSV or XLS export.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios.fragments.FragmentReportByDate;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Function;

import static mic.app.gastosdiarios.jobs.UserSteps.dialog;
import static mic.app.gastosdiarios.jobs.UserSteps.frameViewsAfterRebind;
import static mic.app.gastosdiarios.jobs.ViewsData.pick;
import static mic.app.gastosdiarios.jobs.ViewsData.screen;
import static mic.app.gastosdiarios.jobs.ViewsData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report by date and by category: each type and period, the details, the graph and the export. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {

    /**
     * Drawer positions passed to ViewsData.openFromDrawer.
     */
    private static final int REPORT_BY_DATE = 7, REPORT_BY_CATEGORY = 8;

    private Application app;
    private Function func;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        func = new Function(app);
        // The data is seeded before the report dates are stored, and both are in place before any
        // report opens.
        ViewsData.seed(app);
        // The day, range, week and fortnight last chosen in the reports
        func.getSharedPreferences().edit()
                .putString("report_date_date", "06/03/2024").putString("report_category_date", "06/03/2024")
                .putString("report_date_period_1", "01/03/2024").putString("report_date_period_2", "07/03/2024")
                .putString("report_category_period_1", "01/03/2024").putString("report_category_period_2", "07/03/2024")
                .putInt("report_category_week_number", 10).putInt("report_category_biweek_number", 5).apply();
    }

    private static String shown(ActivityMain main, int id) {
        View view = screen(main).findViewById(id);
        // A hidden total reads as "", so an empty report collapses to "" once totalsByDate trims
        // the spaces.
        return view.getVisibility() == View.VISIBLE ? text((TextView) view) : "";
    }

    private static int rows(ActivityMain main) {
        return ((ListView) screen(main).findViewById(R.id.listReports)).getAdapter().getCount();
    }

    /**
     * Opens a spinner on the current screen and picks the row with that text from its list.
     */
    private static void choose(ActivityMain main, int spinner, String item) {
        screen(main).findViewById(spinner).performClick();
        pick(item);
    }

    @Test
    public void reportByDateSumsEachTypeAndPeriod() {
        ActivityMain main = ViewsData.openFromDrawer(REPORT_BY_DATE);
        assertEquals(3, rows(main));
        // The balance is income minus expense: 150.00 - 65.00 = 85.00.
        assertEquals("150.00 65.00 85.00", totalsByDate(main));

        List<String> types = func.getListFromResource(R.array.reports_01);
        List<String> periods = func.getListFromResource(R.array.reports_02);
        // Per period: rows of the double report, then the totals of income and expense, income
        // only and expense only ("" for an empty report).
        Object[][] expected = {
                {1, "0.00 30.00 -30.00", "", "0.00 30.00 -30.00"},
                {3, "100.00 50.00 50.00", "100.00 0.00 100.00", "0.00 50.00 -50.00"},
                {4, "100.00 60.00 40.00", "100.00 0.00 100.00", "0.00 60.00 -60.00"},
                {3, "150.00 65.00 85.00", "150.00 0.00 150.00", "0.00 65.00 -65.00"},
                {3, "150.00 65.00 85.00", "150.00 0.00 150.00", "0.00 65.00 -65.00"},
                {3, "150.00 65.00 85.00", "150.00 0.00 150.00", "0.00 65.00 -65.00"},
                {1, "150.00 65.00 85.00", "150.00 0.00 150.00", "0.00 65.00 -65.00"}};
        // For every period and type the totals are compared with the table, for example the second
        // period's double report reads "100.00 50.00 50.00" over 3 rows.
        for (int period = 0; period < periods.size(); period++) {
            choose(main, R.id.spinnerPeriod, periods.get(period));
            // For the third period the month spinner is also set to March before the types are
            // tried.
            if (period == 2) choose(main, R.id.spinnerLeft, "March");
            for (int type = 0; type < types.size(); type++) {
                choose(main, R.id.spinnerType, types.get(type));
                String where = periods.get(period) + " / " + types.get(type);
                assertEquals(where, expected[period][type + 1], totalsByDate(main));
                // The row count is checked only for the double report (type 0).
                if (type == 0) assertEquals(where, expected[period][0], rows(main));
            }
        }
    }

    private static String totalsByDate(ActivityMain main) {
        return (shown(main, R.id.textIncome) + " " + shown(main, R.id.textExpense) + " " + shown(main, R.id.textBalance)).trim();
    }

    @Test
    public void reportByDateDetailGraphAndExport() throws Exception {
        ActivityMain main = ViewsData.openFromDrawer(REPORT_BY_DATE);
        ((ListView) screen(main).findViewById(R.id.listReports)).performItemClick(null, 1, 1);
        Dialog detail = dialog();
        assertEquals(4, ((ListView) detail.findViewById(R.id.listDetail)).getAdapter().getCount());
        assertEquals("40.00", text(detail.findViewById(R.id.textTotal)));
        detail.findViewById(R.id.buttonClose).performClick();

        screen(main).findViewById(R.id.buttonGraph).performClick();
        // The graph data is read from static lists on FragmentReportByDate: three months around
        // March with incomes 50, 100 and 0.
        assertEquals(Arrays.asList("February", "March", "April"), FragmentReportByDate.getListLabels());
        assertEquals(Arrays.asList(50.0, 100.0, 0.0), FragmentReportByDate.getListIncomes());
        Activity graph = startedGraph();
        assertEquals(app.getString(R.string.report_title_monthly) + " - 2024", text(graph.findViewById(R.id.textTitle)));

        screen(main).findViewById(R.id.buttonExport).performClick();
        List<String> csv = Files.readAllLines(ViewsData.sendToDevice(app, "CSV").toPath(), StandardCharsets.UTF_8);
        // The CSV has 6 lines. Line index 4 is March's row, with 100.00 income and 60.00 expense
        // quoted.
        assertEquals(6, csv.size());
        assertEquals("\"2\",\"March\",\"100.00\",\"60.00\",\"\",", csv.get(4));
    }

    private Activity startedGraph() {
        // The graph is started through the application, so the intent is read from the
        // application's shadow rather than the activity's.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityGraph.class.getName(), intent.getComponent().getClassName());
        Activity graph = Robolectric.buildActivity(ActivityGraph.class, intent).setup().get();
        // The graph's ScrollView must hold one child.
        assertEquals(1, ((ScrollView) graph.findViewById(R.id.scrollGraph)).getChildCount());
        return graph;
    }

    @Test
    public void reportByCategorySumsEachTypeAndPeriod() {
        ActivityMain main = ViewsData.openFromDrawer(REPORT_BY_CATEGORY);
        choose(main, R.id.spinnerLeft, "March");
        assertEquals(3, rows(main));
        // For row 0 after rebinding, the UserSteps helper must count 1.
        assertEquals(1, frameViewsAfterRebind(screen(main).findViewById(R.id.listReports), 0));
        // March's expense by category totals 60.00, the same figure the XLS export holds below.
        assertEquals("60.00", shown(main, R.id.textBalance));

        List<String> periods = func.getListFromResource(R.array.reports_03);
        // Per period: the rows and total of expense, then of income
        Object[][] expected = {
                {1, "30.00", 0, ""},
                {2, "50.00", 1, "100.00"},
                {3, "60.00", 1, "100.00"},
                {3, "60.00", 1, "100.00"},
                {3, "60.00", 1, "100.00"},
                {3, "65.00", 1, "150.00"}};
        // For each category period the expense rows and total are checked, then the income rows
        // and total. The first period has no income, so its total is hidden.
        for (int period = 0; period < periods.size(); period++) {
            choose(main, R.id.spinnerPeriod, periods.get(period));
            choose(main, R.id.spinnerType, app.getString(R.string.expense));
            assertEquals(periods.get(period), expected[period][0], rows(main));
            assertEquals(periods.get(period), expected[period][1], shown(main, R.id.textBalance));
            choose(main, R.id.spinnerType, app.getString(R.string.income));
            assertEquals(periods.get(period), expected[period][2], rows(main));
            assertEquals(periods.get(period), expected[period][3], shown(main, R.id.textBalance));
        }
    }

    /** Picks that row of the toolbar's account popup (Bank, Cash, multiple, all) and lets its report build. */
    private void account(int row) throws InterruptedException {
        // actionButtonAccount is a static field of ActivityMain. Its popup is read as the latest
        // popup window of the application.
        ActivityMain.actionButtonAccount.performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, row, row);
        // The call waits for the report's background work to finish before the next pick.
        UserSteps.backgroundDone();
    }

    @Test
    public void accountsPickedBeforeTheReportIsShownShowTheReportOfTheLast() throws Exception {
        ActivityMain main = ViewsData.openFromDrawer(REPORT_BY_DATE);
        // Two accounts are picked without waiting for the screen in between. After idle, the
        // totals must be those of the last pick.
        account(0);
        account(1);
        ViewsData.idle();
        assertEquals("150.00 65.00 85.00", totalsByDate(main));

        main = ViewsData.openFromDrawer(REPORT_BY_CATEGORY);
        choose(main, R.id.spinnerLeft, "March");
        account(0);
        account(1);
        ViewsData.idle();
        assertEquals(3, rows(main));
        assertEquals("60.00", shown(main, R.id.textBalance));
    }

    @Test
    public void reportByCategoryOfADayInAnotherYearAndOfAllAccounts() throws Exception {
        Database database = new Database(app);
        // Bank is switched to EUR at rate 2, which only shows once all accounts are summed.
        database.update("table_accounts", "iso_code", "EUR", "account='Bank'");
        database.update("table_accounts", "rate", "2", "account='Bank'");
        // The day report on 06/03/2024, the other periods' year last left on 2023
        func.getSharedPreferences().edit().putInt("report_category_period", 0).putInt("report_category_year_number", 2023).apply();
        ActivityMain main = ViewsData.openFromDrawer(REPORT_BY_CATEGORY);
        ListView list = screen(main).findViewById(R.id.listReports);
        // The day report still uses 06/03/2024 despite the stored year 2023, so its first row
        // totals 30.00.
        assertEquals(30.0, ((ModelReportCategory) list.getAdapter().getItem(0)).getTotal(), 0.001);

        // The income of March 2024, then all accounts: Bank's 10 EUR count 20
        choose(main, R.id.spinnerPeriod, func.getListFromResource(R.array.reports_03).get(4));
        choose(main, R.id.spinnerRight, "2024");
        choose(main, R.id.spinnerLeft, "March");
        choose(main, R.id.spinnerType, app.getString(R.string.income));
        assertEquals("100.00", shown(main, R.id.textBalance));
        account(3);
        ViewsData.idle();
        // Summing all accounts raises the income from 100.00 to 120.00.
        assertEquals("120.00", shown(main, R.id.textBalance));
    }

    @Test
    public void reportByCategoryDetailGraphAndExport() throws Exception {
        ActivityMain main = ViewsData.openFromDrawer(REPORT_BY_CATEGORY);
        choose(main, R.id.spinnerLeft, "March");
        ((ListView) screen(main).findViewById(R.id.listReports)).performItemClick(null, 0, 0);
        Dialog detail = dialog();
        assertEquals(1, ((ListView) detail.findViewById(R.id.listDetail)).getAdapter().getCount());
        assertEquals("30.00", text(detail.findViewById(R.id.textTotal)));
        detail.findViewById(R.id.buttonClose).performClick();

        screen(main).findViewById(R.id.buttonGraph).performClick();
        // The category graph's static list holds Food, Transport and the transfer label, in that
        // order.
        assertEquals(Arrays.asList("Food", "Transport", app.getString(R.string.transfer)),
                FragmentReportByCategory.getListCategories());
        Activity graph = startedGraph();
        assertTrue(text(graph.findViewById(R.id.textTitle)).endsWith("March 2024"));

        screen(main).findViewById(R.id.buttonExport).performClick();
        Sheet sheet = Workbook.getWorkbook(ViewsData.sendToDevice(app, "XLS")).getSheet(0);
        // jxl's getCell takes the column first, so row 5 holds "Food (1)" with 30.00, and row 9
        // holds the 60.00 total.
        assertEquals("Food (1)", sheet.getCell(1, 5).getContents());
        assertEquals(30.0, ((NumberCell) sheet.getCell(2, 5)).getValue(), 0.001);
        assertEquals(60.0, ((NumberCell) sheet.getCell(2, 9)).getValue(), 0.001);
    }
}
