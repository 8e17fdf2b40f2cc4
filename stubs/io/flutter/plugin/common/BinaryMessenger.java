// Stand-in for the Flutter engine's BinaryMessenger (no registry serves the engine). Method calls
// pass as objects between native code and the Dart side; there is no codec.
package io.flutter.plugin.common;

/**
 * Flutter's BinaryMessenger exposes send and setMessageHandler over ByteBuffer, not these methods.
 */
public interface BinaryMessenger {
    /** Native code answers the Dart side's calls on channel with handler, or stops with null. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native code calls the Dart side. */
    void invokeMethod(String channel, MethodCall call);
}
