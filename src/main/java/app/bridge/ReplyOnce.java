package app.bridge;

import com.android.installreferrer.api.InstallReferrerClient;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Ref;

/** Answers a call at most once; a referrer call also ends the referrer client's connection. */
public final class ReplyOnce {
    private ReplyOnce() {
    }

    public static void reply(Ref.BooleanRef replied, InstallReferrerClient client, MethodChannel.Result result, Object value) {
        try {
            client.endConnection();
        } catch (RuntimeException e) {
            // A client that never connected has nothing to end.
        }
        answer(replied, result, value);
    }

    /** Sends the value unless a reply was already sent. */
    public static void answer(Ref.BooleanRef replied, MethodChannel.Result result, Object value) {
        if (!replied.element) {
            replied.element = true;
            result.success(value);
        }
    }
}
