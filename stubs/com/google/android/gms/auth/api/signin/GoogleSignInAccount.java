// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In), written
// for this project. The sign-in stand-ins never produce an account.
package com.google.android.gms.auth.api.signin;

/**
 * The SDK's account getters, such as getId and getEmail, are absent here.
 */
public class GoogleSignInAccount {
    private GoogleSignInAccount() {
    }
}
