package com.peltedor.lr.android.games;

import android.content.Intent;

/**
 * SignInManager implements this and acts only on its own request code.
 */
public interface ActivityResultListener {
    /**
     * Receives the result of an activity started for a result.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data);
}
