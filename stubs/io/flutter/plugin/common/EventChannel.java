// Stand-in for Flutter's EventChannel: "listen" and "cancel" calls from Dart, events sent back
// over the messenger on the same channel.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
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
            try {
                if (call.method.equals("listen")) {
                    // Unlike Flutter, a second listen does not cancel the first, and old sinks
                    // keep sending.
                    handler.onListen(call.arguments, new EventSink() {
                        public void success(Object event) {
                            messenger.send(name, event, null);
                        }

                        public void error(String code, String text, Object details) {
                            // Flutter sends an error envelope with details; here the error is a
                            // plain string event.
                            messenger.send(name, "error " + code + ": " + text, null);
                        }

                        public void endOfStream() {
                            messenger.send(name, null, null);
                        }
                    });
                } else {
                    handler.onCancel(call.arguments);
                }
            } catch (RuntimeException e) {
                // As in Flutter, a failed listen or cancel is answered with an error.
                reply.reply(new MethodChannel.Reply(null, "error", e.getMessage(), true));
                return;
            }
            reply.reply(null);
        });
    }
}
