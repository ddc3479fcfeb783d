// Stand-in for MPAndroidChart's PercentFormatter (no registry here serves it): writes a share as
// a percentage, e.g. "12.5 %".
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class PercentFormatter {
    private final DecimalFormat format = new DecimalFormat("##0.0");

    public String getFormattedValue(float percent) {
        return format.format(percent) + " %";
    }
}
