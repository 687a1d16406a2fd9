/*
 * Turns the deferred app link result into a map for Dart. It hands that map to ReplyOnce on the
 * handler's thread, sharing the replied flag with any other path that answers the same call. When
 * the link is found, the status is "ok" with the target URI string and promotion code.
 */
package app.callbacks;

import android.net.Uri;
import android.os.Handler;
import app.bridge.ReplyOnce;
import com.facebook.applinks.AppLinkData;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import kotlin.jvm.internal.Ref;

/**
 * The deferred app link callback: answers what the SDK found ("none" when it found nothing), once,
 * on the handler's thread.
 */
public final class ReferrerCallback implements AppLinkData.CompletionHandler {
    public final Handler handler;
    public final Ref.BooleanRef replied;
    public final MethodChannel.Result result;
    public final int kind;

    public ReferrerCallback(Handler handler, Ref.BooleanRef replied, MethodChannel.Result result, int kind) {
        this.handler = handler;
        this.replied = replied;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
        Map<String, Object> answer = new HashMap<>();
        if (appLinkData == null) {
            answer.put("status", "none");
        } else {
            Uri targetUri = appLinkData.getTargetUri();
            answer.put("status", "ok");
            // A link without a target URI still reports ok, with targetUri null.
            answer.put("targetUri", targetUri == null ? null : targetUri.toString());
            // The promotion code is passed as returned, null included.
            answer.put("promotionCode", appLinkData.getPromotionCode());
        }
        // Posting moves the reply onto the handler's thread, where the shared flag is checked. If
        // another path already answered, this map is dropped.
        this.handler.post(new ReplyOnce(0, this.replied, null, this.result, answer));
    }
}
