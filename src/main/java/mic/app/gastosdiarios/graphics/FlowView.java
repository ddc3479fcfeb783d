/*
 * Each draw computes the chart area above a label band, divides the width into one slot per day
 * and draws the income and expense bars side by side in each slot, with the day's label below.
 * Guide lines are drawn first, under the bars.
 */
package mic.app.gastosdiarios.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

import mic.app.gastosdiarios.models.ModelFlow;

/**
 * Bar chart of the income and expense of recent days. The list starts with today, so the bars are
 * drawn from the last entry (left) to the first (right). All bars share one scale, the highest
 * amount of the list. Sample data is drawn in grey. The view paints its own background, because
 * each bind adds a new one over the old.
 */
public class FlowView extends View {
    private static final int INCOME_COLOR = Color.rgb(46, 125, 50);
    private static final int EXPENSE_COLOR = Color.rgb(198, 40, 40);
    private static final int SAMPLE_INCOME_COLOR = Color.rgb(165, 214, 167);
    private static final int SAMPLE_EXPENSE_COLOR = Color.rgb(239, 154, 154);
    private final int backgroundColor;
    /**
     * Number of guide lines; zero or less draws none.
     */
    private final int lines;
    private final ArrayList<ModelFlow> days;
    private final boolean isSampleData;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public FlowView(Context context, int mainTextColor, int backgroundColor, int lines, ArrayList<ModelFlow> days, boolean isSampleData) {
        super(context);
        this.backgroundColor = backgroundColor;
        this.lines = lines;
        this.days = days;
        this.isSampleData = isSampleData;
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(mainTextColor);
        // Label text is 10 dp, centred on its x position.
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    // The highest income or expense of the list, the top of the scale
    private double getMaxValue() {
        double max = 0;
        for (ModelFlow day : days) {
            max = Math.max(max, Math.max(day.getIncome(), day.getExpense()));
        }
        return max;
    }

    // Height of a bar for the amount, in a chart area of the given height
    private float getBarHeight(double amount, float chartHeight) {
        // The maximum is recomputed for every bar, so bars always share the scale of the current
        // list.
        double max = getMaxValue();
        // For example, with a highest amount of 200 and a chart 100 px tall, an amount of 50 gives
        // a 25 px bar; when every amount is zero no bar is drawn.
        return max > 0 ? (float) (amount / max * chartHeight) : 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        int count = days.size();
        // Nothing to draw beyond the background; this also avoids dividing the width by zero.
        if (count == 0) return;
        float width = getWidth();
        float labelHeight = 14 * density;
        // The bottom keeps 14 dp for labels plus 4 dp of margin, and chartHeight is the baseline
        // the bars stand on.
        float chartHeight = getHeight() - labelHeight - 4 * density;
        float slot = width / count;
        // Two bars fill two thirds of the slot and are centred, leaving a third as space; for
        // example width 300 and 5 days give 60 px slots, 20 px bars and a 10 px offset.
        float bar = slot / 3;

        // Guide lines divide the scale into equal parts
        paint.setColor(textPaint.getColor());
        paint.setAlpha(40);
        for (int i = 1; i <= lines; i++) {
            // The lines sit at equal steps up from the baseline; with 4 lines and a chart 100 px
            // tall they fall at 75, 50, 25 and 0, none on the baseline itself.
            float y = chartHeight - chartHeight * i / lines;
            canvas.drawLine(0, y, width, y, paint);
        }
        paint.setAlpha(255);

        for (int i = 0; i < count; i++) {
            // Reads the list backwards so the last entry takes the leftmost slot.
            ModelFlow day = days.get(count - 1 - i);
            float left = slot * i + (slot - 2 * bar) / 2;
            paint.setColor(isSampleData ? SAMPLE_INCOME_COLOR : INCOME_COLOR);
            canvas.drawRect(left, chartHeight - getBarHeight(day.getIncome(), chartHeight), left + bar, chartHeight, paint);
            paint.setColor(isSampleData ? SAMPLE_EXPENSE_COLOR : EXPENSE_COLOR);
            canvas.drawRect(left + bar, chartHeight - getBarHeight(day.getExpense(), chartHeight), left + 2 * bar, chartHeight, paint);
            canvas.drawText(day.getLabel(), slot * i + slot / 2, getHeight() - 4 * density, textPaint);
        }
    }
}
