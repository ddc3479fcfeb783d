/*
 * Describes a drawer row built either as a separator or as an item. The two constructors set every
 * final field, and only checked can change afterwards, starting as false.
 */
package mic.app.gastosdiarios.models;

/**
 * A row of the drawer menu: a separator ("line") or an icon with a title. The flag marks the
 * screens that need the PRO licence.
 */
public class ModelDrawer {
    private final boolean line;
    private final int icon;
    private final int item;
    private final boolean pro;
    private boolean checked;

    public ModelDrawer(String type) {
        // Any type text other than exactly "line" gives a non-separator row with icon and item 0.
        // A null type throws NullPointerException.
        this.line = type.equals("line");
        this.icon = 0;
        this.item = 0;
        this.pro = false;
    }

    public ModelDrawer(int icon, int item, boolean pro) {
        this.line = false;
        this.icon = icon;
        this.item = item;
        this.pro = pro;
    }

    public boolean isLine() {
        return line;
    }

    public int getIcon() {
        return icon;
    }

    public int getItem() {
        return item;
    }

    public boolean isPro() {
        return pro;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
