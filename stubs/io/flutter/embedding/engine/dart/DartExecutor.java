// Stand-in for the Flutter embedding's DartExecutor: the engine's one in-process messenger. It keeps each
// channel's native handler, and plays Dart's part: sendFromDart delivers a message to the native handler, and
// what native code sends goes to the Dart handler set with setDartHandler (a call that waits for a result
// gets null when there is none).
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartExecutor implements BinaryMessenger {
    public interface DartHandler {
        void onMessage(String channel, Object message, BinaryReply reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartHandler dartHandler;

    /**
     * Replies come synchronously with plain objects; the embedding's DartExecutor carries
     * ByteBuffers and replies asynchronously.
     */
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : r -> { };
        if (dartHandler != null) {
            dartHandler.onMessage(channel, message, reply);
        } else {
            reply.reply(null);
        }
    }

    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    /** Dart sends a message; a channel with no native handler replies null. */
    public void sendFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    /** Dart invokes a method on a MethodChannel (or "listen" on an EventChannel). */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        sendFromDart(channel, new MethodCall(method, arguments), envelope -> MethodChannel.decode(envelope, result));
    }
}
