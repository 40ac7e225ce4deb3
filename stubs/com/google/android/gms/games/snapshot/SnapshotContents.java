// Stand-in for Play Games Services v2's SnapshotContents (the bytes of an opened saved game).
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    /** Replaces the contents; false once the snapshot is closed. */
    boolean writeBytes(byte[] content);

    /** Throws IOException once the snapshot is closed. */
    byte[] readFully() throws IOException;
}
