/*
 * Receives the install referrer client's setup outcome and turns it into one map for Dart. On OK
 * the map holds the referrer string and its two timestamps; on any other outcome its status is
 * unavailable. Both callbacks post to the handler and share the replied flag and result with other
 * paths, so a timeout, a setup result and a disconnect produce one answer. The ReplyOnce posted
 * here also ends the client's connection.
 */
package app.listeners;

import android.os.Handler;
import android.os.RemoteException;
import app.bridge.ReplyOnce;
import app.bridge.UnavailableReplyTask;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * The referrer client's state listener: on OK it answers the referrer details, on any other
 * outcome or a lost connection "unavailable", once, on the handler's thread.
 */
public final class ReferrerTimeoutTask implements InstallReferrerStateListener {
    public final Handler handler;
    public final Ref.BooleanRef replied;
    public final InstallReferrerClient client;
    public final MethodChannel.Result result;
    public final int kind;

    public ReferrerTimeoutTask(Handler handler, Ref.BooleanRef replied, InstallReferrerClient client,
            MethodChannel.Result result, int kind) {
        this.handler = handler;
        this.replied = replied;
        this.client = client;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void onInstallReferrerSetupFinished(int responseCode) {
        // Starts as unavailable, so any response code but OK, or any failure reading the details,
        // leaves this answer.
        Object answer = MapsKt.mapOf(new Pair("status", "unavailable"));
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                ReferrerDetails details = this.client.getInstallReferrer();
                Map<String, Object> found = new HashMap<>();
                found.put("status", "ok");
                found.put("referrer", details.getInstallReferrer());
                // Both timestamps are passed as the details return them, without conversion.
                found.put("clickTimestampSeconds", details.getReferrerClickTimestampSeconds());
                found.put("installBeginTimestampSeconds", details.getInstallBeginTimestampSeconds());
                answer = found;
            } catch (RemoteException | RuntimeException e) {
                // The details could not be read: unavailable.
            }
        }
        // Kind 1 ends the connection whichever answer is sent, even when another path already
        // replied.
        this.handler.post(new ReplyOnce(1, this.replied, this.client, this.result, answer));
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {
        // Posted with the same flag, so a lost connection answers only when nothing else has.
        this.handler.post(new UnavailableReplyTask(1, this.replied, this.result, this.client));
    }
}
