/*
 * Shows a fallback screen built entirely in code, with a title, a message and a button that sends
 * the user to the app's store listing. onCreate sets a platform theme and builds the view tree
 * without touching the app's own resources. The button calls openStorePage, which tries the store
 * app and then a web page, and then finishes the activity.
 */
package mic.app.gastosdiarios.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown by ActivitySplash when the app's resources cannot be read (an incomplete install). It
 * uses no app resource: the theme, texts and views are the platform's, built in code.
 */
public class ActivityAppCorrupted extends Activity {

    /**
     * Tries the market: scheme first; if no installed app handles it, it opens the same details
     * path on the store's web address.
     */
    private void openStorePage() {
        String details = "details?id=" + getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + details)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + details)));
        }
        // The activity closes after either intent is started, so going back does not return to
        // this screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window is created with it; it is a
        // platform style, so it works even when the app's styles cannot be read.
        setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(savedInstanceState);

        // 24 dp turned into pixels, for example 48 px at density 2.0, and used as the padding of
        // the layout and around the message.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        TextView textTitle = new TextView(this);
        textTitle.setText("The app is damaged");
        textTitle.setTextSize(22);
        textTitle.setGravity(Gravity.CENTER);

        TextView textMessage = new TextView(this);
        textMessage.setText("Some of the app's files are missing, so it cannot start. "
                + "Please install it again from Google Play.");
        textMessage.setTextSize(16);
        textMessage.setGravity(Gravity.CENTER);
        textMessage.setPadding(0, padding, 0, padding);

        Button buttonStore = new Button(this);
        buttonStore.setText("Open Google Play");
        buttonStore.setOnClickListener(v -> openStorePage());

        layout.addView(textTitle);
        layout.addView(textMessage);
        layout.addView(buttonStore);
        setContentView(layout);
    }
}
