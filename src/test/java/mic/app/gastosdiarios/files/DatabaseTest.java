/*
 * Exercises Database on the Robolectric application. Each test gets a new application, so the
 * tables start empty and setUp only opens the database, which tearDown closes. The helpers write
 * accounts and movements with fixed values for the fields not under test. count reads a row count
 * through getCursorWhere. The tests cover sums by period and currency, duplicate checks, account
 * selection, currency codes and seeding and reset.
 */
package mic.app.gastosdiarios.files;

import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Context context;
    private Database db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new Database(context);
    }

    @After
    public void tearDown() {
        db.closeDatabase();
    }

    /**
     * Writes an account with the given currency code, rate and selected flag. The "+" and fixed
     * zeros are shared by every account the tests make.
     */
    private void account(String name, String isoCode, double rate, boolean selected) {
        db.writeAccount(0, name, "", 0, "+", isoCode, rate, "cash", 0, 0, 0, 0, 0, true, true, selected);
    }

    /**
     * Writes a "-" movement, the sign the sums below treat as an expense, in category Food.
     */
    private void expense(String account, String amount, String date, String time) {
        db.writeMovement(0, account, "Food", amount, "-", "", date, time, "", "", true, false);
    }

    private int count(String table, String where) {
        // The cursor is closed by try-with-resources, so repeated counts don't leave cursors open.
        try (Cursor c = db.getCursorWhere(table, "*", where, "")) {
            return c.getCount();
        }
    }

    @Test
    public void recordsAreSummedByAccountAndPeriod() {
        db.writeCurrency(0, "USD", "$", "");
        db.setISOCode("USD");
        account("Cash", "USD", 1, true);
        account("Bank", "EUR", 2, true);
        expense("Cash", "10.5", "05/03/2024", "08:15 pm");
        expense("Cash", "4", "20/03/2024", "09:00 am");
        expense("Cash", "7", "28/02/2024", "09:00 am");
        expense("Bank", "3", "05/03/2024", "10:00 am");
        db.writeMovement(0, "Cash", "Salary", "100", "+", "", "05/03/2024", "10:00 am", "", "", true, false);

        // Cash in March 2024 is 10.5 + 4 = 14.5. The February 7 and the "+" salary don't count.
        assertEquals(14.5, db.getSum("-", "account='Cash' AND year='2024' AND month='3'"), 0);
        // Fortnight 5 takes in the 5 March record but not the 20 March one, so only 10.5 is
        // summed.
        assertEquals(10.5, db.getSum("-", "account='Cash' AND year='2024' AND fortnight='5'", "label"), 0);
        Function func = new Function(context);
        // date_idx values compare as text. This range runs from 1 March 00:00:00 to 5 March
        // 23:59:59, so the 08:15 pm record on the 5th is inside and the sum is 10.5.
        String march = "date_idx BETWEEN '" + func.getDateIdx("01/03/2024", "00:00:00") + "' AND '"
                + func.getDateIdx("05/03/2024", "23:59:59") + "'";
        assertEquals(10.5, db.getSum("-", "account='Cash' AND " + march), 0);
        assertEquals(3, db.getSum("-", "account='Bank' AND week='" + func.getWeekInteger("05/03/2024") + "'"), 0);
        assertEquals("EUR", db.getISOCodeFromAccount("Bank"));
        // The movement takes its account's currency code when it is written, here EUR for Bank.
        assertEquals(1, count("table_movements", "account='Bank' AND iso_code='EUR'"));

        // The selected accounts, in the app's currency: Bank's 3 EUR count 6 USD
        assertEquals(14.5 + 6, db.getSumMultiCurrency("-", "year='2024' AND month='3'", ""), 0);
        // "*" nets both signs: 100 of income minus 14.5 and 6 of expenses gives 79.5.
        assertEquals(100 - 14.5 - 6, db.getSumMultiCurrency("*", "month='3'", ""), 0);
        db.unSelectAccount("Bank");
        // Unselecting Bank drops its 6 from the multi-currency sum, leaving 14.5.
        assertEquals(14.5, db.getSumMultiCurrency("-", "year='2024' AND month='3'", ""), 0);
        assertEquals(Arrays.asList("2024"), db.getYears("DESC"));
        // Years and months come from the records, without duplicates, with months ascending:
        // February and March.
        assertEquals(Arrays.asList(2, 3), db.getMonths(2024));
    }

    @Test
    public void existChecksLeaveOutTheGivenRow() {
        account("Cash", "USD", 1, true);
        int cash = db.getLastId("table_accounts");
        account("Bank", "USD", 1, false);
        assertTrue(db.existAccount("Cash"));
        assertFalse(db.existAccount("Card"));
        // The id argument leaves that row out. Checking Cash against its own id finds no other
        // Cash, while checking against Bank's id (cash + 1) still finds it.
        assertFalse(db.existAccount("Cash", cash));
        assertTrue(db.existAccount("Cash", cash + 1));

        db.writeCategory(0, "Cash", "Food", "symbol_01", "-", false);
        int food = db.getLastId("table_categories");
        assertTrue(db.existCategory("Food", "Cash", "-"));
        assertFalse(db.existCategory("Food", "Cash", "+"));
        assertFalse(db.existCategory("Food", "Bank", "-"));
        // A category written for Cash is also found under the all-accounts label.
        assertTrue(db.existCategory("Food", context.getString(R.string.account_all), "-"));
        assertFalse(db.existCategory("Food", "Cash", "-", food));
        assertTrue(db.existCategory("Food", "Cash", "-", food + 1));

        db.writeCurrency(0, "USD", "$", "");
        int usd = db.getLastId("table_currencies");
        assertTrue(db.existISOCode("USD"));
        assertFalse(db.existISOCode("EUR"));
        assertFalse(db.existISOCode("USD", usd));
        assertTrue(db.existISOCode("USD", usd + 1));
    }

    @Test
    public void selectedAccountsFilterTheRows() {
        account("Cash", "USD", 1, false);
        account("Bank", "USD", 1, false);
        expense("Cash", "1", "05/03/2024", "10:00 am");
        expense("Bank", "2", "05/03/2024", "10:00 am");
        // When no account is selected, the first selected account is reported as the "all" label.
        assertEquals(context.getString(R.string.all), db.getFirstSelectedAccount());

        db.selectAccount("Cash");
        assertEquals(Collections.singletonList("Cash"), db.getListSelectedAccounts());
        assertEquals("Cash", db.getFirstSelectedAccount());
        assertEquals(1, count("table_movements", db.getSqlAccounts() + " AND account='Cash'"));
        // getSqlAccounts gives a condition matching only the selected accounts' rows, here Cash's
        // one movement.
        assertEquals(1, count("table_movements", db.getSqlAccounts()));

        db.selectAllAccounts();
        assertEquals(Arrays.asList("Bank", "Cash"), db.getListSelectedAccounts());
        assertEquals(2, count("table_movements", db.getSqlAccounts()));
        db.unSelectAccount("Bank");
        // Rows are listed by name, Bank then Cash. The list reflects the stored flags, so Bank is
        // off and Cash is on.
        assertFalse(db.getListRowAccounts(false, false).get(0).isSelected());
        assertTrue(db.getListRowAccounts(false, false).get(1).isSelected());
        // The overload taking a name marks only that account as selected, whatever the stored
        // flags say.
        assertTrue(db.getListRowAccounts("Bank").get(0).isSelected());
        assertFalse(db.getListRowAccounts("Bank").get(1).isSelected());

        db.unSelectAllAccounts();
        assertTrue(db.getListSelectedAccounts().isEmpty());
        // An empty selection matches no rows at all, not every row.
        assertEquals(0, count("table_movements", db.getSqlAccounts()));
    }

    @Test
    public void isoCodeAndSymbolOfTheAppAndOfAnAccount() {
        db.writeCurrency(0, "USD", "$", "");
        db.writeCurrency(0, "EUR", "€", "");
        // With no currency selected the app's code is the empty string.
        assertEquals("", db.getISOCode());
        db.setISOCode("USD");
        db.setISOCode("EUR");
        assertEquals("EUR", db.getISOCode());
        assertEquals("€", db.getSymbol());
        // Each setISOCode leaves exactly one currency selected, so the later EUR replaces USD.
        assertEquals(1, count("table_currencies", "selected=1"));
        db.unSelectAllCurrencies();
        assertEquals("", db.getISOCode());
        db.setISOCode("EUR");

        account("Bank", "USD", 1, true);
        account("Cash", "", 1, true);
        assertEquals("USD", db.getISOCodeFromAccount("Bank"));
        assertEquals("$", db.getSymbolFromAccount("Bank"));
        // An account with no code of its own reports the app's code, EUR.
        assertEquals("EUR", db.getISOCodeFromAccount("Cash"));
        // Only accounts with an empty code get GBP; Bank keeps USD.
        db.updateEmptyCurrencyAccounts("GBP");
        assertEquals("GBP", db.getISOCodeFromAccount("Cash"));
        assertEquals("USD", db.getISOCodeFromAccount("Bank"));
        // updateCurrencyAccounts sets every account's code, so Bank now shows the euro symbol.
        db.updateCurrencyAccounts("EUR");
        assertEquals("€", db.getSymbolFromAccount("Bank"));
    }

    @Test
    public void anEmptyDatabaseIsSeededAndReset() {
        String cash = context.getString(R.string.cash);
        for (String table : new String[]{"table_movements", "table_accounts", "table_categories", "table_currencies",
                "table_automatics", "table_budgets", "table_cardviews", "table_preferences", "table_records"})
            assertTrue(table, db.isTableEmpty(table));

        // As the main screen does on the first run
        db.createCategories(cash);
        db.createAccounts(true);
        db.createBudgets();
        db.createCardviews();
        db.createCurrencies();
        db.updateCurrencyAccounts("USD");
        db.setISOCode("USD");
        // The seeded category count is the sum of the expense and income name arrays.
        int categories = context.getResources().getStringArray(R.array.categories_expense).length
                + context.getResources().getStringArray(R.array.categories_income).length;
        assertEquals(categories, db.getCount("table_categories", "rows"));
        assertEquals(Collections.singletonList(cash), db.getListSelectedAccounts());
        assertEquals("USD", db.getISOCodeFromAccount(cash));
        assertTrue(db.existISOCode("EUR"));
        assertEquals(1, db.getCount("table_budgets", "rows"));
        assertEquals(9, db.getCount("table_cardviews", "rows"));
        assertFalse(db.isShownViewButtonsAdd());
        assertEquals(1, count("table_preferences", "key='budget_reduce_period'"));

        expense(cash, "5", "05/03/2024", "10:00 am");
        db.writeCategory(0, cash, "Extra", "symbol_01", "-", false);
        // reset(true) deletes the movement and the extra category and seeds the defaults again, so
        // the counts match the first run. The selected currency is kept.
        db.reset(true);
        assertTrue(db.isTableEmpty("table_movements"));
        assertEquals(categories, db.getCount("table_categories", "rows"));
        assertEquals(Collections.singletonList(cash), db.getListAccounts());
        assertEquals(9, db.getCount("table_cardviews", "rows"));
        assertEquals("USD", db.getISOCode());

        // reset(false) empties these tables without seeding them. The selected currency code still
        // survives.
        db.reset(false);
        for (String table : new String[]{"table_accounts", "table_categories", "table_budgets", "table_cardviews"})
            assertTrue(table, db.isTableEmpty(table));
        assertEquals("USD", db.getISOCode());
    }
}
