/*
 * When run, answers a pending install-referrer request with the map {status: unavailable}, passing
 * the shared done flag, the client and the result to ReplyOnce.reply.
 */
package app.bridge;

import com.android.installreferrer.api.InstallReferrerClient;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

public final class UnavailableReplyTask implements Runnable {
    public final int kind;
    public final Ref.BooleanRef doneFlag;
    public final InstallReferrerClient client;
    public final MethodChannel.Result result;

    public UnavailableReplyTask(int i, Ref.BooleanRef doneFlag, MethodChannel.Result result, InstallReferrerClient client) {
        this.kind = i;
        this.doneFlag = doneFlag;
        this.client = client;
        this.result = result;
    }

    @Override
    public final void run() {
        // Every kind value leads to the same reply, so callers may pass any kind.
        switch (this.kind) {
            case 0:
                ReplyOnce.reply(this.doneFlag, this.client, this.result, MapsKt.mapOf(new Pair("status", "unavailable")));
                break;
            default:
                ReplyOnce.reply(this.doneFlag, this.client, this.result, MapsKt.mapOf(new Pair("status", "unavailable")));
                break;
        }
    }
}
