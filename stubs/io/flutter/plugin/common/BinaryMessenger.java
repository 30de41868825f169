// Stand-in for the Flutter embedding's BinaryMessenger (the engine is not rebuilt): no codecs,
// calls travel as MethodCall objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    // A call from the Dart side; a channel without a handler answers notImplemented.
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
