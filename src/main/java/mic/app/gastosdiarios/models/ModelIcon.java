/*
 * Pairs an icon's stored name with its drawable resource id. Both are final and set only by the
 * constructor.
 */
package mic.app.gastosdiarios.models;

/**
 * An icon of the gallery: the name stored in the database and its drawable.
 */
public class ModelIcon {
    private final String name;
    private final int resource;

    public ModelIcon(String name, int resource) {
        this.name = name;
        this.resource = resource;
    }

    public String getName() {
        return name;
    }

    public int getResource() {
        return resource;
    }
}
