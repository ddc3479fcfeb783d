/*
 * Carries an image and its text in one of two forms, plus a checked flag that starts false and can
 * be changed.
 */
package mic.app.gastosdiarios.models;

/**
 * An image with a text, given as a String or as a string resource. Image 0 means no image.
 */
public class ModelImageText {
    private final String text;
    private final int resource;
    private final int string;
    private boolean checked;

    public ModelImageText(String text, int resource) {
        this.text = text;
        this.resource = resource;
        // In the String form, string is set to 0, so getString returns 0 for these objects.
        this.string = 0;
    }

    public ModelImageText(int resource, int string) {
        // In the resource form, text is set to "" rather than null, so getText returns "" for
        // objects built this way.
        this.text = "";
        this.resource = resource;
        this.string = string;
    }

    public String getText() {
        return text;
    }

    public int getResource() {
        return resource;
    }

    public int getString() {
        return string;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
