// Stand-in for MPAndroidChart's Highlight (no registry here serves it): the index of a
// highlighted slice.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int xIndex;

    public Highlight(int xIndex) {
        this.xIndex = xIndex;
    }

    public int getXIndex() {
        return xIndex;
    }
}
