// Stand-in for the Flutter embedding's EventChannel: Dart's "listen" and "cancel" calls reach the stream
// handler; each event goes to Dart as a method-reply envelope (see MethodChannel), the end of the stream as null.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if (call.method.equals("listen")) {
                // A repeat listen cancels nothing, and the sink sends after end or cancel, unlike
                // the real channel.
                handler.onListen(call.arguments, new EventSink() {
                    public void success(Object event) {
                        messenger.send(name, MethodChannel.successEnvelope(event), null);
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, MethodChannel.errorEnvelope(errorCode, errorMessage, errorDetails), null);
                    }

                    public void endOfStream() {
                        messenger.send(name, null, null);
                    }
                });
            } else {
                // Every method but "listen" cancels here, unlike the real channel's "cancel" only.
                handler.onCancel(call.arguments);
            }
            reply.reply(MethodChannel.successEnvelope(null));
        });
    }
}
