// Stand-in for MPAndroidChart's Legend (no registry here serves it): the colour key under the pie;
// with word wrap it breaks into rows, and it sits yOffset dp above the bottom.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean wordWrapEnabled;
    private float yOffset;

    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrapEnabled;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    public float getYOffset() {
        return yOffset;
    }
}
