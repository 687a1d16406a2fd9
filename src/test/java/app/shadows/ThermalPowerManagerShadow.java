/*
 * A Robolectric shadow for PowerManager that routes the executor form of addThermalStatusListener
 * to the one-argument form. Listeners added with an executor then land in ShadowPowerManager's
 * list like any other.
 */
package app.shadows;

import android.os.PowerManager;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Robolectric shadows only the one-argument thermal listener calls; the executor form reaches a
 * thermal service it does not have. This hands that form to the same listener list.
 */
@Implements(PowerManager.class)
public class ThermalPowerManagerShadow extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        // The executor is not used; the listener is stored as the one-argument form stores it.
        addThermalStatusListener(listener);
    }
}
