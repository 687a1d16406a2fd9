// Stand-in for the Facebook SDK's AppEventsLogger (an ad and measurement service, not rebuilt): it
// queues the events logged; a flush empties the queue and broadcasts APP_EVENTS_FLUSHED with the
// count. No server is here to take them, so the result is NO_CONNECTIVITY.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.FacebookSdk;
import java.util.ArrayList;
import java.util.List;

public final class AppEventsLogger {
    public static final String ACTION_APP_EVENTS_FLUSHED = "com.facebook.sdk.APP_EVENTS_FLUSHED";
    public static final String APP_EVENTS_EXTRA_NUM_EVENTS_FLUSHED = "com.facebook.sdk.APP_EVENTS_NUM_EVENTS_FLUSHED";
    public static final String APP_EVENTS_EXTRA_FLUSH_RESULT = "com.facebook.sdk.APP_EVENTS_FLUSH_RESULT";
    /** The events logged and not yet flushed, shared by every logger as in the SDK. */
    public static final List<String> queue = new ArrayList<>();
    private final Context context;

    private AppEventsLogger(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    /**
     * Only checks initialization and logs no activation event, unlike the SDK's.
     */
    public static void activateApp(Application application, String applicationId) {
        if (!FacebookSdk.isInitialized()) throw new IllegalStateException("The SDK has not been initialized");
    }

    /**
     * Nothing flushes on its own here, unlike the SDK, which flushes on a timer and once many
     * events pile up.
     */
    public void logEvent(String eventName, Bundle parameters) {
        synchronized (queue) {
            queue.add(parameters == null || parameters.isEmpty() ? eventName : eventName + " " + parameters);
        }
    }

    public void flush() {
        int count;
        synchronized (queue) {
            count = queue.size();
            queue.clear();
        }
        Intent intent = new Intent(ACTION_APP_EVENTS_FLUSHED)
            .putExtra(APP_EVENTS_EXTRA_NUM_EVENTS_FLUSHED, count)
            .putExtra(APP_EVENTS_EXTRA_FLUSH_RESULT, FlushResult.NO_CONNECTIVITY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
