// Stand-in for MPAndroidChart's PieChart (no registry here serves it): a small view that draws the
// slices of its data in their colours with each slice's value, and a legend of colours and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Legend legend = new Legend();
    private PieData data;
    private Highlight[] highlights;
    private boolean drawSliceText = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void highlightValues(Highlight[] highlights) {
        this.highlights = highlights;
        invalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        // This chart never turns by touch.
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data nothing is drawn, unlike MPAndroidChart, which writes its no-data text.
        if (data == null) return;
        float dp = getResources().getDisplayMetrics().density;
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getYVals();
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        float legendTop = bottom - legend.getYOffset() * dp - drawLegend(canvas, left, right, 0, false);
        drawLegend(canvas, left, right, legendTop, true);

        float total = 0;
        for (Entry entry : entries) if (entry.getVal() > 0) total += entry.getVal();
        float shift = set.getSelectionShift() * dp;
        float radius = Math.min(right - left, legendTop - top) / 2f - shift;
        if (total <= 0 || radius <= 0) return;
        float cx = (left + right) / 2f, cy = (top + legendTop) / 2f;

        // Slices are solid wedges with no centre hole, whereas MPAndroidChart's pie draws a hole
        // by default.
        for (int pass = 0; pass < 2; pass++) {
            float angle = -90;
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                if (entry.getVal() <= 0) continue;
                float sweep = entry.getVal() / total * 360f;
                double middle = Math.toRadians(angle + sweep / 2);
                float offset = isHighlighted(entry.getXIndex()) ? shift : 0;
                float x = cx + (float) Math.cos(middle) * offset, y = cy + (float) Math.sin(middle) * offset;
                if (pass == 0) {
                    float space = sweep >= 360f ? 0 : Math.min(set.getSliceSpace(), sweep / 2);
                    oval.set(x - radius, y - radius, x + radius, y + radius);
                    paint.setColor(set.getColor(i));
                    canvas.drawArc(oval, angle + space / 2, sweep - space, true, paint);
                } else {
                    drawSliceTexts(canvas, entry, total, x + (float) Math.cos(middle) * radius * 0.65f,
                            y + (float) Math.sin(middle) * radius * 0.65f, dp);
                }
                angle += sweep;
            }
        }
    }

    private void drawSliceTexts(Canvas canvas, Entry entry, float total, float x, float y, float dp) {
        paint.setColor(data.getValueTextColor());
        paint.setTextSize(data.getValueTextSize() * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        // The formatter is given the slice's percentage share; MPAndroidChart passes the
        // percentage only when percent values are enabled, and the raw value otherwise.
        String value = data.getValueFormatter() != null
                ? data.getValueFormatter().getFormattedValue(entry.getVal() / total * 100f)
                : String.valueOf(entry.getVal());
        canvas.drawText(value, x, y, paint);
        if (drawSliceText) canvas.drawText(getLabel(entry), x, y + paint.getTextSize(), paint);
    }

    // Lays out (and, with draw, paints) the legend rows from top; returns their height.
    private float drawLegend(Canvas canvas, float left, float right, float top, boolean draw) {
        float dp = getResources().getDisplayMetrics().density;
        List<Entry> entries = data.getDataSet().getYVals();
        float box = 10 * dp, gap = 6 * dp, line = 18 * dp;
        paint.setTextSize(12 * dp);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = left, y = top;
        for (int i = 0; i < entries.size(); i++) {
            String label = getLabel(entries.get(i));
            float width = box + gap + paint.measureText(label) + 2 * gap;
            if (legend.isWordWrapEnabled() && x > left && x + width > right) {
                x = left;
                y += line;
            }
            if (draw) {
                paint.setColor(data.getDataSet().getColor(i));
                canvas.drawRect(x, y + (line - box) / 2, x + box, y + (line + box) / 2, paint);
                paint.setColor(Color.GRAY);
                canvas.drawText(label, x + box + gap, y + line / 2 + paint.getTextSize() / 3, paint);
            }
            x += width;
        }
        return entries.isEmpty() ? 0 : y - top + line;
    }

    private String getLabel(Entry entry) {
        List<String> labels = data.getXVals();
        int index = entry.getXIndex();
        return index >= 0 && index < labels.size() ? labels.get(index) : "";
    }

    private boolean isHighlighted(int xIndex) {
        if (highlights != null) {
            for (Highlight highlight : highlights) {
                if (highlight.getXIndex() == xIndex) return true;
            }
        }
        return false;
    }
}
