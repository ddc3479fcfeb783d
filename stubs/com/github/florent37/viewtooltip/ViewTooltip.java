// Stand-in for ViewTooltip (no registry here serves it): shows the given text in a small popup
// below the given view, closed by a tap on it or after the auto-hide time.
package com.github.florent37.viewtooltip;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ViewTooltip {
    private final View view;
    private String text = "";
    private int textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private float textSize = 14;
    private int textColor = Color.WHITE;
    private int color = Color.DKGRAY;
    private boolean autoHide;
    private long duration;
    private boolean clickToHide;

    public enum Position {
        /**
         * The library also offers LEFT, RIGHT and TOP, among others.
         */
        BOTTOM
    }

    private ViewTooltip(View view) {
        this.view = view;
    }

    public static ViewTooltip on(View view) {
        return new ViewTooltip(view);
    }

    public ViewTooltip text(String text) {
        this.text = text;
        return this;
    }

    public ViewTooltip textSize(int unit, float textSize) {
        this.textSizeUnit = unit;
        this.textSize = textSize;
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    public ViewTooltip position(Position position) {
        // BOTTOM is the only position: the popup shows below the view.
        return this;
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    public void show() {
        // Posted, so the view is attached to its window before the popup is anchored to it.
        view.post(() -> {
            float dp = view.getResources().getDisplayMetrics().density;
            TextView textView = new TextView(view.getContext());
            textView.setText(text);
            textView.setTextSize(textSizeUnit, textSize);
            textView.setTextColor(textColor);
            GradientDrawable background = new GradientDrawable();
            background.setColor(color);
            background.setCornerRadius(8 * dp);
            textView.setBackground(background);
            int padding = (int) (10 * dp);
            textView.setPadding(padding, padding, padding, padding);

            PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (clickToHide) textView.setOnClickListener(v -> popup.dismiss());
            popup.showAsDropDown(view);
            if (autoHide) view.postDelayed(popup::dismiss, duration);
        });
    }
}
