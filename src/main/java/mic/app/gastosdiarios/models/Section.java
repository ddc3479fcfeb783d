/*
 * Pairs a title with a list of ModelIcon. The list reference is stored and returned as given, so
 * later changes to that list show through getIcons.
 */
package mic.app.gastosdiarios.models;

import java.util.List;

/**
 * A titled group of icons in the gallery.
 */
public class Section {
    private final String title;
    private final List<ModelIcon> icons;

    public Section(String title, List<ModelIcon> icons) {
        this.title = title;
        this.icons = icons;
    }

    public String getTitle() {
        return title;
    }

    public List<ModelIcon> getIcons() {
        return icons;
    }
}
