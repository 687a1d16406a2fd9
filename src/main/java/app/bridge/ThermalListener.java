package app.bridge;

import android.os.PowerManager;

import io.flutter.plugin.common.EventChannel;

/**
 * Pushes a fresh status to the event sink whenever the OS reports a thermal-status change.
 */
public final class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
    public final DeviceControlPlugin owner;

    public ThermalListener(DeviceControlPlugin owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onThermalStatusChanged(int i) {
        // The status value passed in is not used. A full status is rebuilt, and it is dropped when
        // no sink is listening.
        DeviceControlPlugin plugin = this.owner;
        EventChannel.EventSink sink = plugin.eventSink;
        if (sink != null) {
            sink.success(plugin.buildEnergyStatus());
        }
    }
}
