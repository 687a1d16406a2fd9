// Stand-in for the Facebook SDK's AppLinkData (an ad service, not rebuilt): with no ad server here
// the deferred app link lookup finds nothing. Only a test's own call to answerForTests changes that.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import com.facebook.FacebookSdk;

public final class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static AppLinkData found;
    private final Uri targetUri;
    private final String promotionCode;

    private AppLinkData(Uri targetUri, String promotionCode) {
        this.targetUri = targetUri;
        this.promotionCode = promotionCode;
    }

    /** For tests: what the lookup finds. */
    public static void answerForTests(Uri targetUri, String promotionCode) {
        found = new AppLinkData(targetUri, promotionCode);
    }

    public static void fetchDeferredAppLinkData(Context context, String applicationId, CompletionHandler handler) {
        if (applicationId == null) throw new IllegalArgumentException("applicationId cannot be null");
        AppLinkData result = found;
        FacebookSdk.getExecutor().execute(() -> handler.onDeferredAppLinkDataFetched(result));
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public String getPromotionCode() {
        return promotionCode;
    }
}
