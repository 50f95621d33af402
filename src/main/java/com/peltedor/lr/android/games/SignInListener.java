/*
 * Callbacks for a sign-in result: an account with a changed flag, or a failure.
 */
package com.peltedor.lr.android.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public interface SignInListener {

    public void onAccountChanged(final GoogleSignInAccount account, boolean changed);

    public void onSignInFailed();
    
}
