/*
 * Bridges the music-stream volume and the power-save and thermal state to a Flutter client over
 * one method channel and one event channel. Method calls read or set the volume as a fraction of
 * the stream maximum, and can also return a capabilities map or a one-off energy snapshot. While
 * the event stream has a listener, a settings observer, a power-save broadcast receiver and, on
 * Android 10 and later, a thermal listener push maps tagged "volume" or "energy" through
 * eventSink. onListen registers these, and onCancel or detaching from the engine removes them. The
 * listening flag records whether the observer and receiver are currently registered.
 */
package app.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.math.roundToInt

class DeviceControlPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var context: Context
    private lateinit var audioManager: AudioManager
    private lateinit var powerManager: PowerManager
    @JvmField var eventSink: EventChannel.EventSink? = null
    private var listening = false
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
    /**
     * Last volume fraction sent on the stream; -1.0 can never equal a real fraction, so the next
     * notifyVolumeChanged after a reset always emits.
     */
    private var lastVolume = -1.0

    /**
     * Registered on every system setting (see onListen), so it also fires on unrelated changes;
     * notifyVolumeChanged drops those because the volume is unchanged. Callbacks run on the main
     * looper.
     */
    private val volumeObserver =
        object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(
                selfChange: Boolean,
                uri: Uri?,
            ) = notifyVolumeChanged()
        }

    private val powerSaveReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context?,
                intent: Intent?,
            ) = notifyEnergyChanged()
        }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        context = binding.applicationContext
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        MethodChannel(messenger, "zennoto/player_device").setMethodCallHandler(this)
        EventChannel(messenger, "zennoto/player_device/events").setStreamHandler(this)
    }

    /**
     * Detaching releases the same registrations as cancelling the stream.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = onCancel(null)

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        try {
            when (call.method) {
                "getVolume" -> {
                    result.success(currentVolume())
                }

                "setVolume" -> {
                    // A missing argument, NaN or infinity throws here and is answered by the catch
                    // block as a "player_device" error.
                    val value = requireNotNull(call.argument<Number>("value")).toDouble()
                    require(value.isFinite())
                    val maximum = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // Input is clamped before scaling. For example, 0.5 with a maximum of 15 gives
                    // 7.5, which rounds to index 8, so the reply is 8/15 ≈ 0.533 rather than 0.5.
                    // An input of 1.7 becomes index 15. Flag 0 requests no volume-change flags.
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        (value.coerceIn(0.0, 1.0) * maximum).roundToInt(),
                        0,
                    )
                    notifyVolumeChanged()
                    result.success(currentVolume())
                }

                "capabilities" -> {
                    // systemVolume is false when the device reports a fixed volume; thermal is
                    // true only from Android 10, the same condition that enables the thermal
                    // listener.
                    result.success(
                        mapOf(
                            "systemVolume" to !audioManager.isVolumeFixed,
                            "thermal" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q),
                        ),
                    )
                }

                "energyStatus" -> {
                    result.success(buildEnergyStatus())
                }

                else -> {
                    result.notImplemented()
                }
            }
        } catch (error: Exception) {
            result.error("player_device", "Device control is unavailable", null)
        }
    }

    override fun onListen(
        argument: Any?,
        sink: EventChannel.EventSink,
    ) {
        // Clears any earlier registration first, so a repeated listen does not register the
        // observer, receiver or thermal listener twice.
        stopListening()
        eventSink = sink
        // Reset so the first volume event after subscribing is always sent.
        lastVolume = -1.0
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver,
        )
        val powerSaveFilter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        // Registered as not exported, so other apps cannot send to it, while the system's
        // power-save broadcast still arrives.
        ContextCompat.registerReceiver(
            context,
            powerSaveReceiver,
            powerSaveFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Set only after both registrations return, so stopListening unregisters them only when
        // they exist.
        listening = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val listener = ThermalListener(this)
            thermalListener = listener
            powerManager.addThermalStatusListener(context.mainExecutor, listener)
        }
        // Sends the current volume and energy state immediately, so the listener does not wait for
        // the first change.
        notifyVolumeChanged()
        sink.success(buildEnergyStatus())
    }

    override fun onCancel(arguments: Any?) {
        stopListening()
        eventSink = null
    }

    private fun currentVolume(): Double {
        val maximum = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Avoids dividing by a zero maximum.
        return if (maximum <= 0) {
            0.0
        } else {
            // Example: index 8 of a maximum of 15 gives about 0.533.
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maximum.toDouble()
        }
    }

    private fun notifyVolumeChanged() {
        val value = currentVolume()
        // Exact comparison works here because both values come from the same division of integer
        // indices.
        if (value == lastVolume) return
        lastVolume = value
        eventSink?.success(mapOf("type" to "volume", "volume" to value))
    }

    private fun notifyEnergyChanged() {
        eventSink?.success(buildEnergyStatus())
    }

    /**
     * Below Android 10 the status is fixed at THERMAL_STATUS_NONE and thermalAvailable is false;
     * rawThermalState keeps the uncapped value alongside the capped thermalState.
     */
    fun buildEnergyStatus(): Map<String, Any> {
        val raw =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                powerManager.currentThermalStatus
            } else {
                PowerManager.THERMAL_STATUS_NONE
            }
        return mapOf(
            "type" to "energy",
            // Statuses above SEVERE are reported as SEVERE.
            "thermalState" to raw.coerceAtMost(PowerManager.THERMAL_STATUS_SEVERE),
            "rawThermalState" to raw,
            "lowPower" to powerManager.isPowerSaveMode,
            "thermalAvailable" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q),
        )
    }

    private fun stopListening() {
        // The observer and receiver are unregistered only after a completed onListen, so calling
        // this before any listen, or twice, does not unregister objects that were never
        // registered.
        if (listening) {
            context.contentResolver.unregisterContentObserver(volumeObserver)
            context.unregisterReceiver(powerSaveReceiver)
        }
        // thermalListener is only ever set on Android 10 and later, where the remove call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalListener?.let { powerManager.removeThermalStatusListener(it) }
        }
        thermalListener = null
        listening = false
    }
}
