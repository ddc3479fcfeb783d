/*
 * Formats amounts by reading the shared preferences on every call, so settings changes take effect
 * at once. The ISO code and symbol are read from the database at construction and can be replaced
 * through the setters.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import mic.app.gastosdiarios.files.Database;

/**
 * Formats amounts as the currency settings say (FragmentCurrencyFormat): separators, decimals,
 * and the symbol and ISO code on the chosen side.
 */
public class Currency {

    private static final int GRAVITY_RIGHT = 1;
    private final SharedPreferences preferences;
    private final Database database;
    private String isoCode;
    private String symbol;

    public Currency(Context context) {
        preferences = new Function(context).getSharedPreferences();
        database = new Database(context);
        // Read only here, so later database changes are not seen until setIsoCode is called or a
        // new instance is made.
        isoCode = database.getISOCode();
        symbol = database.getSymbol();
    }

    public String format(double value) {
        return format(value, isoCode, symbol);
    }

    public String format(double value, String isoCode, String symbol) {
        int decimals = getDecimals();
        boolean right = preferences.getInt("currency_gravity", 0) == GRAVITY_RIGHT;
        // The pattern gets as many zeros after the point as there are decimals: 2 gives
        // "#,##0.00", and 0 gives "#,##0" with no point.
        String pattern = "#,##0" + (decimals > 0 ? "." + new String(new char[decimals]).replace('\0', '0') : "");

        // Format 1 gives 6.785,00; any other value gives 6,785.00.
        boolean comma = preferences.getInt("currency_format", 0) == 1;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(comma ? '.' : ',');
        symbols.setDecimalSeparator(comma ? ',' : '.');
        // DecimalFormat rounds half-even, so 0.125 shows as 0.12 here, while roundDouble rounds it
        // up to 0.13.
        String text = new DecimalFormat(pattern, symbols).format(value);

        // The symbol sits next to the number and the ISO code outside it: "USD $ 6,785.00".
        if (preferences.getBoolean("symbol_visible", false) && !symbol.isEmpty()) {
            // With right gravity the order flips, giving "6,785.00 $ USD".
            text = right ? text + " " + symbol : symbol + " " + text;
        }
        if (preferences.getBoolean("iso_code_visible", false) && !isoCode.isEmpty()) {
            text = right ? text + " " + isoCode : isoCode + " " + text;
        }
        return text;
    }

    /** Uses the symbol of the new currency until setSymbol says otherwise. */
    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
        this.symbol = database.getSymbolFromIsoCode(isoCode);
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public boolean isCurrencyHidden() {
        // Mirrors the two flags that format checks; a visible but empty symbol or code still
        // counts as not hidden.
        return !preferences.getBoolean("symbol_visible", false) && !preferences.getBoolean("iso_code_visible", false);
    }

    /** A value that format shows as zero becomes 0, so it never counts as negative. */
    public double cleanMinus(double value) {
        // With 2 decimals, -0.004 scales to -0.4 and rounds to 0, so the method returns 0 and the
        // amount prints as 0.00 rather than -0.00.
        return Math.round(value * Math.pow(10, getDecimals())) == 0 ? 0 : value;
    }

    /** Plain amount text for editing, with the decimals the settings show (at least two). */
    public String roundDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
        // The scale is at least 2: a setting of 0 decimals still gives two places, and 3 gives
        // three.
        return new Function().plain(BigDecimal.valueOf(value).setScale(Math.max(getDecimals(), 2), RoundingMode.HALF_UP));
    }

    private int getDecimals() {
        // Defaults to 2, and a negative setting is treated as 0.
        return Math.max(preferences.getInt("decimals_number", 2), 0);
    }
}
