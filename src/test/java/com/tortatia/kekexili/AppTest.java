/*
 * Base for Robolectric app tests: each test gets a freshly created and resumed MainActivity and a
 * DartSide bound to its Flutter view. The activity is paused, stopped and destroyed after the
 * test, so its screens end with it.
 */
package com.tortatia.kekexili;

import com.tortatia.kekexili.start.DartSide;
import com.tortatia.kekexili.start.StartSession;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity, as the launcher does, with DartSide playing the Dart UI. */
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected DartSide dart;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new DartSide(activity.getFlutterView());
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    protected DartSide.Reply chatView(String method, Object arguments) {
        return dart.call("samples.flutter.io/chat_view", method, arguments);
    }

    /**
     * Grants the permissions through the shadow application, so later permission checks in the app
     * see them as held.
     */
    protected void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers the activity's last permission prompt as Android does, granting it or not. */
    protected void answerPermission(boolean granted) {
        // Reads the prompt from the activity's next started-for-result intent, so call this only
        // after the code under test has asked.
        StartSession.answerPermission(activity, shadowOf(activity).getNextStartedActivityForResult().intent, granted);
    }
}
