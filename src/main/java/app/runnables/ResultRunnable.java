/*
 * One Runnable type for two delayed timeouts, chosen by kind. For kind 9, owner is the shared
 * replied flag and target the pending result. For any other kind, owner is a VoiceSearchPlugin and
 * target the request id it was scheduled for.
 */
package app.runnables;

import app.bridge.ReplyOnce;
import app.bridge.VoiceSearchPlugin;
import io.flutter.plugin.common.MethodChannel;
import java.util.Objects;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * Kind 9 is the deferred promo's 4-second timeout: it answers "unavailable" unless a reply was
 * already sent. Kind 10 is voice search's 45-second timeout: it closes the recognizer and answers
 * the pending call with null when that call still waits on this request.
 */
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object target;

    public ResultRunnable(int kind, Object owner, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void run() {
        if (this.kind == 9) {
            // answer does nothing once the flag is set, so a promo reply that arrived first wins
            // over this timeout.
            ReplyOnce.answer((Ref.BooleanRef) this.owner, (MethodChannel.Result) this.target,
                MapsKt.mapOf(new Pair("status", "unavailable")));
            return;
        }
        VoiceSearchPlugin plugin = (VoiceSearchPlugin) this.owner;
        // If the plugin's pending id has changed since this timeout was scheduled, a late-firing
        // timeout leaves the newer request alone.
        if (Objects.equals(plugin.pendingRequestId, this.target)) {
            plugin.cancelRecognition();
            MethodChannel.Result pending = plugin.takePendingResult();
            // Only a result still held is answered, and with null.
            if (pending != null) pending.success(null);
        }
    }
}
