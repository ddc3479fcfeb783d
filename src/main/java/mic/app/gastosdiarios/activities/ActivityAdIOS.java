/*
 * Shows a screen that promotes the app's App Store listing and reports visits, store clicks and
 * opt-outs through ServerStats. onCreate loads the shared preferences, creates the ServerStats
 * instance, wires the back image, the store button and the opt-out checkbox, then calls insertStat
 * once for each creation. The checkbox reads and writes the "cancel_ios_ad" boolean. Leaving
 * through onBackPressed with that flag set calls server.cancel().
 */
package mic.app.gastosdiarios.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.server.ServerStats;
import mic.app.gastosdiarios.utils.Function;

public class ActivityAdIOS extends AppCompatActivity {

    private static final String TAG = "IOS_ADD_ACTIVITY";
    private ServerStats server;
    private SharedPreferences preferences;

    /**
     * On [ImageView]. Close current [ActivityAdIOS].
     */
    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * On [Button]. Open App Store to App.
     */
    private void onAppStoreClick(View view) {
        openLink();
    }

    /**
     * On [CheckBox]. Cancel or not cancel the ad.
     */
    private void onCancelAdChecked(CompoundButton buttonView, boolean isChecked) {
        // Written with apply() as soon as it changes, so onBackPressed and the next onCreate read
        // the same value.
        preferences.edit().putBoolean("cancel_ios_ad", isChecked).apply();
    }

    /**
     * Open a link to App Store from App.
     */
    private void openLink() {
        try {
            // The click is reported before the view intent starts, so it is counted even when no
            // activity can open the link.
            server.click();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.apple.com/us/app/example-app/idYOUR_APP_STORE_ID")));
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reads the saved preference rather than the checkbox, so a choice saved on an earlier
        // visit also triggers cancel(); the default false means cancel() is skipped until the box
        // has been ticked.
        if (preferences.getBoolean("cancel_ios_ad", false)) {
            server.cancel();
        }
        // Replaces the default exit animation with a slide to the right.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_ios);

        preferences = new Function(this).getSharedPreferences();
        server = new ServerStats(this);

        ImageView imageBack = findViewById(R.id.imageBack);
        Button buttonAppStore = findViewById(R.id.buttonAppStore);
        CheckBox checkCancelAd = findViewById(R.id.checkCancelAd);

        imageBack.setOnClickListener(this::onBackClick);
        buttonAppStore.setOnClickListener(this::onAppStoreClick);
        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger a preference write.
        checkCancelAd.setChecked(preferences.getBoolean("cancel_ios_ad", false));
        checkCancelAd.setOnCheckedChangeListener((buttonView, isChecked) -> onCancelAdChecked(buttonView, isChecked));

        server.insertStat();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through onBackPressed so the cancel check and the slide animation
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new SetAnalytics is built on every resume, not only on the first start.
        new SetAnalytics(this);
    }
}
