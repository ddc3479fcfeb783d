/*
 * Shared base of the Google screens: a subclass calls setContentConnection in onCreate, then on
 * the first resume the base gets an account and hands it to the subclass's execute. Subclasses run
 * their request on a worker thread and report through onError or showMessageFinal, which both end
 * with the progress hidden and the close button shown. read and copy are the stream helpers the
 * subclasses use for request and response bodies.
 */
package mic.app.gastosdiarios.google;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Function;

/**
 * The connection screen of a Google REST call (DriveV3, GmailApi): it takes the last signed-in
 * account, or asks for one through the sign-in picker, runs the call with it and shows the result.
 */
public abstract class GoogleAccountActivity extends Activity {

    /**
     * Identifies the sign-in picker's result in onActivityResult.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1002;

    protected Function func;
    protected SharedPreferences preferences;
    protected TextView textEmail;
    protected TextView textMessage;
    protected TextView textFileName;
    protected ProgressBar progressAction;
    private Button buttonClose;
    /**
     * onResume runs again when the picker returns, so without this flag the account check and
     * picker would start a second time.
     */
    private boolean isFirstOpen = true;

    /**
     * Called on the UI thread with a signed-in account; implementations must move network work to
     * another thread.
     */
    protected abstract void execute(GoogleSignInAccount account);

    /**
     * Must be called from the subclass's onCreate before anything touches func, preferences or the
     * views, which are all set here.
     */
    protected void setContentConnection(int logo, int title) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);

        func = new Function(this);
        preferences = func.getSharedPreferences();

        ImageView imageLogo = findViewById(R.id.imageLogo);
        TextView textTitle = findViewById(R.id.textTitle);
        imageLogo.setImageResource(logo);
        textTitle.setText(title);

        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);
        textFileName = findViewById(R.id.textFileName);
        progressAction = findViewById(R.id.progressAction);
        buttonClose = findViewById(R.id.buttonClose);
        // The close button stays hidden until showMessageFinal, so the screen cannot be closed in
        // the middle of a call.
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(view -> finish());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFirstOpen) {
            isFirstOpen = false;
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            // An account already signed in is used directly without showing the picker.
            if (account != null) {
                execute(account);
            } else {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(), REQUEST_CODE_SIGN_IN);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                try {
                    // getResult throws ApiException when the sign-in failed, which is reported
                    // like any other error.
                    execute(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
                } catch (ApiException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    showMessageFinal(func.getstr(R.string.message_error_try_again) + "\n\n" + e.getMessage());
                }
            } else {
                // The picker was cancelled or returned no result.
                showMessageFinal(func.getstr(R.string.message_gmail_09));
            }
        }
    }

    /**
     * Reads to the end and closes the stream; the text is decoded as UTF-8.
     */
    protected static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        in.close();
        return out.toString("UTF-8");
    }

    protected static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, so the loop stops there; each pass writes only
        // the n bytes just read.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /**
     * Safe to call from the worker thread: the crash report and log happen there, and the message
     * is posted to the UI thread.
     */
    protected void onError(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        Log.e(getClass().getSimpleName(), "Error: " + e.getMessage());
        runOnUiThread(() -> showMessageFinal(func.getstr(R.string.message_error_try_again) + "\n\n" + e.getMessage()));
    }

    /**
     * Touches views, so it must run on the UI thread.
     */
    protected void showMessageFinal(String message) {
        Log.i(getClass().getSimpleName(), message);
        textMessage.setText(message);
        progressAction.setVisibility(View.GONE);
        buttonClose.setVisibility(View.VISIBLE);
    }
}
