/*
 * Exercises GoogleSave's cloud save on a started game. Sign-in logs a player id, and WriteData
 * stores the text in the Archive snapshot and answers SaveDataSsuccess or SaveDataFail.
 * LoadSaveData sends SetUserData on a first launch and CheckFirst afterwards, and the saved-games
 * picker starts for a result. Failures are forced by swapping the static snapshotsClient for a
 * proxy whose every call returns a failed task.
 */
package com.unity3d.player.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.GameStart;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

public class GoogleSaveTest extends GameStart {
    /**
     * Polls with waitUntil until any message logged under the tag begins with the given prefix.
     */
    static boolean logged(String tag, String start) throws Exception {
        return waitUntil(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start)));
    }

    @Test
    public void startSignsInAndLogsPlayerId() throws Exception {
        start("");
        assertTrue(logged("MainActivity", "用户ID=local-"));
    }

    @Test
    public void writeDataSavesArchive() throws Exception {
        start("").googleSave.WriteData("{\"level\":3}");
        assertTrue(waitFor("SaveDataSsuccess "));
        // A one-slot array lets the success lambda hand the bytes back; it stays null if the open
        // fails.
        byte[][] got = new byte[1][];
        GoogleSave.snapshotsClient.open("Archive", false).addOnSuccessListener(snapshot -> {
            try {
                got[0] = snapshot.getData().getSnapshotContents().readFully();
            } catch (Exception exception) {
                // got stays null and the assertion below fails
            }
        });
        // Runs the queued open so the listener has filled got[0] before the check.
        idle();
        assertEquals("{\"level\":3}", new String(got[0]));
    }

    // Opening fails, by name and then by the metadata of a load: each write ends in SaveDataFail.
    @Test
    public void writeDataOpenFailureSendsSaveDataFail() throws Exception {
        GoogleSave save = start("").googleSave;
        SnapshotsClient working = GoogleSave.snapshotsClient;
        SnapshotsClient offline = (SnapshotsClient) Proxy.newProxyInstance(SnapshotsClient.class.getClassLoader(),
                new Class[] {SnapshotsClient.class}, (proxy, method, args) -> Tasks.forException(new IOException("offline")));
        GoogleSave.snapshotsClient = offline;
        save.WriteData("lost");
        assertTrue(waitFor("SaveDataFail "));
        // The load runs with the working client, so the next write has a loaded snapshot's
        // metadata to open.
        GoogleSave.snapshotsClient = working;
        save.LoadSaveData();
        idle();
        GoogleSave.snapshotsClient = offline;
        save.WriteData("lost");
        assertTrue(waitUntil(() -> Collections.frequency(sent(), "SaveDataFail ") == 2));
    }

    // First launch sends the saved text, later ones CheckFirst; a write after a load goes through its metadata.
    @Test
    public void loadSaveDataFirstLaunchThenCheckFirst() throws Exception {
        GoogleSave save = start("").googleSave;
        save.LoadSaveData();
        idle();
        assertTrue(sent().stream().anyMatch(message -> message.startsWith("SetUserData ")));
        // A second load in the same run returns null and answers CheckFirst instead of sending the
        // saved text.
        assertNull(save.LoadSaveData());
        assertTrue(sent().contains("CheckFirst "));
        save.WriteData("two");
        assertTrue(waitFor("SaveDataSsuccess "));
        // Clearing the "data" preferences makes the next load count as a first launch again, so it
        // sends back the text just written.
        activity.getSharedPreferences("data", 0).edit().clear().commit();
        save.LoadSaveData();
        assertTrue(waitFor("SetUserData two"));
    }

    @Test
    public void showSavedGamesUIStartsPickerFor9009() throws Exception {
        start("").googleSave.showSavedGamesUI();
        idle();
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9009, next.requestCode);
        assertEquals("FarmerVsZombies", next.intent.getStringExtra("title"));
    }

    @Test
    public void signInSilentlyLogsResult() throws Exception {
        start("").googleSave.signInSilently();
        assertTrue(logged(GoogleSave.TAG, "Specify Drive Fail,e="));
    }
}
