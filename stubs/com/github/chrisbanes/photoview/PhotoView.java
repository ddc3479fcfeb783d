// Stand-in for PhotoView (no registry here serves it): an ImageView whose picture can be turned
// by setRotationTo, shrunk to stay inside the view.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Only rotation is kept; the library's pinch zoom, double-tap zoom and panning are absent.
 */
public class PhotoView extends ImageView {
    private float rotation;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationTo(float degrees) {
        rotation = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        double radians = Math.toRadians(rotation);
        float cos = (float) Math.abs(Math.cos(radians)), sin = (float) Math.abs(Math.sin(radians));
        float scale = Math.min(w / (w * cos + h * sin), h / (w * sin + h * cos));
        canvas.save();
        canvas.rotate(rotation, w / 2, h / 2);
        canvas.scale(scale, scale, w / 2, h / 2);
        super.onDraw(canvas);
        canvas.restore();
    }
}
