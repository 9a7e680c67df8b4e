// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is not served by any registry we
// reach). Messages pass in-process as objects, with no byte codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Native code sends a message to Dart's side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
