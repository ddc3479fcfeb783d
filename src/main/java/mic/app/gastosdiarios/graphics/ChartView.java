/*
 * onDraw recomputes the shares from the item amounts on every draw and paints one rectangle per
 * share from left to right, each as wide as its share of the view. The background is filled first,
 * so an empty or zero list leaves only the background.
 */
package mic.app.gastosdiarios.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

import mic.app.gastosdiarios.models.ModelReportCategory;

/**
 * One bar split into the shares of the categories, in the order of the list and with the colour
 * of the same index. From the tenth category on, the shares are joined in the tenth part, as the
 * rows of the summary card join them. The view paints its own background, because each bind adds
 * a new one over the old.
 */
public class ChartView extends View {
    private static final int MAX_PARTS = 10;
    private final int backgroundColor;
    private final ArrayList<ModelReportCategory> items;
    private final ArrayList<Integer> colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView(Context context, int backgroundColor, ArrayList<ModelReportCategory> items, ArrayList<Integer> colors) {
        super(context);
        this.backgroundColor = backgroundColor;
        this.items = items;
        this.colors = colors;
    }

    // The share of each part, from 0 to 1; the parts add up to 1
    private ArrayList<Float> getShares() {
        ArrayList<Float> shares = new ArrayList<>();
        double total = 0;
        for (ModelReportCategory item : items) total += item.getAmount();
        // A zero or negative total gives no shares, which also avoids dividing by zero.
        if (total <= 0) return shares;
        for (int i = 0; i < items.size(); i++) {
            float share = (float) (items.get(i).getAmount() / total);
            // With 12 items, shares of indices 10 and 11 are added to index 9, so at most 10
            // rectangles are drawn and the shares still add up to 1.
            if (i < MAX_PARTS) {
                shares.add(share);
            } else {
                shares.set(MAX_PARTS - 1, shares.get(MAX_PARTS - 1) + share);
            }
        }
        return shares;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        ArrayList<Float> shares = getShares();
        float left = 0;
        for (int i = 0; i < shares.size(); i++) {
            // Each part starts where the last ended; for example amounts 50, 30 and 20 on a 300 px
            // view give parts of 150, 90 and 60 px.
            float right = left + shares.get(i) * getWidth();
            // Colours repeat when there are more parts than colours, and a grey is used when no
            // colours are given.
            paint.setColor(colors.isEmpty() ? 0xFF9E9E9E : colors.get(i % colors.size()));
            canvas.drawRect(left, 0, right, getHeight(), paint);
            left = right;
        }
    }
}
