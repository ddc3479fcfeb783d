/*
 * Exercises Settings → Currency format through ActivityCurrencyFormat: the format switches and
 * their live sample, and adding, editing, deleting and choosing currencies in table_currencies.
 * setUp seeds two USD accounts and Cash's categories; each test opens the screen through the
 * settings list, finds currency rows by their iso_code cursor column and picks an action from the
 * row's dialog (0 edit, 1 delete, 2 select), then checks the sample, the shared preferences or the
 * database.
 */
package mic.app.gastosdiarios.jobs;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Function;

import static mic.app.gastosdiarios.jobs.UserSteps.openSetting;
import static mic.app.gastosdiarios.jobs.UserSteps.seedCashAndBankUsd;
import static mic.app.gastosdiarios.jobs.UserSteps.attention;
import static mic.app.gastosdiarios.jobs.UserSteps.dialog;
import static mic.app.gastosdiarios.jobs.UserSteps.idle;
import static mic.app.gastosdiarios.jobs.UserSteps.position;
import static mic.app.gastosdiarios.jobs.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 30 and 31: Settings → Currency format. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")  // a phone tall enough to show the currency list under the format settings
public class CurrenciesJobsTest {

    /**
     * Position of the currency screen in the settings list.
     */
    private static final int CURRENCIES = 2;  // settings list position

