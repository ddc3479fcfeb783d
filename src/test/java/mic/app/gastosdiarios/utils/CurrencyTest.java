/*
 * Checks how Currency formats an amount from five settings in the Function preferences: separator
 * style, number of decimals, symbol shown, ISO code shown and side. The format helper commits all
 * five and then builds a new Currency, so every case reads the settings just written. setUp clears
 * the preferences first, so no value left by another test changes a result.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

    private Context context;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = new Function(context).getSharedPreferences();
        // commit() writes synchronously, so the cleared state is in place before any Currency is
        // built.
        preferences.edit().clear().commit();
    }

    /**
     * From the cases below: separators 0 gives comma thousands and dot decimals, 1 the reverse;
     * gravity 0 puts symbol and code before the number, 1 after it.
     */
    private String format(double value, int separators, int decimals, boolean symbol, boolean iso, int gravity) {
        preferences.edit().putInt("currency_format", separators).putInt("decimals_number", decimals)
                .putBoolean("symbol_visible", symbol).putBoolean("iso_code_visible", iso)
                .putInt("currency_gravity", gravity).commit();
        // A new Currency each time, so the settings committed just above are the ones used.
        return new Currency(context).format(value, "USD", "$");
    }

    @Test
    public void separators() {
        assertEquals("6,785.00", format(6785, 0, 2, false, false, 0));
        assertEquals("6.785,00", format(6785, 1, 2, false, false, 0));
        // 1234567.891 at two decimals becomes ,89, with a dot between every three digits.
        assertEquals("1.234.567,89", format(1234567.891, 1, 2, false, false, 0));
    }

    @Test
    public void symbolAndIsoCodeOnEachSide() {
        assertEquals("$ 6,785.00", format(6785, 0, 2, true, false, 0));
        assertEquals("6,785.00 $", format(6785, 0, 2, true, false, 1));
        assertEquals("USD 6,785.00", format(6785, 0, 2, false, true, 0));
        // Before the number the code comes first, then the symbol; after the number the order is
        // reversed, as the next case shows.
        assertEquals("USD $ 6,785.00", format(6785, 0, 2, true, true, 0));
        assertEquals("6,785.00 $ USD", format(6785, 0, 2, true, true, 1));
        assertEquals("6.785,00 $ USD", format(6785, 1, 2, true, true, 1));
    }

    @Test
    public void decimals() {
        // Zero decimals drops the .4 and writes no decimal separator at all.
        assertEquals("6,785", format(6785.4, 0, 0, false, false, 0));
        assertEquals("6,785.40", format(6785.4, 0, 2, false, false, 0));
        assertEquals("6,785.400", format(6785.4, 0, 3, false, false, 0));
        // Six decimals pads 6785.4 with zeros to 400000.
        assertEquals("6.785,400000", format(6785.4, 1, 6, false, false, 0));
    }

    @Test
    public void switchedCurrencyAndHiddenCurrency() {
        // The amount is unused; the call only commits the settings (symbol and code shown, comma
        // style, before the number) for the Currency built next.
        format(0, 0, 2, true, true, 0);
        Currency currency = new Currency(context);
        // Replaces the USD and $ the other cases pass, so the one-argument format uses EUR and €.
        currency.setIsoCode("EUR");
        currency.setSymbol("€");
        assertEquals("EUR € 6,785.00", currency.format(6785));
        assertEquals("EUR", currency.getIsoCode());
        assertFalse(currency.isCurrencyHidden());

        format(0, 0, 2, false, false, 0);
        // With both symbol and ISO code switched off, the currency counts as hidden.
        assertTrue(new Currency(context).isCurrencyHidden());
    }
}
