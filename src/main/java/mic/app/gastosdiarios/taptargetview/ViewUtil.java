package mic.app.gastosdiarios.taptargetview;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

class ViewUtil {
    /**
     * The runnable runs exactly once: right away if the view is already laid out, otherwise on the
     * next global layout pass.
     */
    static void whenLaidOut(final View view, final Runnable runnable) {
        if (isLaidOut(view)) {
            runnable.run();
        } else {
            //final make the viewTreeObserver final, so we don't have to always get a new viewTreeObserver.
            final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //To check whether the viewTreeObserver is alive or not, and then we remove the global layout listener.
                    if (viewTreeObserver.isAlive()) {
                        // The listener is removed before the runnable runs, so later layout passes
                        // never trigger it again.
                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                    } else {
                        // A stale observer can no longer be used, so the view's current one is
                        // asked instead.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    runnable.run();
                }
            });
        }
    }

    private static boolean isLaidOut(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isLaidOut();
        } else {
            // Below API 19, a nonzero size is taken to mean the view is laid out.
            return view.getWidth() > 0 && view.getHeight() > 0;
        }
    }
}
