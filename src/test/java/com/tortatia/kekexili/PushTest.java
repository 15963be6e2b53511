/*
 * Checks the push path. At start the app saves a LeanCloud installation and routes pushes to
 * MainActivity. The userId on that installation follows the user bound over two channels, and an
 * empty id clears it. A broadcast push becomes notification 1: tapping it reaches Dart, and Dart
 * can fetch the same data again. The broadcasts and the pending intent are handled on the main
 * looper, so the tests run it through DartSide.waitFor.
 */
package com.tortatia.kekexili;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.tortatia.kekexili.start.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /**
     * Robolectric's record of the notifications the app has posted.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void startSavesTheInstallationAndTakesPushesAndSurvivesPauseAndResume() {
        assertNotNull(AVInstallation.getCurrentInstallation().getObjectId());
        assertEquals(MainActivity.class, PushService.getDefaultPushCallback());
        // Passes as long as pausing and resuming raise nothing.
        controller.pause().resume();
    }

    @Test
    public void linkLearnCouldAndBindClientBindTheUser() {
        assertEquals("success", dart.call("samples.flutter.io/chat_view", "linkLearnCould", Collections.singletonMap("userId", "p1")).value);
        assertEquals("p1", AVInstallation.getCurrentInstallation().get("userId"));
        // An empty userId removes the field rather than storing an empty string, so get returns
        // null.
        assertEquals("success", dart.call("chat_kit_plugin", "bind_client", Collections.singletonMap("userId", "")).value);
        assertNull(AVInstallation.getCurrentInstallation().get("userId"));
        assertEquals("success", dart.call("chat_kit_plugin", "bind_client", Collections.singletonMap("userId", "p2")).value);
        assertEquals("p2", AVInstallation.getCurrentInstallation().get("userId"));
        assertEquals("success", dart.call("samples.flutter.io/chat_view", "linkLearnCould", Collections.singletonMap("userId", "")).value);
        assertNull(AVInstallation.getCurrentInstallation().get("userId"));
    }

    @Test
    public void aPushShowsANotificationWhoseClickReachesDart() throws Exception {
        // The push is the app's own UPDATE_STATUS broadcast, with its JSON payload under
        // LeanCloud's data extra.
        Intent push = new Intent("com.tortatia.UPDATE_STATUS").putExtra("com.avos.avoscloud.Data", "{\"title\": \"Offer\", \"alert\": \"You got it\", \"job\": \"7\"}");
        // A first push with no title or alert goes ahead of the full one. Whatever it does,
        // notification 1 must end up showing the second push.
        activity.sendBroadcast(new Intent(push).putExtra("com.avos.avoscloud.Data", "{\"job\": \"6\"}"));
        activity.sendBroadcast(push);
        // The condition never holds, so this just runs the main looper for about 50 ms to deliver
        // the broadcasts.
        DartSide.waitFor(() -> false, 50);
        Notification notification = notifications().getNotification(1);
        assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You got it", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.lcim_group_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());

        // Firing the content intent acts as the user's tap on the notification.
        notification.contentIntent.send();
        assertTrue(DartSide.waitFor(() -> !dart.received.isEmpty(), 2000));
        // The tap also removes notification 1.
        assertNull(notifications().getNotification(1));
        assertEquals("leanCloudNotification", dart.received.get(0).method);
        Map<String, Object> parameters = (Map<String, Object>) dart.received.get(0).arguments;
        assertEquals("7", parameters.get("job"));
        // requestStickyNotification hands Dart the same payload it received with the tap.
        assertEquals(parameters, dart.call("samples.flutter.io/notification", "requestStickyNotification", null).value);

        activity.sendBroadcast(push);
        DartSide.waitFor(() -> false, 50);
        assertNotNull(notifications().getNotification(1));
        // A notification_cancelled broadcast with the id under MyCustomReceiver removes that
        // notification.
        activity.sendBroadcast(new Intent("notification_cancelled").putExtra("MyCustomReceiver", 1));
        DartSide.waitFor(() -> false, 50);
        assertNull(notifications().getNotification(1));
    }
}
