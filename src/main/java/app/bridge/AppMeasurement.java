/*
 * Sets up install and app-session event logging through the Facebook SDK at most once per process.
 * It runs only on a non-debuggable build whose first string resource is not "0" and whose second
 * is not blank. The synchronized initialize turns off auto-init, automatic event logging and
 * advertiser ID collection before the SDK starts, disables a fixed set of SDK features, then turns
 * automatic event logging back on. It then activates app-event tracking, keeps a logger in
 * sessionTracker and registers the shared FlushReceiver. Any exception is logged and leaves
 * initialized false, so a later call runs the whole sequence again.
 */
package app.bridge;

import android.app.Application;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FeatureManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import kotlin.jvm.internal.Intrinsics;

/**
 * Initializes the SDK's install and app-session measurement once, for non-debuggable builds only.
 */
public final class AppMeasurement {
    /**
     * Written only at the end of a successful run, inside the synchronized initialize, so
     * concurrent callers cannot both pass the guard.
     */
    public static boolean initialized;
    public static AppEventsLogger sessionTracker;
    public static final AppMeasurement INSTANCE = new AppMeasurement();
    public static final FlushReceiver flushReceiver = new FlushReceiver();

    public final synchronized void initialize(Application application) {
        // Debuggable builds are never measured.
        if (!initialized && (application.getApplicationInfo().flags & 2) == 0) {
            // Exactly "0" in this resource switches measurement off; any other value lets setup go
            // on.
            if (!Intrinsics.areEqual(application.getString(2131886286), "0")) {
                String string = application.getString(2131886287);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");

                // A blank value, whitespace included, skips setup without marking it done, so
                // nothing is registered.
                if (!kotlin.text.StringsKt.isBlank(string)) {
                    try {
                        FacebookSdk.setAutoInitEnabled(false);
                        FacebookSdk.setAutoLogAppEventsEnabled(false);
                        FacebookSdk.setAdvertiserIDCollectionEnabled(false);
                        // Locks on the SDK class while it starts, so this start-up cannot
                        // interleave with other code that synchronizes on that class.
                        synchronized (FacebookSdk.class) {
                            FacebookSdk.sdkInitialize(application);
                        }
                        for (FeatureManager.Feature feature : new FeatureManager.Feature[] {FeatureManager.Feature.CodelessEvents, FeatureManager.Feature.AAM, FeatureManager.Feature.SuggestedEvents, FeatureManager.Feature.IapLogging, FeatureManager.Feature.GPSARATriggers, FeatureManager.Feature.GPSPACAProcessing, FeatureManager.Feature.GPSTopicsObservation}) {
                            FeatureManager.disableFeature(feature);
                        }
                        FacebookSdk.setCodelessDebugLogEnabled(false);
                        FacebookSdk.setAutoLogAppEventsEnabled(true);
                        // Read only so the class is loaded before activation.
                        String str = AppEventsLogger.ACTION_APP_EVENTS_FLUSHED;
                        AppEventsLogger.activateApp(application, null);
                        sessionTracker = AppEventsLogger.newLogger(application);
                        // The one shared receiver is registered only after every step above succeeds,
                        // and the initialized guard limits that to one run.
                        LocalBroadcastManager.getInstance(application).registerReceiver(flushReceiver, new IntentFilter("com.facebook.sdk.APP_EVENTS_FLUSHED"));
                        initialized = true;
                        Log.i("ZennotoMeasurement", "Install and app-session measurement initialized (lifecycle enabled)");
                    } catch (Exception e) {
                        Log.w("ZennotoMeasurement", "App measurement could not initialize", e);
                    }
                }
            }
        }
    }
}
