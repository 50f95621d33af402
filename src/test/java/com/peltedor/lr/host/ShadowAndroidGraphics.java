/*
 * Robolectric shadow that makes AndroidGraphics.checkGL20 always return true, so the launcher sets
 * up OpenGL ES 2.0 without an EGL check.
 */
package com.peltedor.lr.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: Robolectric has no EGL, so the device reports OpenGL ES 2.0 as available. */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
