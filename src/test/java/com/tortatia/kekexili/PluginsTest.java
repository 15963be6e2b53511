/*
 * Checks two plugin channels of the app through the inherited dart helper. The webview plugin's
 * launch starts WebviewActivity and holds its reply until that activity is destroyed. The
 * simple_permissions plugin answers a request at once when the permission is already held, and
 * otherwise only once the prompt is answered. Each test sends Dart calls, inspects what the
 * Robolectric shadows record, and checks that methods the plugin does not handle get
 * notImplemented.
 */
package com.tortatia.kekexili;

import android.Manifest;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.tortatia.kekexili.start.DartSide;
import com.tortatia.kekexili.webview.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest extends AppTest {

    /**
     * Sends one simple_permissions call whose only argument is a map holding the permission name.
     */
    private DartSide.Reply permissions(String method, String permission) {
        return dart.call("simple_permissions", method, Collections.singletonMap("permission", permission));
    }

    @Test
    public void webviewLaunchesLoadsAndTellsDartWhenItEnds() {
        // A cookie is set first so the clearCookies option can be seen to remove it.
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "session=1");
        Map<String, Object> launch = new HashMap<>();
        launch.put("url", "http://127.0.0.1/page");
        launch.put("withJavascript", true);
        launch.put("clearCache", true);
        launch.put("clearCookies", true);
        DartSide.Reply reply = dart.call("ca_flutter_webview_plugin", "launch", launch);
        // launch gives no answer at once; its reply stays open until the webview ends.
        assertEquals("no reply", reply.kind);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebviewActivity.class.getName(), started.intent.getComponent().getClassName());
        // The started intent is fed to a real WebviewActivity so that the launch options it
        // carries can be checked on its WebView, found as the first child of the content frame.
        ActivityController<WebviewActivity> webview = Robolectric.buildActivity(WebviewActivity.class, started.intent).setup();
        WebView view = (WebView) ((android.view.ViewGroup) webview.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/page", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));

        // Tearing the activity down sends onDestroy to Dart and completes the held launch reply
        // with a null success.
        webview.pause().stop().destroy();
        assertEquals("onDestroy", dart.received.get(0).method);
        assertEquals("success", reply.kind);
        assertNull(reply.value);

        DartSide.Reply close = dart.call("ca_flutter_webview_plugin", "close", null);
        assertEquals("success", close.kind);
        assertNull(close.value);
        // reload is not handled by the plugin, so it falls through to notImplemented.
        assertEquals("notImplemented", dart.call("ca_flutter_webview_plugin", "reload", null).kind);
    }

    @Test
    public void simplePermissionsChecksAndRequests() {
        grant(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, permissions("checkPermission", Manifest.permission.RECORD_AUDIO).value);
        assertEquals(false, permissions("checkPermission", Manifest.permission.CAMERA).value);
        assertEquals(true, permissions("requestPermission", Manifest.permission.RECORD_AUDIO).value);

        // CAMERA is not granted yet, so this reply waits for answerPermission. RECORD_AUDIO above
        // was already granted and was answered true without a prompt.
        DartSide.Reply granted = permissions("requestPermission", Manifest.permission.CAMERA);
        answerPermission(true);
        assertEquals(true, granted.value);
        DartSide.Reply denied = permissions("requestPermission", Manifest.permission.READ_CONTACTS);
        answerPermission(false);
        assertEquals(false, denied.value);
        assertEquals("notImplemented", dart.call("simple_permissions", "openSettings", null).kind);
    }
}
