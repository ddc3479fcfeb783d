// Stand-in for Google Sign-In (no registry here serves it): the account chosen in the device's
// account picker becomes the signed-in account, kept on the device; nothing signs in by itself.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;
    private static Context appContext;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED, "no account was chosen"));
        }
        // The token is a random UUID, not a Google-signed ID token.
        GoogleSignInAccount account = new GoogleSignInAccount(email, UUID.randomUUID().toString());
        // Saved only if getClient ran first; otherwise getLastSignedInAccount keeps returning
        // null.
        if (appContext != null) {
            getPreferences(appContext).edit().putString("email", email)
                    .putString("id_token", account.getIdToken()).apply();
        }
        return new Task<>(account, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String email = preferences.getString("email", null);
        return email == null ? null : new GoogleSignInAccount(email, preferences.getString("id_token", null));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
