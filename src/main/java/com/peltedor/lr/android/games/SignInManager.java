/*
 * Wraps Google Sign-In for games, with app-folder Drive scope, and reports outcomes to one
 * listener. Sign-in starts either quietly through signInSilently or interactively through
 * startSignIn, which launches the sign-in activity with request code 9001. The hosting activity
 * must forward its results to onActivityResult. Both paths end in handleAccount on success or
 * notifySignInFailed on failure, and interactive failures also show a dialog.
 */
package com.peltedor.lr.android.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.android.AndroidDialogs;
import com.peltedor.lr.android.AndroidLauncher;
import com.peltedor.supanimalzdash.R;

public class SignInManager implements ActivityResultListener {

    /**
     * The account from the last successful sign-in, or null until one succeeds.
     */
    private GoogleSignInAccount account = null;
    private SignInListener listener;
    private Activity activity;
    private com.google.android.gms.auth.api.signin.GoogleSignInClient signInClient;

    public SignInManager(final Activity activity) {
        this.activity = activity;
        signInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
                .build());
    }

    private void handleAccount(final GoogleSignInAccount account) {
        // Uses reference comparison, so a new account object for the same user still counts as
        // changed.
        final boolean changed = this.account != account;
        if(changed) this.account = account;
        // The field is read once, so the null check and the call use the same listener.
        final SignInListener listener = this.listener;
        if(listener != null) {
            // Called on every success, with changed false when the same object comes back.
            listener.onAccountChanged(account, changed);
        }
    }

    private void notifySignInFailed() {
        final SignInListener listener = this.listener;
        if(listener != null) {
            listener.onSignInFailed();
        }
    }

    public void startSignIn() {
        // Without a network nothing is launched, and neither the listener nor a dialog is told.
        if (AndroidLauncher.checkNetwork(activity)) {
            activity.startActivityForResult(this.signInClient.getSignInIntent(), 9001);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes are ignored, so other results passing through the activity do not
        // interfere.
        if(requestCode == 9001) {
            final Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                final GoogleSignInAccount account = task.getResult(com.google.android.gms.common.api.ApiException.class);
                handleAccount(account);
            } catch(final com.google.android.gms.common.api.ApiException e) {
                String message = e.getMessage();
                // Only messages of two to four characters with a colon second are parsed: "4: "
                // gives code 4 and the localized account error, while "7:x" gives "Error during
                // the sign-in attempt: 7". Longer messages are shown unchanged.
                if(message != null && message.length() > 1 && message.length() < 5 && message.charAt(1) == ':') {
                    final int errorCode = Character.getNumericValue(message.charAt(0));
                    switch(errorCode) {
                        case 4: {
                            message = MainGame.instance.localize("ID_ERRORACCOUNT");
                            break;
                        }
                        default: {
                            message = String.format("Error during the sign-in attempt: %d", errorCode);
                        }
                    }
                }
                // A null or empty message falls back to a string resource.
                if(message == null || message.isEmpty()) {
                    message = activity.getString(R.string.signin_other_error);
                }
                // The listener is notified before the dialog is built and shown.
                notifySignInFailed();
                AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
                AndroidDialogs.showImmersive(alertDialog);
            }
        }
    }

    public void setListener(final SignInListener listener) {
        this.listener = listener;
    }

    public void signInSilently() {
        // sign in silently
        this.signInClient.silentSignIn().addOnCompleteListener(activity, new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(final Task<GoogleSignInAccount> task) {
                // A silent failure only notifies the listener and shows no dialog.
                if(task.isSuccessful()) {
                    handleAccount(task.getResult());
                } else {
                    notifySignInFailed();
                }
            }
        });
    }
}
