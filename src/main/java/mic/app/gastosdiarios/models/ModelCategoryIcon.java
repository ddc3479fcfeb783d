/*
 * Holds a category name with its image resource and a checked flag. All three are final, set when
 * the object is created, and have no setters.
 */
package mic.app.gastosdiarios.models;

public class ModelCategoryIcon {
    private final String category;
    private final int imageResource;
    private final boolean checked;

    public ModelCategoryIcon(String category, int imageResource, boolean checked) {
        this.category = category;
        this.imageResource = imageResource;
        this.checked = checked;
    }

    public String getCategory() {
        return category;
    }

    public int getImageResource() {
        return imageResource;
    }

    public boolean isChecked() {
        return checked;
    }
}
