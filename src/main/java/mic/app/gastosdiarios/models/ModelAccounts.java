/*
 * One class serves two kinds of row. Each constructor fills only its own fields, so the other
 * fields keep the Java defaults of null, 0 and false.
 */
package mic.app.gastosdiarios.models;

/**
 * An account row of the pickers (name, icon, selected), or a total of one currency in the
 * accounts header (total, ISO code, symbol).
 */
public class ModelAccounts {
    private String account;
    private int resource;
    private boolean selected;
    private double total;
    private String isoCode;
    private String symbol;

    /**
     * A picker row: total stays 0, and the ISO code and symbol stay null. Only the selected flag
     * can change later.
     */
    public ModelAccounts(String account, int resource, boolean selected) {
        this.account = account;
        this.resource = resource;
        this.selected = selected;
    }

    /**
     * A currency total: account stays null, resource 0 and selected false. setTotal can replace
     * the total after creation.
     */
    public ModelAccounts(double total, String isoCode, String symbol) {
        this.total = total;
        this.isoCode = isoCode;
        this.symbol = symbol;
    }

    public String getAccount() {
        return account;
    }

    public int getResource() {
        return resource;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getSymbol() {
        return symbol;
    }
}
