/*
 * Drives the movement list, agenda and trends screens through Robolectric as a free user, and
 * checks their row counts, balances and exports against the movements that ViewsData.seed writes
 * before every test. Screens open through ViewsData.openFromDrawer and are read through screen,
 * text and the adapters of their lists. The menu helper opens the floating button's popup at a
 * given position. A fresh application and seed come with each test, so the filters and preference
 * writes of one test never reach the next. Exports are read back from the file that
 * ViewsData.sendToDevice gives: with jxl for XLS, and line by line for CSV.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.fragments.FragmentAgenda;
import mic.app.gastosdiarios.fragments.FragmentTrends;
import mic.app.gastosdiarios.models.ModelCalendar;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelTrends;
import mic.app.gastosdiarios.utils.Function;

import static mic.app.gastosdiarios.jobs.UserSteps.dialog;
import static mic.app.gastosdiarios.jobs.ViewsData.assertLicenceDialog;
import static mic.app.gastosdiarios.jobs.ViewsData.idle;
import static mic.app.gastosdiarios.jobs.ViewsData.pick;
import static mic.app.gastosdiarios.jobs.ViewsData.popup;
import static mic.app.gastosdiarios.jobs.ViewsData.screen;
import static mic.app.gastosdiarios.jobs.ViewsData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Movement list, agenda, trends and the export of a list, for a free user. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {

    /**
     * Positions handed to ViewsData.openFromDrawer, so they follow the order of the drawer's
     * entries.
     */
    private static final int MOVEMENT_LIST = 2, AGENDA = 3, TRENDS = 9;
    /**
     * Positions in the floating button's popup, passed through menu; if that popup's order
     * changes, each test applies a different action.
     */
    private static final int SHARE = 0, DESCENDING = 2, INCOME = 3, EXPENSE = 4, TRANSFERS = 5;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ViewsData.seed(app);
    }

    /**
     * Month and year are picked by their shown labels, month first and then year, so the strings
     * must match the spinners' entries as displayed.
     */
    private ActivityMain openMovementList(String month, String year) {
        ActivityMain main = ViewsData.openFromDrawer(MOVEMENT_LIST);
        screen(main).findViewById(R.id.spinnerMonth).performClick();
        pick(month);
        screen(main).findViewById(R.id.spinnerYear).performClick();
        pick(year);
        return main;
    }

    /**
     * The adapter's count follows whatever month, year, filter and search are applied at that
     * moment.
     */
    private static int rows(ActivityMain main) {
        return ((ListView) screen(main).findViewById(R.id.listMovements)).getAdapter().getCount();
    }

    private static String balance(ActivityMain main) {
        return text(screen(main).findViewById(R.id.textBalance));
    }

    /**
     * The list's items are cursor rows, so the first row's detail column shows which way the list
     * is sorted.
     */
    private static String firstDetail(ActivityMain main) {
        Cursor row = (Cursor) ((ListView) screen(main).findViewById(R.id.listMovements)).getAdapter().getItem(0);
        return row.getString(row.getColumnIndexOrThrow("detail"));
    }

    /**
     * Clicks ActivityMain's static floating button, then selects the popup entry at that position.
     */
    private void menu(int position) {
        ActivityMain.actionButtonMenu.performClick();
        popup(app, position);
    }

    @Test
    public void movementListByMonthYearSearchOrderAndFilters() throws Exception {
        // March 2024 holds income of 100.00 and expenses of 60.00, as the filtered checks below
        // show, so the balance is 100 - 60 = 40.00.
        ActivityMain main = openMovementList("March", "2024");
        assertEquals(4, rows(main));
        assertEquals("40.00", balance(main));
        assertEquals("pay", firstDetail(main));

        // Descending order puts "to bank" first, where ascending order showed "pay".
        menu(DESCENDING);
        assertEquals("to bank", firstDetail(main));

        menu(INCOME);
        assertEquals(1, rows(main));
        assertEquals("100.00", balance(main));

        // Three expense rows make 60.00: Food alone is 30.00 below, and the search for bus later
        // gives -20.00.
        menu(EXPENSE);
        assertEquals(3, rows(main));
        assertEquals("60.00", balance(main));
        ActivityMain.spinnerCategories.performClick();
        pick("Food");
        assertEquals(1, rows(main));
        assertEquals("30.00", balance(main));

        menu(TRANSFERS);
        assertEquals(1, rows(main));
        assertEquals("-10.00", balance(main));

        // Cancelling the filter brings back all four March rows; idle lets the reload run before
        // the count.
        ActivityMain.imageCancelFilter.performClick();
        idle();
        assertEquals(4, rows(main));

        ActivityMain.actionButtonSearch.performClick();
        idle();
        // A search typed before the balance of the one before it is shown
        ActivityMain.editSearch.setText("lunch");
        // After two queries typed back to back, the checks below expect the result for "bus", the
        // last text, and not for "lunch".
        UserSteps.backgroundDone();
        ActivityMain.editSearch.setText("bus");
        UserSteps.backgroundDone();
        idle();
        assertEquals(1, rows(main));
        assertEquals("-20.00", balance(main));
        ActivityMain.imageCancelSearch.performClick();
        idle();
        assertEquals(4, rows(main));
        assertEquals("40.00", balance(main));

        // With every month of 2024 the list grows to six rows with a balance of 85.00.
        screen(main).findViewById(R.id.spinnerMonth).performClick();
        pick(app.getString(R.string.all));
        assertEquals(6, rows(main));
        assertEquals("85.00", balance(main));
        // The year is set to all before the month, and April then leaves one row of -5.00.
        screen(main).findViewById(R.id.spinnerYear).performClick();
        pick(app.getString(R.string.all));
        screen(main).findViewById(R.id.spinnerMonth).performClick();
        pick("April");
        assertEquals(1, rows(main));
        assertEquals("-5.00", balance(main));
    }

    @Test
    public void aCategoryNamedWithAQuoteFiltersTheListAndTheAgenda() {
        // The category and its two movements go straight into the database before the screen
        // opens, so the first load reads them; together they make 7 + 3 = 10.00 under the name
        // with the apostrophe.
        Database db = new Database(app);
        db.writeCategory(0, "Cash", "Kid's", "symbol_10", "-", false);
        db.writeMovement(0, "Cash", "Kid's", "7", "-", "toy", "12/03/2024", "10:00 am", "", "", true, false);
        db.writeMovement(0, "Cash", "Kid's", "3", "-", "book", "12/03/2024", "11:00 am", "", "", true, false);
        ActivityMain main = openMovementList("March", "2024");
        menu(EXPENSE);
        ActivityMain.spinnerCategories.performClick();
        pick("Kid's");
        assertEquals(2, rows(main));
        assertEquals("10.00", balance(main));

        // The record menu's delete (its last entry) lists the category's rows again
        UserSteps.tap(screen(main).findViewById(R.id.listMovements), 0);
        ListView menu = dialog().findViewById(R.id.listView);
        // The menu's last position is count - 1, so the delete entry is hit even if earlier
        // entries change.
        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        dialog().findViewById(R.id.buttonOk).performClick();
        idle();
        // The 7.00 toy row was row 0, so only 3.00 is left under Kid's.
        assertEquals(1, rows(main));
        assertEquals("3.00", balance(main));

        // The agenda, expenses only, of that category
        new Function(app).getSharedPreferences().edit().putInt("agenda_number_month", 3).putInt("agenda_number_year", 2024).apply();
        ((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(null, AGENDA, AGENDA);
        idle();
        // imageIncome switches the agenda to expenses only, so the category spinner then filters
        // expenses.
        screen(main).findViewById(R.id.imageIncome).performClick();
        idle();
        screen(main).findViewById(R.id.spinnerCategories).performClick();
        pick("Kid's");
        // Day 12 shows only the 3.00 that is left after the delete.
        assertEquals("3.00", cellText(main, 12, R.id.textExpense));
        FragmentAgenda agenda = (FragmentAgenda) main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        // createDetailsFromCell is called by reflection with the cell's date as a dd/MM/yyyy
        // string; it gives one row because the other row was deleted.
        Cursor detail = ReflectionHelpers.callInstanceMethod(agenda, "createDetailsFromCell",
                ClassParameter.from(String.class, "12/03/2024"));
        assertEquals(1, detail.getCount());
    }

    @Test
    public void exportOfTheListHoldsTheRowsShown() throws Exception {
        ActivityMain main = openMovementList("March", "2024");
        menu(EXPENSE);
        menu(SHARE);
        // sendToDevice asks for the XLS format and returns the written file, and the dialog's
        // first line confirms the export.
        File xls = ViewsData.sendToDevice(app, "XLS");
        assertEquals(app.getString(R.string.message_information_04), text(dialog().findViewById(R.id.textLine1)));
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        // Column 7 holds the detail. The shown rows start at sheet row 5 in list order, and row 8,
        // after the last one, is empty.
        assertEquals("lunch", sheet.getCell(7, 5).getContents());
        assertEquals("bus ticket", sheet.getCell(7, 6).getContents());
        assertEquals("to bank", sheet.getCell(7, 7).getContents());
        assertEquals("", sheet.getCell(7, 8).getContents());
        // Row 9 carries the rows' total as a number cell in column 6: 60.
        assertEquals(60.0, ((NumberCell) sheet.getCell(6, 9)).getValue(), 0.001);

        // A description with quotes keeps its cell
        new Database(app).update("table_movements", "detail", "pay \"March\"", "detail='pay'");
        // The income filter now shows only the salary row, with its detail changed.
        menu(INCOME);
        menu(SHARE);
        List<String> csv = Files.readAllLines(ViewsData.sendToDevice(app, "CSV").toPath(), StandardCharsets.UTF_8);
        // Three lines come before the single data row, which is line index 3.
        assertEquals(4, csv.size());
        // The inner quotes are doubled inside the quoted field, so the detail keeps a single CSV
        // cell.
        assertTrue(csv.get(3), csv.get(3).endsWith("\"Salary\",\"100.00\",\"\",\"pay \"\"March\"\"\","));
    }

    @Test
    public void exportOfAnEmptyListIsRefused() {
        // The seed has no movements in January 2024.
        ActivityMain main = openMovementList("January", "2024");
        assertEquals(0, rows(main));
        menu(SHARE);
        assertEquals(app.getString(R.string.message_attention_23), text(dialog().findViewById(R.id.textLine1)));
        // A missing format spinner shows that the export stops before a file type is chosen.
        assertTrue(dialog().findViewById(R.id.spinnerFormat) == null);
    }

    /**
     * Scans the 6 x 7 calendar grid by the ids r1c1 to r6c7, looked up by name, row by row, and
     * returns the first cell whose day text equals the given day; if no cell shows that day, the
     * test fails.
     */
    private static View cell(ActivityMain main, int day) {
        for (int r = 1; r <= 6; r++) {
            for (int c = 1; c <= 7; c++) {
                int id = main.getResources().getIdentifier("r" + r + "c" + c, "id", main.getPackageName());
                // The first child of each grid slot is the day's cell view.
                View cell = ((ViewGroup) screen(main).findViewById(id)).getChildAt(0);
                if (text(cell.findViewById(R.id.textDay)).equals(String.valueOf(day))) return cell;
            }
        }
        throw new AssertionError("No day " + day);
    }

    private static String cellText(ActivityMain main, int day, int id) {
        return text(cell(main, day).findViewById(id));
    }

    @Test
    public void agendaShowsDayTotalsInCalendarAndList() {
        new Function(app).getSharedPreferences().edit().putInt("agenda_number_month", 1).putInt("agenda_number_year", 2024).apply();
        ActivityMain main = ViewsData.openFromDrawer(AGENDA);
        screen(main).findViewById(R.id.textMonth).performClick();
        pick("February");
        // Picking February and then stepping one month right lands on March 2024, which checks
        // both ways of moving.
        screen(main).findViewById(R.id.buttonRight).performClick();
        idle();
        assertEquals("March, 2024", text(screen(main).findViewById(R.id.textMonth)));

        // Balances run on from day to day. Day 5's income of 100.00 brings the balance to 150.00,
        // so 50.00 came before it. Day 6 spends 30.00 to reach 120.00, day 7 spends 20.00, and day
        // 8 spends 10.00 to reach 90.00.
        assertEquals("100.00", cellText(main, 5, R.id.textIncome));
        assertEquals("150.00", cellText(main, 5, R.id.textBalance));
        assertEquals("30.00", cellText(main, 6, R.id.textExpense));
        assertEquals("120.00", cellText(main, 6, R.id.textBalance));
        assertEquals("20.00", cellText(main, 7, R.id.textExpense));

        // Expenses only, of one category
        screen(main).findViewById(R.id.imageIncome).performClick();
        idle();
        // In expenses-only mode the income text is made INVISIBLE, not GONE, so the cell keeps its
        // layout.
        assertEquals(View.INVISIBLE, cell(main, 5).findViewById(R.id.textIncome).getVisibility());
        screen(main).findViewById(R.id.spinnerCategories).performClick();
        pick("Food");
        assertEquals("30.00", cellText(main, 6, R.id.textExpense));
        // Day 7's 20.00 expense is not Food, so its cell is blank under the Food filter.
        assertEquals("", cellText(main, 7, R.id.textExpense));
        // A second click on imageIncome brings income back before the licence checks.
        screen(main).findViewById(R.id.imageIncome).performClick();
        idle();

        // Tapping a day cell, a list row or share only brings up the licence dialog for a free
        // user.
        cell(main, 6).performClick();
        assertLicenceDialog();

        screen(main).findViewById(R.id.imageList).performClick();
        idle();
        assertEquals(View.VISIBLE, screen(main).findViewById(R.id.layoutList).getVisibility());
        ListView list = screen(main).findViewById(R.id.listBalances);
        // The list view holds one item per day of March, 31 in all, so index 7 is day 8.
        assertEquals(31, list.getAdapter().getCount());
        ModelCalendar day8 = (ModelCalendar) list.getAdapter().getItem(7);
        assertEquals(8, day8.getDay());
        assertEquals(10.0, day8.getDayExpense(), 0.001);
        assertEquals(90.0, day8.getDayBalance(), 0.001);

        list.performItemClick(null, 7, 7);
        assertLicenceDialog();
        screen(main).findViewById(R.id.imageShare).performClick();
        assertLicenceDialog();
    }

    @Test
    public void agendaDayDetailAndMonthExportBehindTheLicence() throws Exception {
        new Function(app).getSharedPreferences().edit().putInt("agenda_number_month", 3).putInt("agenda_number_year", 2024).apply();
        ActivityMain main = ViewsData.openFromDrawer(AGENDA);
        FragmentAgenda agenda = (FragmentAgenda) main.getSupportFragmentManager().getFragments().get(0);

        // The agenda's methods are called by reflection, because a free user's tap on a day stops
        // at the licence dialog.
        Cursor detail = ReflectionHelpers.callInstanceMethod(agenda, "createDetailsFromCell",
                ClassParameter.from(String.class, "06/03/2024"));
        assertEquals(1, detail.getCount());
        // createDetailsFromCell also fills listExport with that day's rows: one expense of 30.00
        // on 6 March.
        List<ModelExport> dayRows = ReflectionHelpers.getField(agenda, "listExport");
        assertEquals(1, dayRows.size());
        assertEquals(30.0, dayRows.get(0).getExpense(), 0.001);

        // createListToExport refills listCSV and listExport for the whole month, and
        // setFileExcelFromAgenda then writes them without the share button's licence check.
        ReflectionHelpers.callInstanceMethod(agenda, "createListToExport");
        new FileShare(main).setFileExcelFromAgenda("March, 2024",
                ReflectionHelpers.getField(agenda, "listCSV"), ReflectionHelpers.getField(agenda, "listExport"));
        Sheet sheet = Workbook.getWorkbook(ViewsData.sendToDevice(app, "XLS")).getSheet(0);
        // Day n sits on sheet row n + 4. Day 5 is on row 9 with its income of 100 in column 1. Day
        // 31 is on row 35 with the closing balance of 90 in column 3.
        assertEquals("5", sheet.getCell(0, 9).getContents());
        assertEquals(100.0, ((NumberCell) sheet.getCell(1, 9)).getValue(), 0.001);
        assertEquals("31", sheet.getCell(0, 35).getContents());
        assertEquals(90.0, ((NumberCell) sheet.getCell(3, 35)).getValue(), 0.001);
    }

    @Test
    public void trendsGroupTheMonthsAndExportBehindTheLicence() throws Exception {
        // trend_year_number sets the year that the trends screen opens on.
        new Function(app).getSharedPreferences().edit().putInt("trend_year_number", 2024).apply();
        ActivityMain main = ViewsData.openFromDrawer(TRENDS);
        screen(main).findViewById(R.id.textMonth).performClick();
        pick("February");
        // February and then one step right gives March, so the list starts at March 2024.
        screen(main).findViewById(R.id.buttonRight).performClick();
        idle();

        ExpandableListAdapter adapter = ((ExpandableListView) screen(main).findViewById(R.id.listTrends)).getExpandableListAdapter();
        // Three month groups run backward from March 2024: March has four category rows, February
        // has one, and the third group has none.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("March 2024", adapter.getGroup(0));
        assertEquals(4, adapter.getChildrenCount(0));
        ModelTrends salary = (ModelTrends) adapter.getChild(0, 0);
        assertEquals("Salary", salary.getCategory());
        assertEquals(100.0, salary.getAmount(), 0.001);
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals(0, adapter.getChildrenCount(2));

        screen(main).findViewById(R.id.imageShare).performClick();
        assertLicenceDialog();

        FragmentTrends trends = (FragmentTrends) main.getSupportFragmentManager().getFragments().get(0);
        // The fragment's own lists are handed to FileShare directly, past the licence dialog
        // checked just above.
        new FileShare(main).setFileExcelFromTrends("March 2024",
                ReflectionHelpers.getField(trends, "listCSV"), ReflectionHelpers.getField(trends, "listExport"));
        List<String> csv = Files.readAllLines(ViewsData.sendToDevice(app, "CSV").toPath(), StandardCharsets.UTF_8);
        assertEquals("\"March 2024\",\"\",\"\",", csv.get(3));
        assertEquals("\"\",\"Salary\",\"100.00\",", csv.get(4));
        assertEquals("\"\",\"Food\",\"-30.00\",", csv.get(5));
        assertEquals("\"February 2024\",\"\",\"\",", csv.get(8));
    }
}