    private Application app;
    private Database database;
    private ActivityCurrencyFormat screen;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        database = seedCashAndBankUsd(app);
        database.createCategories("Cash");
    }

    private void openCurrencyFormat() {
        screen = openSetting(CURRENCIES, ActivityCurrencyFormat.class);
        list = screen.findViewById(R.id.listCurrencies);
    }

    private void actions(String isoCode, int action) {
        // Taps the row whose iso_code matches, then entry action of the dialog that tap opens.
        tap(list, position(list, item -> database.getString((Cursor) item, "iso_code").equals(isoCode)));
        tap((ListView) dialog().findViewById(R.id.listView), action);
    }

    private String sample() {
        return ((TextView) screen.findViewById(R.id.textSample)).getText().toString();
    }

    private String symbol(String isoCode) {
        // The symbol stored for a code, or null when no row has it.
        try (Cursor c = database.getCursorWhere("table_currencies", "symbol", "iso_code='" + isoCode + "'", "")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void fill(Dialog edit, String isoCode, String symbol) {
        ((EditText) edit.findViewById(R.id.editISOCode)).setText(isoCode);
        ((EditText) edit.findViewById(R.id.editSymbol)).setText(symbol);
        // Saves straight after typing; a rejected entry leaves the form open under an attention
        // dialog.
        edit.findViewById(R.id.buttonSave).performClick();
    }

    @Test
    public void formatSettingsAndTheirSample() {
        openCurrencyFormat();
        // The sample is 6785 formatted; symbol is the app currency's symbol, used in the expected
        // texts.
        String symbol = database.getSymbol();
        assertEquals("6,785.00", sample());
        screen.findViewById(R.id.textFormat2).performClick();
        // textFormat2 swaps the separators: a point for thousands and a comma for decimals.
        assertEquals("6.785,00", sample());
        screen.findViewById(R.id.spinnerDecimals).performClick();
        tap((ListView) dialog().findViewById(R.id.listView), 0);  // 0 decimals
        assertEquals("6.785", sample());
        screen.findViewById(R.id.textFormat1).performClick();
        assertEquals("6,785", sample());
        ((Switch) screen.findViewById(R.id.switchSymbol)).setChecked(true);
        // The symbol goes on the left with a space, and textRight moves it after the number.
        assertEquals(symbol + " 6,785", sample());
        screen.findViewById(R.id.textRight).performClick();
        assertEquals("6,785 " + symbol, sample());
        ((Switch) screen.findViewById(R.id.switchIsoCode)).setChecked(true);
        assertEquals("6,785 " + symbol + " USD", sample());
        screen.findViewById(R.id.textFormat2).performClick();
        assertEquals("6.785 " + symbol + " USD", sample());

        SharedPreferences preferences = new Function(app).getSharedPreferences();
        // Each fallback differs from the expected value, so a key the screen never wrote fails its
        // check.
        assertEquals(1, preferences.getInt("currency_format", 0));
        assertEquals(1, preferences.getInt("currency_gravity", 0));
        assertEquals(0, preferences.getInt("decimals_number", 2));
        assertTrue(preferences.getBoolean("symbol_visible", false));
        assertTrue(preferences.getBoolean("iso_code_visible", false));
        // Currency builds its text from the same preferences, so amounts elsewhere look like the
        // sample.
        assertEquals(sample(), new Currency(app).format(6785));
    }

    @Test
    public void addEditAndDeleteACurrency() {
        openCurrencyFormat();
        screen.findViewById(R.id.actionButtonAdd).performClick();
        Dialog edit = dialog();
        // The lowercase code is stored uppercased, and a valid save closes the form.
        fill(edit, "abc", "A$");
        assertFalse(edit.isShowing());
        assertEquals("A$", symbol("ABC"));

        actions("ABC", 0);  // edit
        edit = dialog();
        assertEquals("ABC", ((EditText) edit.findViewById(R.id.editISOCode)).getText().toString());
        fill(edit, "ABC", "AB$");
        assertEquals("AB$", symbol("ABC"));

        actions("ABC", 1);  // delete
        dialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_toast_02), ShadowToast.getTextOfLatestToast());
        assertFalse(database.existISOCode("ABC"));
        // A row tapped while ABC's row animates out: the list is refreshed with its actions open,
        // and edit shows that row
        String next = database.getString((Cursor) list.getAdapter().getItem(2), "iso_code");
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getItemIdAtPosition(2));
        // Lets the refresh and the actions dialog of this tap finish before edit is chosen.
        idle();
        tap((ListView) dialog().findViewById(R.id.listView), 0);
        assertEquals(next, ((EditText) dialog().findViewById(R.id.editISOCode)).getText().toString());
        // No stale row is left: the list shows exactly the table's rows.
        assertEquals(database.getCount("table_currencies", "rows"), list.getAdapter().getCount());
    }

    @Test
    public void chooseTheAppCurrencyAndUpdateTheAccounts() {
        openCurrencyFormat();
        actions("EUR", 2);  // select
        // Select sets the app currency at once, before the question is answered.
        assertEquals("EUR", database.getISOCode());
        Dialog question = dialog();
        assertEquals(app.getString(R.string.message_question_17), ((TextView) question.findViewById(R.id.textBody)).getText().toString());
        // OK on message_question_17 moves every account to the new currency.
        question.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        assertEquals("EUR", database.getISOCodeFromAccount("Cash"));
        assertEquals("EUR", database.getISOCodeFromAccount("Bank"));

        actions("GBP", 2);
        dialog().findViewById(R.id.buttonCancel).performClick();
        // Cancel keeps the new app currency but leaves the accounts on EUR, and only one currency
        // row is marked selected.
        assertEquals("GBP", database.getISOCode());
        assertEquals("EUR", database.getISOCodeFromAccount("Cash"));
        assertEquals(1, database.getCount("table_currencies WHERE selected=1", "rows"));
    }

    @Test
    public void currencyChecks() {
        openCurrencyFormat();
        int rows = database.getCount("table_currencies", "rows");
        screen.findViewById(R.id.actionButtonAdd).performClick();
        Dialog edit = dialog();
        // Each case gives a code, a symbol and the expected attention text: "usd" clashes with the
        // stored USD despite its case, and the empty code and the blank symbol are refused.
        String[][] cases = {{"usd", "$", app.getString(R.string.message_exist_iso_code)},
                {"", "$", app.getString(R.string.message_attention_43)},
                {"XYZ", " ", app.getString(R.string.message_attention_44)}};
        for (String[] c : cases) {
            fill(edit, c[0], c[1]);
            assertEquals(c[2], attention());
            dialog().dismiss();
            assertTrue(edit.isShowing());
        }
        // None of the three cases wrote a row.
        assertEquals(rows, database.getCount("table_currencies", "rows"));
        edit.dismiss();

        actions("USD", 1);  // delete the app's currency
        // The app's own currency is not deleted: an attention dialog shows and USD stays.
        assertEquals(app.getString(R.string.message_attention_45), attention());
        assertTrue(database.existISOCode("USD"));
    }
}
