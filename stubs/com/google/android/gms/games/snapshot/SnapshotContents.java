// Stand-in for com.google.android.gms.games.snapshot.SnapshotContents (Google Play Games saved
// games), written for this project.
package com.google.android.gms.games.snapshot;

/**
 * Only writeBytes; the SDK's also reads, with readFully.
 */
public interface SnapshotContents {
    boolean writeBytes(byte[] content);
}
