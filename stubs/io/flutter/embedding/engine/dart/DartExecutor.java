// Stand-in for the Flutter engine's messenger, which also plays the Dart side: it calls methods on
// native channels, listens on event channels, records what native code sends to Dart, and creates
// registered platform views in the activity.
package io.flutter.embedding.engine.dart;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class DartExecutor implements BinaryMessenger {
    /** One answer to a Dart call; filled when native code replies, which may be later. */
    public static final class Answer {
        public boolean done;
        public Object value;

        @Override
        public String toString() {
            return done ? String.valueOf(value) : "(no reply yet)";
        }
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    /** Each message native code sent to Dart: the channel and the message. */
    public final List<Object[]> received = new ArrayList<>();
    /** Told of each message native code sends to Dart, as it arrives. */
    public BiConsumer<String, Object> onReceive;

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        received.add(new Object[] {channel, message});
        if (onReceive != null) onReceive.accept(channel, message);
        // Dart sets no handler of its own here: a method call is answered as not implemented.
        if (callback != null) callback.reply(null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** The messages native code sent to Dart on one channel. */
    public List<Object> received(String channel) {
        List<Object> messages = new ArrayList<>();
        for (Object[] entry : received) {
            if (entry[0].equals(channel)) messages.add(entry[1]);
        }
        return messages;
    }

    /** Sends a message as Dart would; with no handler on the channel the answer is null. */
    public Answer message(String channel, Object message) {
        Answer answer = new Answer();
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            answer.done = true;
            return answer;
        }
        try {
            // The handler runs at once on the calling thread, whereas Flutter's messenger delivers
            // Dart's messages on the platform thread.
            handler.onMessage(message, reply -> {
                // As in Flutter, a second reply to one message is refused.
                if (answer.done) throw new IllegalStateException("Reply already submitted");
                answer.value = reply;
                answer.done = true;
            });
        } catch (RuntimeException e) {
            // A throw after a reply (a second reply among them) is the handler's fault: it stays.
            if (answer.done) throw e;
            // As Flutter's messenger does, a handler that throws is logged and answered empty.
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
            answer.done = true;
        }
        return answer;
    }

    /** Calls a method on a method channel; the answer holds a MethodChannel.Reply. */
    public Answer call(String channel, String method, Object arguments) {
        return message(channel, new MethodCall(method, arguments));
    }

    /** The success value of a finished call, or the reply itself for an error. */
    public static Object value(Answer answer) {
        MethodChannel.Reply reply = (MethodChannel.Reply) answer.value;
        return reply != null && reply.implemented && reply.errorCode == null ? reply.value : reply;
    }

    public Answer listen(String channel) {
        return call(channel, "listen", null);
    }

    public Answer cancel(String channel) {
        return call(channel, "cancel", null);
    }

    PlatformViewRegistry registry;
    Activity activity;

    public void attach(PlatformViewRegistry registry, Activity activity) {
        this.registry = registry;
        this.activity = activity;
    }

    /** Creates a platform view of a registered type and shows it in the activity's content. */
    public PlatformView createView(String viewType, int viewId, Object args) {
        PlatformViewFactory factory = registry.factories.get(viewType);
        if (factory == null) throw new IllegalArgumentException("No view factory for " + viewType);
        PlatformView view = factory.create(activity, viewId, args);
        views.put(viewId, view);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView(),
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view == null) return;
        ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(view.getView());
        view.dispose();
    }
}
