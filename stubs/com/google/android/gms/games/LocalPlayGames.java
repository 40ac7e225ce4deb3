// Stand-in for the Play Games service behind the PGS v2 clients: one local player, signed in by
// signIn(), and a saved-games store kept by name for the life of the process (as a cloud would).
package com.google.android.gms.games;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike the real service, no account or network is involved, so saves never sync between devices
 * and open never yields a conflict.
 */
final class LocalPlayGames implements GamesSignInClient, PlayersClient, SnapshotsClient {
    static final LocalPlayGames INSTANCE = new LocalPlayGames();
    static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";

    private static final Map<String, Saved> STORE = new HashMap<>();
    private static String playerId;   // made on the first signIn(), kept for the process
    private static boolean signedIn;

    private LocalPlayGames() {}

    // --- sign-in and player ---

    @Override
    public Task<AuthenticationResult> isAuthenticated() {
        synchronized (STORE) {
            // Reports false until signIn is called, while PGS v2 instead reports the outcome of
            // its automatic sign-in at launch.
            return succeed(new AuthenticationResult(signedIn));
        }
    }

    @Override
    public Task<AuthenticationResult> signIn() {
        synchronized (STORE) {
            // A new random id each process, whereas a real player id stays the same across runs.
            if (playerId == null) playerId = "local-" + UUID.randomUUID();
            signedIn = true;
            // Always succeeds without any UI, while the real call may show sign-in screens and may
            // end unauthenticated.
            return succeed(new AuthenticationResult(true));
        }
    }

    @Override
    public Task<Player> getCurrentPlayer() {
        synchronized (STORE) {
            if (!signedIn) return fail(new IllegalStateException("No player is signed in"));
            final String id = playerId;
            return succeed((Player) () -> id);
        }
    }

    // --- saved games ---

    @Override
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        synchronized (STORE) {
            if (name == null || !name.matches("[A-Za-z0-9._~-]{1,100}")) {
                return fail(new IllegalArgumentException("Bad snapshot name: " + name));
            }
            Saved saved = STORE.get(name);
            if (saved == null) {
                if (!createIfNotFound) return fail(new IllegalStateException("No snapshot named " + name));
                saved = new Saved();
                STORE.put(name, saved);
            }
            return succeed(new DataOrConflict<Snapshot>(new Snap(name, saved)));
        }
    }

    @Override
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return open(name, createIfNotFound);   // one player on one store: never a conflict to resolve
    }

    @Override
    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata, int conflictPolicy) {
        return open(metadata.getUniqueName(), false);
    }

    @Override
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (STORE) {
            if (!(snapshot instanceof Snap)) return fail(new IllegalArgumentException("Not an opened snapshot"));
            Snap snap = (Snap) snapshot;
            if (snap.closed) return fail(new IllegalStateException("Snapshot already closed: " + snap.name));
            snap.closed = true;
            Saved saved = new Saved();   // a fresh entry, so metadata handed out earlier stays as it was
            saved.data = snap.data.clone();
            Saved old = STORE.get(snap.name);
            saved.description = change.getDescription() != null ? change.getDescription()
                    : old != null ? old.description : null;
            saved.cover = change.getCoverImage() != null ? change.getCoverImage()
                    : old != null ? old.cover : null;
            STORE.put(snap.name, saved);
            return succeed(new Meta(snap.name, saved));
        }
    }

    @Override
    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (STORE) {
            if (!(snapshot instanceof Snap)) return fail(new IllegalArgumentException("Not an opened snapshot"));
            ((Snap) snapshot).closed = true;   // the stored save stays as it was
            return succeed(null);
        }
    }

    @Override
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete,
                                                int maxSnapshots) {
        // Nothing here answers this intent, so no snapshot choice ever comes back, unlike the real
        // picker, which returns the chosen snapshot's metadata in its result.
        return succeed(new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots));
    }

    // --- tasks complete on the main looper, as the real service's do ---

    private static <T> Task<T> succeed(T value) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> tcs.setResult(value));
        return tcs.getTask();
    }

    private static <T> Task<T> fail(Exception e) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> tcs.setException(e));
        return tcs.getTask();
    }

    private static final class Saved {
        byte[] data = new byte[0];
        String description;
        Bitmap cover;
    }

    private static final class Meta implements SnapshotMetadata {
        private final String name;
        private final String description;

        Meta(String name, Saved saved) {
            this.name = name;
            this.description = saved.description;
        }

        @Override public String getUniqueName() { return name; }
        @Override public String getDescription() { return description; }
    }

    /** An opened snapshot: a private copy of the stored bytes until commitAndClose. */
    private static final class Snap implements Snapshot, SnapshotContents {
        final String name;
        final Meta metadata;
        byte[] data;
        boolean closed;

        Snap(String name, Saved saved) {
            this.name = name;
            this.metadata = new Meta(name, saved);
            this.data = saved.data.clone();
        }

        @Override public SnapshotMetadata getMetadata() { return metadata; }
        @Override public SnapshotContents getSnapshotContents() { return this; }

        @Override
        public boolean writeBytes(byte[] content) {
            if (closed || content == null) return false;
            data = content.clone();
            return true;
        }

        @Override
        public byte[] readFully() throws IOException {
            if (closed) throw new IOException("Snapshot closed: " + name);
            return data.clone();
        }
    }
}
