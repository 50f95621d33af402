// Stand-in for com.google.android.gms.drive.Drive (Google Play services, Drive), written for this
// project: only the application-folder scope that the sign-in options request.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}
