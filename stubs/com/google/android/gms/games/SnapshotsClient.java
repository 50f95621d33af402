// Stand-in for com.google.android.gms.games.SnapshotsClient (Google Play Games saved games), written
// for this project. There is no server: opening a saved game fails (status 4, sign-in required).
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    SnapshotsClient() {
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return new Task<DataOrConflict<Snapshot>>(null, new ApiException(4, "no account"));
    }

    /**
     * Returns void and writes nothing; the SDK returns a Task of the new metadata.
     */
    public void commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
    }

    /** An opened saved game, or a conflict between two versions of it. */
    public static final class DataOrConflict<T> {
        private final T data;

        private DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return data == null;
        }

        public T getData() {
            return data;
        }
    }
}
