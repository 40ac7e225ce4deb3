// Stand-in for Play Games Services v2's SnapshotsClient (saved games).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

/**
 * DataOrConflict lacks PGS v2's isConflict and getConflict, so callers cannot handle a conflict
 * here.
 */
public interface SnapshotsClient {
    int RESOLUTION_POLICY_LONGEST_PLAYTIME = 1;
    int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound);

    Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy);

    Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata, int conflictPolicy);

    Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change);

    Task<Void> discardAndClose(Snapshot snapshot);

    Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete,
                                         int maxSnapshots);

    /** An opened snapshot; this single-player store never has conflicts, so it always holds data. */
    final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
