// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In), written
// for this project. There is no account to sign in to: the silent sign-in fails with status 4
// (sign-in required), and the sign-in intent starts nothing that answers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * No state is kept; the SDK succeeds here once a user has signed in before.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        return new Task<GoogleSignInAccount>(null, new ApiException(4, "no account"));
    }
}
