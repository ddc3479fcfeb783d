/*
 * Runs the Dropbox OAuth2 sign-in and records the outcome in shared preferences for the Dropbox
 * task to read. onCreate starts the external authorization flow. When the user comes back,
 * onResume reads the token, stores it with link flags, and then either finishes or shows a
 * message. A static reference to the running instance lets Dropbox close this screen when a
 * transfer is cancelled.
 */
package mic.app.gastosdiarios.dropbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

@SuppressLint("StaticFieldLeak")
public class ActivityDropboxLogin extends AppCompatActivity {

    private static final String TAG = "DROPBOX_V2";
    /**
     * Same preference key that Dropbox reads in isLogged and getClient, so the two literals must
     * stay identical.
     */
    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    /**
     * Set in onCreate and read by Dropbox.killActivityLogin, which finishes this screen on cancel.
     */
    private static Activity activityLogin;
    private SharedPreferences preferences;
    private TextView textMessage;
    /**
     * The first onResume follows onCreate directly, before the authorization flow has returned, so
     * it must not read the token yet.
     */
    private boolean isFirstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_login);

        Log.i(TAG, "Request Dropbox permission.");

        activityLogin = this;

        preferences = new Function(this).getSharedPreferences();

        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));

        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.textTitle);
        textMessage = theme.setTextView(R.id.textMessage);

        theme.setButton(R.id.buttonClose).setOnClickListener(view -> closeActivity(view));

        Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFirstOpen) {
            isFirstOpen = false;
        } else {
            getAccessToken();
        }
    }

    private void getAccessToken() {
        String accessToken = Auth.getOAuth2Token();

        // Writing null removes the key in SharedPreferences, so a failed sign-in leaves
        // Dropbox.isLogged false.
        preferences.edit().putString(ACCESS_TOKEN, accessToken).apply();

        Log.i(TAG, "getAccessToken(): " + (accessToken != null ? "token received" : "null"));

        if (accessToken != null) {
            preferences.edit().putInt("dropbox", 1).apply();
            preferences.edit().putBoolean("dropbox_continue", true).apply();

            textMessage.setText(R.string.message_drive_01);

            // Dropbox.startActivityLogin stores this flag as false, so after a link requested from
            // there the screen closes itself.
            if (!preferences.getBoolean("dropbox_show_message", false)) {
                finish();
            }
        } else {
            preferences.edit().putInt("dropbox", 0).apply();
            preferences.edit().putBoolean("dropbox_continue", false).apply();

            textMessage.setText(R.string.message_gmail_09);
        }
    }

    public static Activity getInstance() {
        return activityLogin;
    }

    private void closeActivity(View view) {
        finish();
    }

}
