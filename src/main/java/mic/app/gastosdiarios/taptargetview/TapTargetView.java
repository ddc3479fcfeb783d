/*
 * Draws a highlight overlay over the whole window and routes taps on it. showFor adds the view to
 * the decor view, and the constructor fixes sizes and paints, then waits for onReady to mark it
 * ready. Every onDraw rebuilds the geometry in computeLayout, and onTouchEvent tests taps against
 * that same geometry, so taps do nothing until the first draw. dismiss removes the view and
 * notifies the listener only once.
 */
package mic.app.gastosdiarios.taptargetview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * Overlay added on top of an activity's window: an outer circle around the target and its texts,
 * a target circle with the target's snapshot, and the title and description. A tap on the target
 * goes to the listener; with a cancelable target a tap outside the outer circle dismisses it.
 */
@SuppressLint("ViewConstructor")
public class TapTargetView extends View {

    private final ViewGroup parent;
    private final TapTarget target;
    private final Listener listener;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int[] offset = new int[2];
    private final Rect targetBounds = new Rect();
    private final int targetRadius, textPadding, textMaxWidth;
    private StaticLayout titleLayout, descriptionLayout;
    private float outerX, outerY, outerRadius;
    private int textX, textY;
    /**
     * isReady is set by the onReady callback. isDismissed makes dismiss run only once and stops
     * drawing and tap handling afterwards.
     */
    private boolean isReady, isDismissed;

