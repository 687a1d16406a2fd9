// Stand-in for Flutter's MethodChannel over the object messenger. A reply is a MethodChannel.Reply
// envelope: a success value, an error, or not implemented.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** What travels back over the messenger for one call. */
    public static final class Reply {
        public final Object value;
        public final String errorCode;
        public final String errorMessage;
        public final boolean implemented;

        public Reply(Object value, String errorCode, String errorMessage, boolean implemented) {
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.implemented = implemented;
        }

        @Override
        public String toString() {
            if (!implemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(value);
        }
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
            Reply envelope = (Reply) reply;
            // Flutter hands error details to the callback; this stub always passes null.
            if (envelope == null || !envelope.implemented) callback.notImplemented();
            else if (envelope.errorCode != null) callback.error(envelope.errorCode, envelope.errorMessage, null);
            else callback.success(envelope.value);
        });
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = new Result() {
                public void success(Object value) {
                    reply.reply(new Reply(value, null, null, true));
                }

                // The details argument is dropped here, while Flutter sends it back to the caller.
                public void error(String code, String message, Object details) {
                    reply.reply(new Reply(null, code, message, true));
                }

                public void notImplemented() {
                    reply.reply(new Reply(null, null, null, false));
                }
            };
            try {
                // Flutter's error reply for a thrown exception also carries the stack trace; this
                // one does not.
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // As in Flutter, a handler that throws is answered with an error.
                result.error("error", e.getMessage(), null);
            }
        });
    }
}
