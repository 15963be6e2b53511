/*
 * Lets the JVM tests and the Start session talk to the app's FlutterView as Dart would. The
 * constructor installs Dart handlers on the app-to-Dart channels. call sends a MethodCall through
 * sendFromDart and turns whichever Result method the app invokes into a Reply. waitFor drives the
 * Robolectric main looper until a condition holds. received is filled from handler callbacks while
 * tests read it, so it is a synchronized list and code that iterates it must hold its lock.
 */
package com.tortatia.kekexili.start;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Dart side of the app's FlutterView: sends calls on the channels and waits for their
 * replies, and answers the calls that the app makes to Dart. Those are kept in received; they get
 * notImplemented, as from a Dart side with no handler, but for getUserList on
 * kekexili.flutter.io/api_call, which gets {"result": [{"id", "name", "avatar"}...]} for the ids
 * asked, each name being its id.
 */
public class DartSide {
    /**
     * Only these channels get a handler, so a call from the app on any other channel is not
     * recorded. The first entry is the one whose getUserList is answered.
     */
    public static final String[] APP_TO_DART_CHANNELS = {"kekexili.flutter.io/api_call", "samples.flutter.io/notification",
            "chat_kit_plugin", "ca_flutter_webview_plugin"};

    /** One reply of the app, or none. */
    public static class Reply {
        /**
         * A Reply starts as no reply and keeps that kind if the app answers only after call
         * returns. The same object is filled in later, which is how StartSession and the tests see
         * late answers.
         */
        public String kind = "no reply";
        public Object value;
        public String code;
        public String message;
        public Object details;

        @Override
        public String toString() {
            switch (kind) {
                case "success":
                    return "success: " + value;
                case "error":
                    return "error: code=" + code + ", message=" + message + ", details=" + details;
                default:
                    return kind;
            }
        }
    }

    /** A call that the app made to Dart. */
    public static class Call {
        public final String channel;
        public final String method;
        public final Object arguments;

        Call(String channel, MethodCall call) {
            this.channel = channel;
            this.method = call.method;
            this.arguments = call.arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    public final List<Call> received = Collections.synchronizedList(new ArrayList<>());
    private final FlutterView view;

    public DartSide(FlutterView view) {
        this.view = view;
        for (final String channel : APP_TO_DART_CHANNELS) {
            view.setDartHandler(channel, (call, result) -> {
                received.add(new Call(channel, call));
                // The argument must be a map whose userIds is a list. Each id is echoed as both id
                // and name, so ["a"] gives [{id: a, name: a, avatar: ""}].
                if (channel.equals(APP_TO_DART_CHANNELS[0]) && "getUserList".equals(call.method)) {
                    List<Map<String, Object>> users = new ArrayList<>();
                    for (Object id : (List<?>) call.<Map<String, Object>>arguments().get("userIds")) {
                        Map<String, Object> user = new HashMap<>();
                        user.put("id", id);
                        user.put("name", id);
                        user.put("avatar", "");
                        users.add(user);
                    }
                    result.success(Collections.singletonMap("result", users));
                } else {
                    result.notImplemented();
                }
            });
        }
    }

    /** Sends a Dart call and waits, a few seconds at most, for the app's reply. */
    public Reply call(String channel, String method, Object arguments) {
        final Reply reply = new Reply();
        // A one-element array is used because the anonymous Result must set the flag, and a
        // captured local cannot be reassigned.
        final boolean[] replied = {false};
        view.sendFromDart(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.kind = "success";
                reply.value = result;
                replied[0] = true;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.kind = "error";
                reply.code = errorCode;
                reply.message = errorMessage;
                reply.details = errorDetails;
                replied[0] = true;
            }

            @Override
            public void notImplemented() {
                reply.kind = "notImplemented";
                replied[0] = true;
            }
        });
        // The result of waitFor is ignored: after three seconds the Reply is returned still marked
        // no reply, and the Result may fill it in later.
        waitFor(() -> replied[0], 3000);
        return reply;
    }

    /** Runs the main looper, where the app's callbacks land, until the condition holds or time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each pass runs all queued main-looper tasks before testing the condition, so a
            // condition that holds right after idling returns true even when millis is 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Time is checked after the condition, so at least one pass always runs. A condition
            // that is never true makes this a pause of about millis that keeps idling the looper.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if time had run out.
                return false;
            }
        }
    }
}
