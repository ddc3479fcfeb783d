/*
 * Holds one immutable settings row: three int values that the getters return unchanged, and a flag
 * that marks the row as a header rather than an option.
 */
package mic.app.gastosdiarios.models;

/**
 * A settings row: a header, or an option with its icon, title and explanation.
 */
public class ModelSettings {
    private final int icon;
    private final int title;
    private final int explanation;
    private final boolean header;

    public ModelSettings(int icon, int title, int explanation, boolean header) {
        this.icon = icon;
        this.title = title;
        this.explanation = explanation;
        this.header = header;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    public int getExplanation() {
        return explanation;
    }

    public boolean isHeader() {
        return header;
    }
}
