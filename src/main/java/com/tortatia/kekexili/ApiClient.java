/*
 * Sends calls from native code to Dart on the api_call channel through a single shared instance
 * and channel. init must run before any call: until then getInstance returns null and every call
 * is answered with an error. getUserList is one such call; it wraps its argument in a map.
 */
package com.tortatia.kekexili;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiClient {

    private static ApiClient instance;
    private static MethodChannel channel;

    private ApiClient() {

    }

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Each call replaces the static channel with one bound to the given provider's view, while an
     * existing instance is kept.
     */
    public static void init(FlutterViewProvider flutterView) {
        if (instance == null) {
            instance = new ApiClient();
        }
        channel = new MethodChannel(flutterView.provideFlutterView(), "kekexili.flutter.io/api_call");
    }

    /**
     * Until init has run, the callback gets error code "500" and nothing is sent to Dart.
     */
    private static void invokeApi(final String methodName, Map data, MethodChannel.Result callback) {
        if (getInstance() == null) {
            callback.error("500", "Api not initialized", null);
            return;
        }
        channel.invokeMethod(methodName, data, callback);
    }

    public static void getUserList(List<String> userIds, MethodChannel.Result callback) {
        Map data = new HashMap();
        data.put("userIds", userIds);
        invokeApi("getUserList", data, callback);
    }
}
