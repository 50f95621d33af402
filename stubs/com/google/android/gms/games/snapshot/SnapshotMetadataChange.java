// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadataChange (Google Play Games saved
// games), written for this project: a change to a saved game's description (none here).
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    /**
     * No Builder here, so EMPTY_CHANGE is the only change.
     */
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
