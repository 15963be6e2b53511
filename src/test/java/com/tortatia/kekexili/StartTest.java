/*
 * Checks that starting MainActivity registers a platform handler on each of the five plugin
 * channels, and that the chat view channel answers method_init_learncould with success for a
 * client id.
 */
package com.tortatia.kekexili;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startRegistersThePluginsAndAnswersDart() {
        for (String channel : new String[]{"chat_kit_plugin", "simple_permissions", "ca_flutter_webview_plugin",
                "samples.flutter.io/notification", "samples.flutter.io/chat_view"}) {
            assertTrue(channel, activity.getFlutterView().hasPlatformHandler(channel));
        }
        assertEquals("success", chatView("method_init_learncould", Collections.singletonMap("clientId", "alice")).value);
    }
}
