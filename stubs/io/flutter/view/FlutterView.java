// Stand-in for the Flutter embedding's FlutterView (the Dart UI and engine are not here). It
// routes method-channel calls both ways: the platform handlers set through MethodChannel get the
// calls that the Dart side sends with sendFromDart, and the platform's invokeMethod reaches the
// handler that the Dart side set with setDartHandler (notImplemented where it has none).
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterView extends View implements BinaryMessenger {
    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        public void success(Object result) {
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        public void notImplemented() {
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    @Override
    public void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    @Override
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result callback) {
        deliver(dartHandlers.get(channel), call, callback);
    }

    /** The Dart side: sets its handler for the platform's calls on channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** The Dart side: sends a call on channel; the platform's reply comes to callback. */
    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result callback) {
        deliver(platformHandlers.get(channel), call, callback);
    }

    public boolean hasPlatformHandler(String channel) {
        return platformHandlers.containsKey(channel);
    }

    /**
     * This runs the handler at once on the caller's thread, so a reply can come before the sending
     * call returns, whereas Flutter passes messages through its engine asynchronously and replies
     * arrive later on the platform thread.
     */
    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.Result reply = callback != null ? callback : NO_REPLY;
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
