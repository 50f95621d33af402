// Stand-in for com.google.android.gms.games.snapshot.Snapshot (Google Play Games saved games),
// written for this project.
package com.google.android.gms.games.snapshot;

/**
 * Lacks the SDK's getMetadata.
 */
public interface Snapshot {
    SnapshotContents getSnapshotContents();
}
