/*
 * Resolves the ten chart colour resources to colour ints through ContextCompat, in the fixed order
 * of CHART_COLORS.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;

/**
 * Chart colours, in the order of the circle_shape_01..09 row drawables.
 */
public class Colors {

    private static final int[] CHART_COLORS = {R.color.chart_01, R.color.chart_02, R.color.chart_03,
            R.color.chart_04, R.color.chart_05, R.color.chart_06, R.color.chart_07, R.color.chart_08,
            R.color.chart_09, R.color.chart_10};
    private final Context context;

    public Colors(Context context) {
        this.context = context;
    }

    /**
     * The pie (set 1) and the summary card (set 4) show the same categories in the same order,
     * so every set gets the palette of the row circles.
     */
    public ArrayList<Integer> getListColors(int set) {
        // A new list is built on each call, so callers may change it. The set argument does not
        // affect the result; every set gets the same ten colours in the same order.
        ArrayList<Integer> list = new ArrayList<>();
        for (int id : CHART_COLORS) list.add(ContextCompat.getColor(context, id));
        return list;
    }
}
