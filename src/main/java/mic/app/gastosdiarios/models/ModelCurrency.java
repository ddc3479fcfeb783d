/*
 * Holds one currency option for the pickers. All three values are final, so a change of selection
 * needs a new object.
 */
package mic.app.gastosdiarios.models;

/**
 * A currency of the currency pickers: its ISO code, its symbol and whether it is the marked one.
 */
public class ModelCurrency {
    private final String isoCode;
    private final String symbol;
    private final boolean selected;

    public ModelCurrency(String isoCode, String symbol, boolean selected) {
        this.isoCode = isoCode;
        this.symbol = symbol;
        this.selected = selected;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isSelected() {
        return selected;
    }
}
