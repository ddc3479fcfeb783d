// Stand-in for MPAndroidChart's Entry (no registry here serves it): a value and the index of its
// label.
package com.github.mikephil.charting.data;

public class Entry {
    private float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public void setVal(float val) {
        this.val = val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
