/*
 * Holds one category row for the pickers: its name, icon resource and selection flag.
 */
package mic.app.gastosdiarios.models;

/**
 * A category row of the pickers. The sign and account of the row are given by the callers but
 * never read back.
 */
public class ModelCategories {
    private final String category;
    private final int resource;
    /**
     * selected is final and has no setter, so a change of selection needs a new object.
     */
    private final boolean selected;

    public ModelCategories(String category, String sign, String account, int resource, boolean selected) {
        this.category = category;
        this.resource = resource;
        this.selected = selected;
    }

    public String getCategory() {
        return category;
    }

    public int getResource() {
        return resource;
    }

    public boolean isSelected() {
        return selected;
    }
}
