// Stand-in for the Flutter engine's DartExecutor (no registry serves the engine). It is the
// engine's messenger, and lets a caller play the Dart side: send a method call on a channel and
// get its reply, and see the calls that native code sent.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> received = new HashMap<>();

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void invokeMethod(String channel, MethodCall call) {
        received.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** The Dart side calls method on channel; a channel without a handler answers notImplemented. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** The calls native code has sent to the Dart side on channel, oldest first. */
    public synchronized List<MethodCall> received(String channel) {
        return new ArrayList<>(received.getOrDefault(channel, new ArrayList<>()));
    }
}
