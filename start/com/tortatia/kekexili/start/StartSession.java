package com.tortatia.kekexili.start;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.tortatia.kekexili.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The session that Start runs: each call of the file in turn, and what the app does. */
@RunWith(RobolectricTestRunner.class)
public class StartSession {

    @Test
    public void play() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity.getFlutterView());
        ShadowActivity screens = shadowOf(activity);
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        System.out.println("started " + activity.getClass().getName());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("kekexili.calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Map<?, ?> call = gson.fromJson(line, Map.class);
            System.out.println("> " + call.get("channel") + " " + call.get("method") + " " + call.get("arguments"));
            DartSide.Reply reply = dart.call((String) call.get("channel"), (String) call.get("method"), call.get("arguments"));
            System.out.println("< " + reply);
            DartSide.waitFor(() -> false, 200);
            synchronized (dart.received) {
                for (DartSide.Call toDart : dart.received) {
                    System.out.println("  app -> dart: " + toDart);
                }
                dart.received.clear();
            }
            for (Intent started = screens.getNextStartedActivity(); started != null; started = screens.getNextStartedActivity()) {
                Bundle extras = started.getExtras();
                System.out.println("  screen: " + started.getComponent().getClassName() + " " + (extras == null ? "{}" : extras));
            }
        }
    }
}
