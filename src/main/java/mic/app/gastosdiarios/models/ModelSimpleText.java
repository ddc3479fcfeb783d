/*
 * Holds an immutable piece of text with a checked flag; both are fixed at construction and only
 * read afterwards.
 */
package mic.app.gastosdiarios.models;

public class ModelSimpleText {
    private final String text;
    private final boolean checked;

    public ModelSimpleText(String text, boolean checked) {
        this.text = text;
        this.checked = checked;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }
}