    /**
     * Callbacks of the overlay. A click on the target dismisses it unless overridden.
     */
    public static class Listener {
        public void onTargetClick(TapTargetView view) {
            // As a result, a tap on the target closes the overlay with userInitiated true, unless
            // an override leaves the dismiss call out.
            view.dismiss(true);
        }

        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
        }
    }

    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView view = new TapTargetView(activity, decor, target, listener);
        // The view is added last, with MATCH_PARENT on both sides, so it lies over all the content
        // and receives touches first.
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public TapTargetView(Context context, ViewGroup parent, TapTarget target, Listener listener) {
        super(context);
        this.parent = parent;
        this.target = target;
        this.listener = listener;

        targetRadius = dp(44);
        textPadding = dp(24);
        textMaxWidth = dp(360);

        outerPaint.setColor(ContextCompat.getColor(context, target.outerCircleColorRes));
        // Alpha is set after setColor because setColor also replaces the alpha; 245 out of 255
        // leaves the circle nearly opaque.
        outerPaint.setAlpha(245);
        if (target.drawShadow) {
            outerPaint.setShadowLayer(dp(8), 0, dp(4), 0x66000000);
        }
        targetPaint.setColor(ContextCompat.getColor(context, target.targetCircleColorRes));
        int textColor = ContextCompat.getColor(context, target.textColorRes);
        titlePaint.setColor(textColor);
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        descriptionPaint.setColor(textColor);
        descriptionPaint.setAlpha(220);
        descriptionPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));

        // The snapshot is taken once the target view is laid out; until then nothing is drawn.
        target.onReady(() -> {
            isReady = true;
            if (target.tintTarget && target.icon != null) {
                target.icon.setColorFilter(new PorterDuffColorFilter(outerPaint.getColor(), PorterDuff.Mode.SRC_ATOP));
            }
            invalidate();
        });
    }

    public void dismiss(boolean tappedTarget) {
        if (isDismissed) {
            return;
        }
        isDismissed = true;
        parent.removeView(this);
        // The flag passed here reaches the listener as userInitiated: the default target click
        // passes true, and a tap outside the outer circle passes false.
        listener.onTargetDismissed(this, tappedTarget);
    }

    private int dp(int value) {
        // The result is truncated; for example, 44 dp at density 2.625 is 115.5 px and becomes
        // 115.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Places the target in this view's coordinates, the texts below it (or above it when it sits
     * in the lower half) and the outer circle around both.
     */
    private void computeLayout() {
        // target.bounds is in screen coordinates; subtracting this view's screen position gives
        // the local coordinates used for drawing and hit tests.
        getLocationOnScreen(offset);
        targetBounds.set(target.bounds);
        targetBounds.offset(-offset[0], -offset[1]);

        // On a 1080 px wide view at density 3, the padding is 72 px and the cap is 1080 px, so the
        // width is min(1080 - 144, 1080) = 936 px.
        int width = Math.min(getWidth() - 2 * textPadding, textMaxWidth);
        titleLayout = new StaticLayout(target.title, titlePaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        CharSequence description = target.description == null ? "" : target.description;
        descriptionLayout = new StaticLayout(description, descriptionPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        // The 8 dp gap between title and description is repeated in onDraw, so the two must change
        // together.
        int textHeight = titleLayout.getHeight() + dp(8) + descriptionLayout.getHeight();

        int cx = targetBounds.centerX();
        int cy = targetBounds.centerY();
        // Centres the text on the target, then clamps it inside the paddings. With width 936 and
        // cx 900, cx - 468 = 432 is cut to 1080 - 72 - 936 = 72.
        textX = Math.max(textPadding, Math.min(cx - width / 2, getWidth() - textPadding - width));
        // A target in the upper half gets the text below it; otherwise the text goes above. Either
        // way it is separated from the target circle by textPadding.
        if (cy < getHeight() / 2) {
            textY = cy + targetRadius + textPadding;
        } else {
            textY = cy - targetRadius - textPadding - textHeight;
        }

        Rect textBounds = new Rect(textX, textY, textX + width, textY + textHeight);
        Rect all = new Rect(cx - targetRadius, cy - targetRadius, cx + targetRadius, cy + targetRadius);
        all.union(textBounds);
        // The outer circle is centred on the box holding both the target circle's square and the
        // text. Its radius reaches the far edge of the target circle and the farthest text corner,
        // plus textPadding, so both lie inside it.
        outerX = all.exactCenterX();
        outerY = all.exactCenterY();
        float toTarget = (float) Math.hypot(cx - outerX, cy - outerY) + targetRadius;
        float toText = 0;
        int[][] corners = {{textBounds.left, textBounds.top}, {textBounds.right, textBounds.top},
                {textBounds.left, textBounds.bottom}, {textBounds.right, textBounds.bottom}};
        for (int[] corner : corners) {
            toText = Math.max(toText, (float) Math.hypot(corner[0] - outerX, corner[1] - outerY));
        }
        outerRadius = Math.max(toTarget, toText) + textPadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before onReady's callback, after dismiss, without target bounds, or
        // before the view has a width to lay the text in.
        if (!isReady || isDismissed || target.bounds == null || getWidth() == 0) {
            return;
        }
        computeLayout();
        canvas.drawCircle(outerX, outerY, outerRadius, outerPaint);
        canvas.drawCircle(targetBounds.centerX(), targetBounds.centerY(), targetRadius, targetPaint);

        if (target.icon != null) {
            canvas.save();
            canvas.translate(targetBounds.left, targetBounds.top);
            target.icon.draw(canvas);
            canvas.restore();
        }

        canvas.save();
        canvas.translate(textX, textY);
        titleLayout.draw(canvas);
        canvas.translate(0, titleLayout.getHeight() + dp(8));
        descriptionLayout.draw(canvas);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so the screen below stays blocked while the overlay is shown.
        if (event.getAction() != MotionEvent.ACTION_UP || !isReady || isDismissed || titleLayout == null) {
            // Down and move events, and taps before the first draw, end here. Returning true for
            // the down event is what keeps the up event coming to this view.
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        // A tap hits the target if it falls inside the target's rectangle or within targetRadius
        // of its centre, so a small view still gets the full 44 dp circle as its hit area.
        boolean onTarget = targetBounds.contains((int) x, (int) y)
                || Math.hypot(x - targetBounds.centerX(), y - targetBounds.centerY()) <= targetRadius;
        if (onTarget) {
            listener.onTargetClick(this);
        } else if (target.cancelable && Math.hypot(x - outerX, y - outerY) > outerRadius) {
            // Reached only for a cancelable target and a tap beyond the outer circle. A tap inside
            // the circle but off the target does nothing.
            dismiss(false);
        }
        return true;
    }
}
