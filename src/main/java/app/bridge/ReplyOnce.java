/*
 * Ensures a Flutter result is answered at most once when several paths race, such as a timeout and
 * an SDK callback, by sharing one Ref.BooleanRef among them. Instances are posted to a handler and
 * run on its thread. Kind 0 calls answer; any other kind calls reply, which first ends the install
 * referrer client's connection. The shared flag is checked and set without locking, and every
 * poster shown runs it through the handler.
 */
package app.bridge;

import com.android.installreferrer.api.InstallReferrerClient;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Ref;

/**
 * Answers a call at most once; a referrer call also ends the referrer client's connection. Posted,
 * kind 0 answers the value and kind 1 replies it for the referrer client.
 */
public final class ReplyOnce implements Runnable {
    public final int kind;
    /**
     * Shared with every other path answering the same call; true once any of them has replied.
     */
    public final Ref.BooleanRef replied;
    /**
     * Read only on the reply path; kind 0 instances are built with null here.
     */
    public final InstallReferrerClient client;
    public final MethodChannel.Result result;
    public final Object value;

    public ReplyOnce(int kind, Ref.BooleanRef replied, InstallReferrerClient client, MethodChannel.Result result, Object value) {
        this.kind = kind;
        this.replied = replied;
        this.client = client;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            answer(this.replied, this.result, this.value);
        } else {
            reply(this.replied, this.client, this.result, this.value);
        }
    }

    public static void reply(Ref.BooleanRef replied, InstallReferrerClient client, MethodChannel.Result result, Object value) {
        try {
            // Ended even when a reply was already sent, so a late path still releases the
            // connection.
            client.endConnection();
        } catch (RuntimeException e) {
            // A client that never connected has nothing to end.
        }
        answer(replied, result, value);
    }

    /** Sends the value unless a reply was already sent. */
    public static void answer(Ref.BooleanRef replied, MethodChannel.Result result, Object value) {
        if (!replied.element) {
            // Set before sending, so every later call with the same flag does nothing.
            replied.element = true;
            result.success(value);
        }
    }
}
