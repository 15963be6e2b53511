package com.tortatia.kekexili;

import com.tortatia.kekexili.start.DartSide;

import org.junit.Before;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity, as the launcher does, with DartSide playing the Dart UI. */
public abstract class AppTest {
    protected MainActivity activity;
    protected DartSide dart;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity.getFlutterView());
    }

    protected DartSide.Reply chatView(String method, Object arguments) {
        return dart.call("samples.flutter.io/chat_view", method, arguments);
    }

    protected void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }
}
