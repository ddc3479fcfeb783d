/*
 * Runs the accounts screen of ActivityMain through user-like steps and checks the database after
 * each step: creating, editing, deleting, resetting and describing accounts, name checks,
 * transfers, and updating exchange rates from a local StandInServer. setUp makes USD the main
 * currency, writes the categories and a Cash account, and points "url_exchange" at the server;
 * openAccounts then reaches the fragment through the drawer. The user is not PRO, so taps that
 * need the licence show the licence dialog. To reach what a PRO user would get, the tests then
 * call the fragment's methods by name through call and invoke. Small query helpers read single
 * values and row counts back from the tables.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAccounts;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;
import server.StandInServer;

import static mic.app.gastosdiarios.jobs.UserSteps.attention;
import static mic.app.gastosdiarios.jobs.UserSteps.call;
import static mic.app.gastosdiarios.jobs.UserSteps.choose;
import static mic.app.gastosdiarios.jobs.UserSteps.dialog;
import static mic.app.gastosdiarios.jobs.UserSteps.frameViewsAfterRebind;
import static mic.app.gastosdiarios.jobs.UserSteps.idle;
import static mic.app.gastosdiarios.jobs.UserSteps.invoke;
import static mic.app.gastosdiarios.jobs.UserSteps.position;
import static mic.app.gastosdiarios.jobs.UserSteps.tap;
import static mic.app.gastosdiarios.jobs.UserSteps.tapIcon;
import static mic.app.gastosdiarios.jobs.UserSteps.text;
import static mic.app.gastosdiarios.jobs.UserSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 25-27: accounts (PRO: the work behind the licence check is called directly) and exchange rates. */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {

    /**
     * Passed as both the position and the id when openAccounts clicks the drawer.
     */
    private static final int ACCOUNTS = 4;  // drawer position

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private Application app;
    private Database database;
    private ActivityMain main;
    private FragmentAccounts fragment;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        new Function(app).getSharedPreferences().edit()
                .putString("url_exchange", "http://127.0.0.1:" + server.getPort() + "/query")
                .putBoolean("fix_time_date_idx", false).apply();
        database = new Database(app);
        database.createCurrencies();
        database.setISOCode("USD");
        database.createCategories("Cash");
        // Cash is present in every test and stays in USD with rate 1, which later rate and
        // transfer checks rely on.
        database.writeAccount(0, "Cash", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openAccounts() {
        // Each test opens its own ActivityMain after seeding the database, so the list reads the
        // rows written before it.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs queued work so the drawer and the first screen are in place before the click.
        idle();
        ListView drawer = main.findViewById(R.id.listSliderMenu);
        drawer.performItemClick(null, ACCOUNTS, ACCOUNTS);
        idle();
        // The fragment is taken from the container so that call and invoke can reach its methods.
        fragment = (FragmentAccounts) main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        assertNotNull(fragment);
    }

    /** The free user taps the row: the licence dialog; then the actions list that a PRO user gets. */
    private View openActions(String account) throws Exception {
        ListView list = main.findViewById(R.id.listAccounts);
        // Scans every row and keeps the last match; position stays -1 if the account is not
        // listed.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (database.getString(row, "account").equals(account)) position = i;
        }
        View row = tap(list, position);
        assertLicenceDialog();
        // showListActions is called with the tapped row and that row's adapter id and opens the
        // actions list that action then taps into.
        call(fragment, "showListActions", row, list.getAdapter().getItemId(position));
        return row;
    }

    /** The account tapped before the list's refresh lands (no looper run), its entry chosen after the refresh. */
    private void actionAfterRefresh(String account, int entry, int rows) throws Exception {
        ListView list = main.findViewById(R.id.listAccounts);
        // Each adapter item is a Cursor, so the row is found by reading its account column.
        int position = position(list, item -> database.getString((Cursor) item, "account").equals(account));
        invoke(fragment, "showListActions", list.getAdapter().getView(position, null, list), list.getItemIdAtPosition(position));
        // Waits until the list has the expected number of rows, meaning the refresh has landed,
        // before the entry is chosen.
        waitFor(() -> list.getAdapter().getCount() == rows);
        action(entry);
    }

    /** The transfer dialog from the menu, filled and saved, with nothing queued run in between. */
    private void transfer(String source, String target, String amount) {
        // The menu button opens a popup whose first entry opens the transfer dialog.
        ActivityMain.actionButtonMenu.performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        Dialog transfer = dialog();
        // Source and target are picked the same way: each spinner opens its own list dialog, found
        // as the latest dialog.
        for (String account : new String[]{source, target}) {
            transfer.findViewById(account.equals(source) ? R.id.spinnerSource : R.id.spinnerTarget).performClick();
            ListView list = dialog().findViewById(R.id.listView);
            int position = position(list, item -> ((ModelAccounts) item).getAccount().equals(account));
            list.performItemClick(null, position, position);
        }
        ((EditText) transfer.findViewById(R.id.editAmount)).setText(amount);
        // Save is pressed straight after the fields are filled, so work queued by the dialogs has
        // not run yet.
        transfer.findViewById(R.id.buttonSave).performClick();
    }

    private void action(int position) {
        // Taps an entry of the actions list dialog; the tests use 0 for edit, 1 for delete, 2 for
        // details, 3 for reset and 4 for change icon.
        ListView actions = dialog().findViewById(R.id.listView);
        tap(actions, position);
    }

    private void assertLicenceDialog() {
        // The licence dialog must come from the user not being PRO, and textBenefits is a view
        // that only that dialog has.
        assertFalse(new Function(app).isPRO());
        assertNotNull(dialog().findViewById(R.id.textBenefits));
    }

    /**
     * Returns the first row's column as text, or null when no row matches; the try-with-resources
     * closes the cursor.
     */
    private String value(String table, String column, String where) {
        try (Cursor c = database.getCursorWhere(table, column, where, "")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Same query as value but read as a double, with NaN when no row matches, so any comparison
     * with a number fails instead of throwing.
     */
    private double number(String table, String column, String where) {
        try (Cursor c = database.getCursorWhere(table, column, where, "")) {
            return c.moveToFirst() ? c.getDouble(0) : Double.NaN;
        }
    }

    /**
     * Counts the rows matching where; an empty where counts the whole table, as nameChecks and
     * transferChecksAndTwoSavesInARow use it.
     */
    private int count(String table, String where) {
        try (Cursor c = database.getCursorWhere(table, "*", where, "")) {
            return c.getCount();
        }
    }

    private void movement(String account, String category, String amount, String sign, String date) {
        // Writes a movement at 10:00 on the given dd/MM/yyyy date, with no detail fields.
        database.writeMovement(0, account, category, amount, sign, "", date, "10:00", "", "", true, false);
    }

    @Test
    public void createAccountWithEveryField() throws Exception {
        openAccounts();
        // At first only the seeded Cash account is listed.
        assertEquals(1, frameViewsAfterRebind(main.findViewById(R.id.listAccounts), 0));
        ActivityMain.actionButtonAdd.performClick();
        assertLicenceDialog();

        call(fragment, "editAccount", true);
        Dialog edit = dialog();
        // Save starts disabled on the empty form and is enabled once every field, the icon
        // included, has been filled.
        assertFalse(edit.findViewById(R.id.buttonSave).isEnabled());
        ((EditText) edit.findViewById(R.id.editAccountName)).setText("Travel");
        ((EditText) edit.findViewById(R.id.editDescription)).setText("trips");
        edit.findViewById(R.id.spinnerType).performClick();
        // Choosing this type must reveal the negative-limit field, which is checked next.
        tap((ListView) dialog().findViewById(R.id.listView), 1);  // expense
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutNegative).getVisibility());
        ((EditText) edit.findViewById(R.id.editLimitNegative)).setText("500");
        edit.findViewById(R.id.spinnerCurrency).performClick();
        choose(item -> ((ModelCurrency) item).getIsoCode().equals("EUR"));
        ((EditText) edit.findViewById(R.id.editInitialBalance)).setText("250");
        ((Switch) edit.findViewById(R.id.switchInitialBalance)).setChecked(false);
        ((Switch) edit.findViewById(R.id.switchIncludeTotal)).setChecked(false);
        edit.findViewById(R.id.imageAccount).performClick();
        tapIcon(dialog(), 2);  // the free pack's header, then cash, bank
        assertTrue(edit.findViewById(R.id.buttonSave).isEnabled());
        edit.findViewById(R.id.buttonSave).performClick();

        String where = "account='Travel'";
        // the rate comes from the stand-in server: 1 EUR = 1 / 0.92 USD
        waitFor(() -> Math.abs(number("table_accounts", "rate", where) - 1 / 0.92) < 1e-8);
        assertEquals(1 / 0.92, number("table_accounts", "rate", where), 1e-8);
        // The saved toast and the closed dialog show that the save finished.
        waitFor(() -> app.getString(R.string.message_toast_01).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isShowing());
        assertEquals("trips", value("table_accounts", "detail", where));
        // The expense type is stored as sign "-".
        assertEquals("-", value("table_accounts", "sign", where));
        assertEquals("EUR", value("table_accounts", "iso_code", where));
        assertEquals(250, number("table_accounts", "initial_balance", where), 0);
        assertEquals(500, number("table_accounts", "negative_max", where), 0);
        // The two switches turned off show as "0" in value_type and include_total.
        assertEquals("0", value("table_accounts", "value_type", where));
        assertEquals("0", value("table_accounts", "include_total", where));
        assertEquals("bank", value("table_accounts", "icon", where));
    }

    @Test
    public void editRenamesTheAccountInEveryTable() throws Exception {
        // Bank is then referenced from every table that holds an account name, so the rename can
        // be checked in each of them.
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        database.writeCategory(0, "Bank", "Rent", "symbol_01", "-", false);
        movement("Bank", "Rent", "40", "-", new Function(app).getDate());
        database.writeRecord(0, "Bank", "Rent", "Rent", "40", "-", "", "");
        database.writeAutomatic(0, "Rent", 3, 0, 1, true, "Bank", "Rent", 40, "-", "", "", "01/01/2099", "01/01/2099");
        database.writeBudget(0, "Bank", "Rent", 3, 0, 100, "", "", true);
        openAccounts();

        // The free user's tap shows the licence dialog; openActions then opens the actions list
        // directly.
        openActions("Bank");
        action(0);  // edit
        Dialog edit = dialog();
        EditText name = edit.findViewById(R.id.editAccountName);
        // The edit dialog opens filled with the account's current values.
        assertEquals("Bank", name.getText().toString());
        name.setText("Wallet");
        // The currency list scrolls to the account's currency; EUR is chosen
        edit.findViewById(R.id.spinnerCurrency).performClick();
        ListView currencies = dialog().findViewById(R.id.listView);
        // idle lets the list's scroll run; the smooth-scroll target must be USD's row, the
        // account's current currency.
        idle();
        assertEquals(position(currencies, item -> ((ModelCurrency) item).getIsoCode().equals("USD")),
                shadowOf(currencies).getSmoothScrolledPosition());
        choose(item -> ((ModelCurrency) item).getIsoCode().equals("EUR"));
        edit.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> app.getString(R.string.message_toast_01).equals(ShadowToast.getTextOfLatestToast()));

        // Changing the currency also rewrites the iso_code of the account's movements.
        assertEquals("EUR", value("table_movements", "iso_code", "account='Wallet'"));
        // The old name is gone, and the icon carries over to the renamed row.
        assertEquals(0, count("table_accounts", "account='Bank'"));
        assertEquals("bank", value("table_accounts", "icon", "account='Wallet'"));
        // Each assertion carries the table's name, so a failure shows which table kept the old
        // name.
        for (String table : new String[]{"table_categories", "table_movements", "table_automatics", "table_records", "table_budgets"}) {
            assertEquals(table, 0, count(table, "account='Bank'"));
            assertEquals(table, 1, count(table, "account='Wallet'"));
        }
    }

    @Test
    public void deleteWithAndWithoutItsRecords() throws Exception {
        String today = new Function(app).getDate();
        // All three accounts get the same category, movement and record, so the effect of deleting
        // one can be told apart from the others.
        for (String account : new String[]{"Bank", "Moto", "Old"}) {
            database.writeAccount(0, account, "", 0, "+", "USD", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
            database.writeCategory(0, account, "Rent", "symbol_01", "-", false);
            movement(account, "Rent", "40", "-", today);
            database.writeRecord(0, account, "Rent", "Rent", "40", "-", "", "");
        }
        openAccounts();

        openActions("Bank");
        action(1);  // delete
        Dialog confirm = dialog();
        // The confirmation text comes first, then the checkbox that also deletes the account's
        // records.
        assertEquals(app.getString(R.string.message_attention_25), text(confirm, R.id.textMessage1));
        ((CheckBox) confirm.findViewById(R.id.checkDelete)).setChecked(true);
        confirm.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_toast_02), ShadowToast.getTextOfLatestToast());
        for (String table : new String[]{"table_accounts", "table_categories", "table_movements", "table_records"}) {
            assertEquals(table, 0, count(table, "account='Bank'"));
        }

        // Moto tapped while Bank's row animates out: the list drops Bank with Moto's actions open, and the
        // reset confirmed after it empties Moto, not the row the list moved the cursor to
        actionAfterRefresh("Moto", 3, 3);
        // Confirming the reset empties Moto's movements, as the next check shows.
        dialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(0, count("table_movements", "account='Moto'"));
        openActions("Old");
        // Old is deleted without ticking the box, so its account row goes while its movements,
        // categories and records stay, as checked below.
        action(1);
        dialog().findViewById(R.id.buttonOk).performClick();
        // And the edit of Moto, tapped while Old's row animates out, shows Moto
        actionAfterRefresh("Moto", 0, 2);
        assertEquals("Moto", text(dialog(), R.id.editAccountName));
        assertEquals(0, count("table_accounts", "account='Old'"));
        assertEquals(1, count("table_movements", "account='Old'"));
        assertEquals(1, count("table_categories", "account='Old'"));
        assertEquals(1, count("table_records", "account='Old'"));
        // After the deletes, Cash is the first selected account.
        assertEquals("Cash", database.getFirstSelectedAccount());
    }

    @Test
    public void resetKeepsTheAccountAndChangeIconWritesIt() throws Exception {
        // Bank is written with 75 where the other accounts have 0; after the reset removes its 40
        // of movements, its balance must come back to that 75.
        database.writeAccount(0, "Bank", "", 75, "+", "USD", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        movement("Bank", "Salary", "40", "+", new Function(app).getDate());
        movement("Cash", "Salary", "10", "+", new Function(app).getDate());
        openAccounts();

        openActions("Bank");
        // Reset removes only Bank's movements; the movement on Cash stays.
        action(3);  // reset
        dialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_toast_02), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("table_movements", "account='Bank'"));
        assertEquals(1, count("table_movements", "account='Cash'"));
        // The balance is recomputed in the background, so the test waits until it reads 75.
        waitFor(() -> number("table_accounts", "balance", "account='Bank'") == 75);

        openActions("Bank");
        action(4);  // change icon
        tapIcon(dialog(), 4);  // header, cash, bank, cards, savings
        // The new icon is written to Bank only; Cash keeps its own.
        assertEquals("savings", value("table_accounts", "icon", "account='Bank'"));
        assertEquals("cash", value("table_accounts", "icon", "account='Cash'"));
    }

    @Test
    public void detailsForDayWeekMonthAndYear() throws Exception {
        Function func = new Function(app);
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String today = func.getDate();
        // Indexes 0 to 3 stand for today, this week, this month and this year, matching the four
        // rows of the details dialog.
        double[] income = new double[4];
        double[] expense = new double[4];
        // Movements lie 0, 1, 8, 40 and 400 days back; movement i is worth 2 to the power i, so 1,
        // 2, 4, 8 and 16, with even i as income and odd i as expense.
        int[] daysBack = {0, 1, 8, 40, 400};
        for (int i = 0; i < daysBack.length; i++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -daysBack[i]);
            String date = format.format(day.getTime());
            // Powers of two keep every sum distinct, so a wrong total shows which movement was
            // counted or missed.
            double amount = 1 << i;
            String sign = i % 2 == 0 ? "+" : "-";
            movement("Bank", "Any", String.valueOf(amount), sign, date);
            // A week or month counts only within today's year, so the same week or month number
            // from another year does not match; 8 days back, for example, is never this week but
            // may be this month, depending on today.
            boolean year = func.getYearInteger(date) == func.getYearInteger(today);
            boolean[] period = {date.equals(today),
                    year && func.getWeekInteger(date) == func.getWeekInteger(today),
                    year && func.getMonthInteger(date) == func.getMonthInteger(today), year};
            for (int p = 0; p < 4; p++) {
                if (period[p] && sign.equals("+")) income[p] += amount;
                if (period[p] && sign.equals("-")) expense[p] += amount;
            }
        }
        openAccounts();

        openActions("Bank");
        action(2);  // details
        Dialog details = dialog();
        Currency currency = new Currency(main);
        assertEquals("Bank", text(details, R.id.titleDialog));
        int[][] cells = {{R.id.textIncome01, R.id.textExpense01, R.id.textBalance01},
                {R.id.textIncome02, R.id.textExpense02, R.id.textBalance02},
                {R.id.textIncome03, R.id.textExpense03, R.id.textBalance03},
                {R.id.textIncome04, R.id.textExpense04, R.id.textBalance04}};
        for (int p = 0; p < 4; p++) {
            assertEquals(currency.format(income[p]), text(details, cells[p][0]));
            assertEquals(currency.format(expense[p]), text(details, cells[p][1]));
            assertEquals(currency.format(income[p] - expense[p]), text(details, cells[p][2]));
        }
        // The current balance takes all five movements: income 1 + 4 + 16 = 21 less expense 2 + 8
        // = 10, giving 11.
        assertEquals(currency.format(1 + 4 + 16 - 2 - 8), text(details, R.id.textCurrentBalance));
        // Bank's details keep the available-balance row hidden.
        assertEquals(View.GONE, details.findViewById(R.id.layoutAvailableBalance).getVisibility());
    }

    @Test
    public void nameChecks() throws Exception {
        openAccounts();
        call(fragment, "editAccount", true);
        Dialog edit = dialog();
        EditText name = edit.findViewById(R.id.editAccountName);
        // A name of only spaces keeps save disabled, so blanks count as an empty name.
        name.setText("   ");
        assertFalse(edit.findViewById(R.id.buttonSave).isEnabled());

        // A name with an apostrophe and the existing name Cash each get their own attention
        // message.
        String[][] cases = {{"O'Hara", app.getString(R.string.message_attention_27)},
                {"Cash", app.getString(R.string.message_exist_account)}};
        for (String[] c : cases) {
            name.setText(c[0]);
            edit.findViewById(R.id.buttonSave).performClick();
            // The attention dialog is up once its textLine1 can be found.
            waitFor(() -> dialog().findViewById(R.id.textLine1) != null);
            assertEquals(c[1], attention());
            dialog().dismiss();
            // Dismissing the message leaves the edit dialog open for another try.
            assertTrue(edit.isShowing());
        }
        // Neither attempt wrote a row; only Cash remains.
        assertEquals(1, count("table_accounts", ""));
    }

    @Test
    public void transferChecksAndTwoSavesInARow() throws Exception {
        // Bank is in the main currency and Euros is not, giving one plain transfer target and one
        // that would need the converter.
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        database.writeAccount(0, "Euros", "", 0, "+", "EUR", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        openAccounts();

        // An amount of 0 to an account in another currency: the attention message and no converter
        transfer("Cash", "Euros", "0");
        // The zero amount is refused with attention 01 before any conversion.
        assertEquals(app.getString(R.string.message_attention_01), attention());
        // Nothing is written for the refused transfer.
        assertEquals(0, count("table_movements", ""));

        // The second save comes after the first refresh has read and before it has posted: the second
        // refresh reads too, and the header keeps its first line
        transfer("Cash", "Bank", "5");
        // Polls up to 400 times at 25 ms, about 10 seconds, for the first 5 to reach Bank,
        // sleeping instead of idling so that the refresh it started has not posted when the second
        // save comes.
        for (int i = 0; i < 400 && number("table_accounts", "balance", "account='Bank'") != 5; i++) Thread.sleep(25);
        transfer("Cash", "Bank", "7");
        // 5 + 7 = 12 shows that both saves reached Bank.
        waitFor(() -> number("table_accounts", "balance", "account='Bank'") == 12);
        // The header's first total line is still visible after the two overlapping refreshes.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTotalLine1).getVisibility());
    }

    @Test
    public void updateRatesOfForeignCurrencyAccounts() throws Exception {
        // CHF is not in the server's table: its reply (asked first) has no rate
        database.writeAccount(0, "Francs", "", 0, "+", "CHF", 0.9, "bank", 0, 0, 0, 0, 0, true, true, false);
        // Francs starts at rate 0.9 and must keep it, since no rate comes back for CHF.
        database.writeAccount(0, "Euros", "", 0, "+", "EUR", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        database.writeAccount(0, "Pounds", "", 0, "+", "GBP", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        openAccounts();

        ActivityMain.actionButtonMenu.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        tap((ListView) popup.getContentView(), 1);  // update rates
        // Waits for both answered rates to move away from 1; Francs is checked afterwards.
        waitFor(() -> number("table_accounts", "rate", "account='Pounds'") != 1
                && number("table_accounts", "rate", "account='Euros'") != 1);
        // The server's 0.92 and 0.79 units per dollar are stored inverted, so a pound is 1 / 0.79,
        // about 1.2658.
        assertEquals(1 / 0.92, number("table_accounts", "rate", "account='Euros'"), 1e-8);
        assertEquals(1 / 0.79, number("table_accounts", "rate", "account='Pounds'"), 1e-8);
        // Cash, in the main currency, keeps rate 1.
        assertEquals(1, number("table_accounts", "rate", "account='Cash'"), 0);
        assertEquals(0.9, number("table_accounts", "rate", "account='Francs'"), 0);

        // offline: the attention message and no request
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Euros is set back to 1, so any request made while offline would show up as a changed
        // rate.
        database.update("table_accounts", "rate", "1", "account='Euros'");
        ActivityMain.actionButtonMenu.performClick();
        tap((ListView) shadowOf(app).getLatestPopupWindow().getContentView(), 1);
        // Without an active network, the menu entry shows attention 40.
        assertEquals(app.getString(R.string.message_attention_40), attention());
        // Runs any queued work, so a request, had one been started, would have written its rate
        // before the check.
        idle();
        assertEquals(1, number("table_accounts", "rate", "account='Euros'"), 0);
    }
}
