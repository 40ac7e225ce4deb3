// Stand-in for Play Games Services v2's PlayGames entry point: hands out the local service's clients.
package com.google.android.gms.games;

import android.app.Activity;

/**
 * One shared instance serves every activity, while PGS v2 binds clients to their activity.
 */
public final class PlayGames {
    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) { return client(activity); }

    public static PlayersClient getPlayersClient(Activity activity) { return client(activity); }

    public static SnapshotsClient getSnapshotsClient(Activity activity) { return client(activity); }

    private static LocalPlayGames client(Activity activity) {
        if (activity == null) throw new NullPointerException("activity");
        if (!PlayGamesSdk.initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize(Context) was not called");
        }
        return LocalPlayGames.INSTANCE;
    }
}
