/*
 * Stands in for analytics: the constructor logs the screen's class name and setTracker logs each
 * event against it.
 */
package mic.app.gastosdiarios.google;

import android.content.Context;
import android.util.Log;

/**
 * No analytics service is linked: the screen and each tracked event are written to the log.
 */
public class SetAnalytics {

    private static final String TAG = "ANALYTICS";
    private final String screen;

    public SetAnalytics(Context context) {
        // The screen is the simple class name of the context, such as the activity that creates
        // this.
        screen = context.getClass().getSimpleName();
        Log.i(TAG, "screen: " + screen);
    }

    public void setTracker(String value, String category) {
        Log.i(TAG, screen + " > " + category + ": " + value);
    }
}
