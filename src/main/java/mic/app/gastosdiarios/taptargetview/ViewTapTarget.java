package mic.app.gastosdiarios.taptargetview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A {@link TapTarget} that captures the given view using its own {@link Context}.
 * <p>
 * The view will not be updated after it has been captured.
 */
public class ViewTapTarget extends TapTarget {
    private final View view;

    /**
     * Keeps the view itself; the snapshot is taken only once the view has been laid out, in
     * onReady.
     */
    public ViewTapTarget(View view, CharSequence title, @Nullable CharSequence description) {
        super(title, description);
        this.view = view;
    }

    private void captureView(Runnable callback) {
        int[] p = new int[2];
        //Get the x, y location and store it in the p[] array
        //p[0] = x, p[1] = y.
        view.getLocationOnScreen(p);

        // Bounds are in screen coordinates, so the target lines up with the view wherever it sits
        // on screen.
        this.bounds = new Rect(p[0], p[1], p[0] + view.getWidth(), p[1] + view.getHeight());

        // Bitmap.createBitmap throws if width or height is zero, so a view laid out with no size
        // gets a snapshot of one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        Context context = view.getContext();
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        this.icon = drawable;
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
        // Runs only after icon and bounds are set, so the callback always sees the finished
        // snapshot.
        callback.run();
    }

    @Override
    public void onReady(Runnable callback) {
        ViewUtil.whenLaidOut(view, () -> captureView(callback));
    }
}
