// Stand-in for the Flutter embedding's messenger: the platform side of the channels. FlutterView
// implements it and routes each channel's calls to and from the Dart side.
package io.flutter.plugin.common;

/**
 * Flutter's messenger carries encoded bytes; here, MethodCall objects pass directly.
 */
public interface BinaryMessenger {
    /** Sets the platform handler that gets the Dart side's calls on channel (null removes it). */
    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a platform call to the Dart side's handler of channel; callback may be null. */
    void sendToDart(String channel, MethodCall call, MethodChannel.Result callback);
}
