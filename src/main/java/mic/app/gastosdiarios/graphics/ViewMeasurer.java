/*
 * Each setter stores a fraction from 0 to 1 and a colour, then asks for a redraw; onDraw paints a
 * grey track and covers the fraction of its width from the left.
 */
package mic.app.gastosdiarios.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar filled by the part of a limit or total that a value reaches.
 */
public class ViewMeasurer extends View {
    private static final int GOOD_COLOR = Color.rgb(46, 125, 50);
    private static final int BAD_COLOR = Color.rgb(198, 40, 40);
    private static final int AMOUNT_COLOR = Color.rgb(21, 101, 192);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Part of the width to fill, always from 0 to 1 after getFraction.
     */
    private float fraction;
    private int color = AMOUNT_COLOR;

    public ViewMeasurer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An account balance against its limit: a balance of zero or more against maxPositive, a
     * negative one against maxNegative. For an income account (mode 1) a positive balance is
     * good; for an expense account (mode 0) the colours are swapped.
     */
    public void setMeasurer(String isoCode, double balance, double maxNegative, double maxPositive, int mode) {
        // A balance of exactly zero counts as positive and is measured against maxPositive.
        double limit = balance >= 0 ? maxPositive : maxNegative;
        fraction = getFraction(Math.abs(balance), Math.abs(limit));
        boolean positive = balance >= 0;
        // Good when the sign matches the mode: a positive balance with mode 1, or a negative one
        // with any other mode.
        color = (positive == (mode == 1)) ? GOOD_COLOR : BAD_COLOR;
        invalidate();
    }

    // An amount against its total
    public void setMeasurer(double amount, double total) {
        fraction = getFraction(amount, total);
        color = AMOUNT_COLOR;
        invalidate();
    }

    private float getFraction(double value, double limit) {
        // A zero or negative limit leaves the bar empty instead of dividing by it.
        if (limit <= 0) return 0f;
        // Clamped, so a value of 150 against 100 fills the bar and a negative value leaves it
        // empty.
        return (float) Math.max(0, Math.min(1, value / limit));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar is at most 4 dp tall and sits at the bottom of the view, whatever height it is
        // given.
        float height = Math.min(getHeight(), 4 * getResources().getDisplayMetrics().density);
        float top = getHeight() - height;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, top, getWidth(), getHeight(), paint);
        paint.setColor(color);
        canvas.drawRect(0, top, getWidth() * fraction, getHeight(), paint);
    }
}
