/*
 * Replays a file of Dart calls against a freshly set up MainActivity and prints a log of the
 * session. Each call is logged with its reply, then the calls the app made to Dart, the screens it
 * started, and any earlier replies that have since arrived. After each call the session idles the
 * looper briefly and advances the clock one second. It then drains DartSide.received under its
 * lock, grants any permission prompt, and reports the waiting replies that have been filled in.
 */
package com.tortatia.kekexili.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.tortatia.kekexili.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The session that Start runs: each call of the file in turn, and what the app does. Permission
 * prompts are allowed, every clip lasts one second, and the app's clock moves on one second a call.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {

    @Test
    public void play() throws Exception {
        // Every data source is given a one-second length, so a clip started by one call has ended
        // by the next.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity.getFlutterView());
        ShadowActivity screens = shadowOf(activity);
        // LONG_OR_DOUBLE keeps whole JSON numbers as Long, so 3 in the file reaches the app as
        // Long 3 rather than Gson's default Double 3.0.
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        System.out.println("started " + activity.getClass().getName());
        // Keyed by the Reply object itself, whose equality is identity. Insertion order keeps late
        // replies printing in call order. The value is the method name, used in the log.
        Map<DartSide.Reply, Object> waiting = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("kekexili.calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Map<?, ?> call = gson.fromJson(line, Map.class);
            System.out.println("> " + call.get("channel") + " " + call.get("method") + " " + call.get("arguments"));
            DartSide.Reply reply = dart.call((String) call.get("channel"), (String) call.get("method"), call.get("arguments"));
            System.out.println("< " + reply);
            // A call left unanswered is remembered, since its Reply is completed in place when the
            // app answers.
            if (reply.kind.equals("no reply")) {
                waiting.put(reply, call.get("method"));
            }
            // First about 200 ms of real time with the looper idled, for work on other threads,
            // then one second of looper time so that timed tasks such as clip ends fire.
            DartSide.waitFor(() -> false, 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The handlers add to received from callbacks, so the list is locked while it is
            // printed and cleared to avoid concurrent modification.
            synchronized (dart.received) {
                for (DartSide.Call toDart : dart.received) {
                    System.out.println("  app -> dart: " + toDart);
                }
                dart.received.clear();
            }
            // getNextStartedActivity consumes each intent, so every screen is reported once.
            for (Intent started = screens.getNextStartedActivity(); started != null; started = screens.getNextStartedActivity()) {
                Bundle extras = started.getExtras();
                // An intent without a component, such as the permission prompt, is named by its
                // action.
                System.out.println("  screen: " + (started.getComponent() == null ? started.getAction() : started.getComponent().getClassName())
                        + " " + (extras == null ? "{}" : extras));
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    System.out.println("  allowed: " + String.join(", ", answerPermission(activity, started, true)));
                }
            }
            for (Iterator<Map.Entry<DartSide.Reply, Object>> late = waiting.entrySet().iterator(); late.hasNext(); ) {
                Map.Entry<DartSide.Reply, Object> entry = late.next();
                if (!entry.getKey().kind.equals("no reply")) {
                    System.out.println("< " + entry.getValue() + " " + entry.getKey());
                    late.remove();
                }
            }
        }
    }

    /**
     * Answers a permission prompt that the activity started, as Android does: its permissions are
     * granted or not, and the result goes back to the activity. Returns the prompt's permissions.
     */
    public static String[] answerPermission(Activity activity, Intent prompt, boolean granted) {
        // The prompt must carry the permission names extra; the array's length sizes the results
        // below.
        String[] permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) {
            // Only a grant changes the application's permissions. A denial leaves them as they
            // were and only reports them as denied.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The activity receives this result as the answer to the request that started the prompt
        // intent.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return permissions;
    }
}
