/*
 * Splits a credit text into a name and a contribution when the object is built. Every entry uses
 * the same drawable for its image.
 */
package mic.app.gastosdiarios.models;

import mic.app.gastosdiarios.R;

/**
 * A credit line given as "Name: contribution". Text without a colon is all name.
 */
public class ModelContribution {
    private final String name;
    private final String contribution;

    public ModelContribution(String text) {
        // Splits only at the first colon and trims both sides. For example, " Team : icons: set 2"
        // gives name "Team" and contribution "icons: set 2".
        int colon = text.indexOf(':');
        if (colon < 0) {
            name = text.trim();
            contribution = "";
        } else {
            name = text.substring(0, colon).trim();
            contribution = text.substring(colon + 1).trim();
        }
    }

    public int getImageResource() {
        return R.drawable.settings_flat_development;
    }

    public String getName() {
        return name;
    }

    public String getContribution() {
        return contribution;
    }
}
