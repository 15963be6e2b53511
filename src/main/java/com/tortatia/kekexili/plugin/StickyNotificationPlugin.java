/*
 * Holds data taken from a notification and hands it to Flutter when asked over the
 * "samples.flutter.io/notification" channel. A single instance is created lazily through a holder
 * class and is registered under its class name.
 */
package com.tortatia.kekexili.plugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class StickyNotificationPlugin extends ChannelPlugin {

    /**
     * Kept after it is sent, so each later request returns the same data until setStickyData
     * replaces it.
     */
    private Map<String, Object> stickyData;

    public StickyNotificationPlugin(String channelName) {
        super(channelName);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        final String method = methodCall.method;
        // Only "requestStickyNotification" gets a reply, and that reply is null until MainActivity
        // sets stickyData from a notification. Any other method is never answered.
        if ("requestStickyNotification".equals(method)) {
            if(stickyData!=null){
                result.success(stickyData);
            }
            else{
                result.success(null);
            }

        }
    }

    public void setStickyData(Map<String, Object> stickyData) {
        this.stickyData = stickyData;
    }

    public static StickyNotificationPlugin getInstance() {
        return StickyNotificationPlugin.StickyNotificationPluginHolder.instance;
    }

    @Override
    public String getChannelName() {
        return "samples.flutter.io/notification";
    }

    /**
     * The JVM builds the instance only once, when this holder class is first loaded on the first
     * getInstance call.
     */
    private static class StickyNotificationPluginHolder {
        static StickyNotificationPlugin instance =
                new StickyNotificationPlugin(StickyNotificationPlugin.class.getCanonicalName());
    }
}
