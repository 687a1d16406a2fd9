/*
 * Writes one info log line per app-events flush broadcast, with the flush result and event count
 * taken from the intent.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * Logs the result of each app-events flush that the SDK broadcasts.
 */
public final class FlushReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A broadcast without the count extra reports 0 events, and a missing result prints as
        // null.
        int flushed = intent.getIntExtra("com.facebook.sdk.APP_EVENTS_NUM_EVENTS_FLUSHED", 0);
        Log.i("ZennotoMeasurement", "SDK flush completed: result=" + intent.getSerializableExtra("com.facebook.sdk.APP_EVENTS_FLUSH_RESULT") + " events=" + flushed);
    }
}
