// Stand-in for com.google.android.gms.common.api.Scope (Google Play services), written for this
// project: an OAuth scope name.
package com.google.android.gms.common.api;

/**
 * No equals here, so two Scopes with the same URI compare unequal, unlike the SDK.
 */
public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
