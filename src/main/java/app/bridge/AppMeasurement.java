package app.bridge;

import android.app.Application;
import android.content.IntentFilter;
import android.util.Log;

import v4.MeasurementClient;

/**
 * Initializes the SDK's install and app-session measurement once, for non-debuggable builds only.
 */
public final class AppMeasurement {
    public static boolean initialized;
    public static MeasurementClient sessionTracker;
    public static final AppMeasurement INSTANCE = new AppMeasurement();
    public static final FlushReceiver flushReceiver = new FlushReceiver();

    /**
     * Synchronized with the initialized flag, so concurrent or repeated calls run the setup at
     * most once.
     */
    public final synchronized void initialize(Application application) {
        // Debuggable builds are never measured.
        if (!initialized && (application.getApplicationInfo().flags & 2) == 0) {
            // A resource value of exactly "0" turns measurement off before any SDK call is made.
            if (!E5.i_2.a(application.getString(2131886286), "0")) {
                String string = application.getString(2131886287);
                E5.i_2.e(string, "getString(...)");

                if (!M5.m_2.d0(string)) {
                    try {
                        Y1.p_2.i();
                        Y1.p_2.k(false);
                        Y1.p_2.j();
                        synchronized (Y1.p_2.class) {
                            Y1.p_2.h(application);
                        }
                        for (r2.h_2 feature : new r2.h_2[] {r2.h_2.CodelessEvents, r2.h_2.AAM, r2.h_2.SuggestedEvents, r2.h_2.IapLogging, r2.h_2.GPSARATriggers, r2.h_2.GPSPACAProcessing, r2.h_2.GPSTopicsObservation}) {
                            r2.j_2.b(feature);
                        }
                        Y1.p_2.g = Boolean.FALSE;
                        Y1.p_2.k(true);
                        // The one shared receiver is registered on each successful run, and the
                        // initialized guard limits that to one run.
                        c0.b_2.a(application).b(flushReceiver, new IntentFilter("com.facebook.sdk.APP_EVENTS_FLUSHED"));
                        // Read only so the class is loaded before activation.
                        String str = Z1.j_2.c;
                        l4.e_2.l(application, null);
                        sessionTracker = new MeasurementClient(application);
                        // Set only after every step succeeds. Any exception leaves it false, so a
                        // later call runs the whole sequence again.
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
