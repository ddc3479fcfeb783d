/*
 * Describes a target for TapTargetView and is configured by chaining. A factory picks the view,
 * each setter stores one option and returns this, and TapTargetView reads the package-private
 * fields directly. bounds and icon start null, and TapTargetView draws nothing until bounds is set
 * and onReady's callback has run.
 */
package mic.app.gastosdiarios.taptargetview;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

/**
 * What a TapTargetView points at: the bounds (screen coordinates) and snapshot of a view, the
 * texts shown beside it and the colour resources of the overlay.
 */
public class TapTarget {
    final CharSequence title;
    @Nullable
    final CharSequence description;

    Rect bounds;
    Drawable icon;

    /**
     * Defaults used when no setter is called: id -1, a dark blue outer circle, white target circle
     * and text, cancelable, no shadow and a tinted icon.
     */
    int id = -1;
    int outerCircleColorRes = android.R.color.holo_blue_dark;
    int targetCircleColorRes = android.R.color.white;
    int textColorRes = android.R.color.white;
    boolean cancelable = true;
    boolean drawShadow = false;
    boolean tintTarget = true;

    protected TapTarget(CharSequence title, @Nullable CharSequence description) {
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, @Nullable CharSequence description) {
        return new ViewTapTarget(view, title, description);
    }

    /**
     * Points at the toolbar's navigation button, or at the whole toolbar when it shows none.
     */
    public static TapTarget forToolbarNavigationIcon(Toolbar toolbar, CharSequence title, @Nullable CharSequence description) {
        // Starts with the whole toolbar, so the loop only has to replace it when a match is found.
        View target = toolbar;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The match is by identity: the child's drawable must be the very Drawable object the
            // toolbar returns as its navigation icon. The first such ImageButton wins.
            if (child instanceof ImageButton && toolbar.getNavigationIcon() != null
                    && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                target = child;
                break;
            }
        }
        return new ViewTapTarget(target, title, description);
    }

    public TapTarget id(int id) {
        this.id = id;
        return this;
    }

    public TapTarget outerCircleColor(int colorRes) {
        this.outerCircleColorRes = colorRes;
        return this;
    }

    public TapTarget targetCircleColor(int colorRes) {
        this.targetCircleColorRes = colorRes;
        return this;
    }

    public TapTarget textColor(int colorRes) {
        this.textColorRes = colorRes;
        return this;
    }

    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    public TapTarget tintTarget(boolean tintTarget) {
        this.tintTarget = tintTarget;
        return this;
    }

    /**
     * Runs the callback once bounds and icon are known. Subclasses capture them first.
     */
    public void onReady(Runnable runnable) {
        // The base class has nothing to wait for, so the callback runs at once on the caller's
        // thread.
        runnable.run();
    }
}
