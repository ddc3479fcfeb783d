// Stand-in for Google Sign-In's GoogleSignInAccount (no registry here serves it): the account
// chosen in the device's account picker, with a token made when it was chosen.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
