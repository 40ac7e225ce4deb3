// Part of the Unity stand-in: the start. It starts MainActivity under Robolectric as Unity's player
// would, then plays the game's scripts: it reads calls from standard input, one a line, and invokes
// them by name as Unity's AndroidJavaObject does. It is no test; JUnit only hosts Robolectric here.
//   <target> <method> [args...]  target: a public field of MainActivity, a name made with "new",
//                                 or a class for a static call; the last argument takes the rest
//   new <name> <class>           builds the class with the activity and keeps it under the name
//   push key=value ...           delivers a data message to MyFirebaseMessagingService
//   token <text>                 hands MyFirebaseMessagingService a new token
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReviewManagerFactory.class, instrumentedPackages = "com.google.android.play.core.review")
public class GameScripts {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameScripts.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Map<String, Object> targets = new HashMap<>();
    private MainActivity activity;
    private MyFirebaseMessagingService messaging;

    @Test
    public void play() throws Exception {
        // The system's part: the manifest's provider starts WorkManager and the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.unity3d.player.androidx-startup");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                String answer = call(line);
                settle();
                System.out.println("=> " + answer);
            } catch (Throwable e) {
                System.out.println("!! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
    }

    /** Lets the main looper run, in step with the clock, while other threads answer. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private String call(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("new")) {
            for (Constructor<?> constructor : classFor(words[2]).getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == 1 && types[0].isAssignableFrom(Activity.class)) {
                    targets.put(words[1], constructor.newInstance(activity));
                    return words[1];
                }
            }
            throw new NoSuchMethodException(words[2] + "(Activity)");
        }
        if (words[0].equals("push") || words[0].equals("token")) {
            if (messaging == null) {
                messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            }
            if (words[0].equals("token")) {
                messaging.onNewToken(line.substring(5).trim());
                return "token";
            }
            RemoteMessage.Builder message = new RemoteMessage.Builder("game@fcm.googleapis.com");
            for (String pair : line.substring(4).trim().split("\\s+")) {
                if (pair.contains("=")) {
                    message.addData(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
            messaging.onMessageReceived(message.build());
            return "pushed";
        }
        Object target = targets.get(words[0]);
        if (target == null) {
            try {
                target = MainActivity.class.getField(words[0]).get(activity);
            } catch (NoSuchFieldException e) {
                target = null;
            }
        }
        Class<?> type = target != null ? target.getClass() : classFor(words[0]);
        String rest = words.length > 2 ? words[2] : "";
        for (Method method : type.getMethods()) {
            int count = method.getParameterCount();
            String[] args = count == 0 ? new String[0] : rest.split("\\s+", count);
            if (method.getName().equals(words[1]) && (count == 0 ? rest.isEmpty() : args.length == count)) {
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = convert(args[i], method.getParameterTypes()[i]);
                }
                Object result = method.invoke(target, values);
                return method.getReturnType() == void.class ? "done" : String.valueOf(result);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + words[1] + " taking \"" + rest + "\"");
    }

    private static Class<?> classFor(String name) throws ClassNotFoundException {
        for (String prefix : new String[] {"", "com.unity3d.player.", "com.unity3d.player.Ad.", "com.unity3d.player.sdk."}) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** Turns the text into the parameter's type, as Unity's AndroidJavaObject passes it. */
    private static Object convert(String text, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == String[].class) {
            return text.split(",");
        }
        return text;
    }
}
