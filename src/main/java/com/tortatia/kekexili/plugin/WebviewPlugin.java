/*
 * Lets Flutter open and close a WebviewActivity over the "ca_flutter_webview_plugin" channel.
 * "launch" starts the activity for a result and holds the call's reply, and "close" finishes the
 * activity. notifyDestroy tells Flutter through "onDestroy" and then answers the held reply. One
 * instance exists, made by a holder class on first use.
 */
package com.tortatia.kekexili.plugin;

import android.content.Intent;

import com.tortatia.kekexili.webview.WebviewActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class WebviewPlugin extends ChannelPlugin {

    /**
     * Using the same code lets finishActivity in closeWebview close the activity that
     * launchWebview started.
     */
    private final int requestCode = 1;

    private MethodChannel.Result pendingResult;

    private WebviewPlugin(String channelName){
        super(channelName);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "launch":
                launchWebview(call, result);
                break;
            case "close":
                closeWebview(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    private void launchWebview(MethodCall call, MethodChannel.Result result) {
        Intent intent = new Intent(activity, WebviewActivity.class);

        intent.putExtra("URL", (String) call.argument("url"));
        // The three flags must be present in the call, since each cast unboxes the argument into a
        // boolean.
        intent.putExtra("WITH_JAVASCRIPT", (boolean) call.argument("withJavascript"));
        intent.putExtra("CLEAR_CACHE", (boolean) call.argument("clearCache"));
        intent.putExtra("CLEAR_COOKIES", (boolean) call.argument("clearCookies"));
        activity.startActivityForResult(intent, requestCode);
        // Only one launch reply is held. A new launch answers the one it replaces; the held one is
        // answered in notifyDestroy.
        if (pendingResult != null) {
            pendingResult.success(null);
        }
        pendingResult=result;
    }

    private void closeWebview(MethodCall call, MethodChannel.Result result) {
        activity.finishActivity(requestCode);
        // Answered at once, without waiting for the activity to be gone.
        result.success(null);
    }

    public void notifyDestroy() {
        WebviewPlugin.getInstance().getChannel().invokeMethod("onDestroy", null);
        if (pendingResult != null) {
            pendingResult.success(null);
            pendingResult = null;
        }
    }

    public static WebviewPlugin getInstance() {
        return WebviewPlugin.WebviewPluginHolder.instance;
    }

    @Override
    public String getChannelName() {
        return "ca_flutter_webview_plugin";
    }

    private static class WebviewPluginHolder {
        public static WebviewPlugin instance = new WebviewPlugin(WebviewPlugin.class.getCanonicalName());
    }
}
