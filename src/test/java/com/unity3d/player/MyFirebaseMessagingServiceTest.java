/*
 * Runs the messaging service in Robolectric with a freshly started WorkManager. It feeds the
 * service a notification message, a data message and a new token. It then polls until the worker
 * tagged with MyWorker's class name has succeeded, and checks the service's log lines.
 */
package com.unity3d.player;

import static org.junit.Assert.*;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MyFirebaseMessagingServiceTest extends GameStart {
    /**
     * Sets each named static field to null by reflection. getDeclaredField looks only at the given
     * class, so each name must be declared there and not in a superclass.
     */
    static void reset(Class<?> type, String... fieldNames) throws Exception {
        for (String fieldName : fieldNames) {
            java.lang.reflect.Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    // A data message runs MyWorker to success; a notification only logs its body; a new token is logged.
    @Test
    public void dataMessageRunsWorker() throws Exception {
        // Both static WorkManager instances and the AppInitializer singleton are cleared, so this
        // test's application initializes them anew instead of reusing an earlier test's.
        reset(WorkManagerImpl.class, "sDelegatedInstance", "sDefaultInstance");
        reset(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.unity3d.player.androidx-startup");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.body", "hi").build());
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("k", "v").build());
        service.onNewToken("tok");
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> works = null;
        // Polls for up to 100 rounds of idle() plus a 50 ms sleep, about five seconds in all. The
        // assertions below then check the last state seen.
        for (int i = 0; i < 100; i++) {
            works = workManager.getWorkInfosByTag(MyFirebaseMessagingService.MyWorker.class.getName()).get();
            if (works.size() > 0 && works.get(0).getState() == WorkInfo.State.SUCCEEDED) {
                break;
            }
            idle();
            Thread.sleep(50);
        }
        // There must be exactly one work item, so the notification message must not have enqueued
        // work as well.
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
        String log = ShadowLog.getLogsForTag("MyFirebaseMsgService").toString();
        assertTrue(log.contains("Message Notification Body: hi"));
        assertTrue(log.contains("Refreshed token: tok"));
    }
}
