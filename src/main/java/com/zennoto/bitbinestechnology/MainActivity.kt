/*
 * Hosts the Flutter engine, first deciding whether the device is a television and, on rtd2851
 * hardware, turning off Impeller through the launch intent unless the launcher already chose.
 * Engine setup registers named method channels and plugins and builds a PipController on the same
 * messenger. The lifecycle callbacks then keep the controller's flags (pipActive, released,
 * pendingRestore, playing, autoEnterEnabled) in step and send "active", "restore", "background"
 * and "close" to Dart over its channel. pip stays null until configureFlutterEngine runs, so each
 * callback guards on it.
 */
package com.zennoto.bitbinestechnology

import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import app.bridge.AppMeasurement
import app.bridge.DeviceControlPlugin
import app.bridge.DeviceInfoHandler
import app.bridge.PlatformCallHandler
import app.bridge.TvHdrPlugin
import app.bridge.VoiceSearchPlugin
import app.bridge.PipController
import app.bridge.PipStateTask
import app.platform.PlatformMethodHandler
import fileselector.FileSelectorController
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity() {
    @Volatile @JvmField var engine: Pair<*, *>? = null
    @JvmField var pip: PipController? = null
    @JvmField var isTelevision = false
    override fun onCreate(savedInstanceState: Bundle?) {
        val tv = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // This must run before super.onCreate, because that call starts the engine, which reads
        // its shell flags from the intent.
        if (tv && Build.HARDWARE.startsWith("rtd2851", ignoreCase = true) &&
            !intent.hasExtra("enable-impeller")) {
            intent.putExtra("enable-impeller", false)
        }
        // Kept so configureFlutterEngine can hand it to DeviceInfoHandler.
        isTelevision = tv
        super.onCreate(savedInstanceState)
        // Packages whose name ends in ".local" skip the measurement set-up.
        if (!packageName.endsWith(".local")) {
            AppMeasurement.INSTANCE.initialize(application)
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor
        pip = PipController(this, messenger, false)
        // The list index becomes the handler kind: activity 0, measurement 1, share 2, install 3,
        // environment 4. Reordering the list changes which kind each channel gets.
        listOf("activity", "measurement", "share", "install", "environment").forEachIndexed { kind, name ->
            MethodChannel(messenger, "zennoto/$name").setMethodCallHandler(PlatformCallHandler(this, kind))
        }
        MethodChannel(messenger, "zennoto/storage").setMethodCallHandler(PlatformMethodHandler(this, 4))
        MethodChannel(messenger, "zennoto/device_info").setMethodCallHandler(DeviceInfoHandler(isTelevision, this))
        flutterEngine.plugins.add(DeviceControlPlugin())
        flutterEngine.plugins.add(VoiceSearchPlugin())
        flutterEngine.plugins.add(FileSelectorController())
        flutterEngine.plugins.add(TvHdrPlugin())
    }

    override fun onDestroy() {
        pip?.let { controller ->
            val channel = controller.channel
            // Clearing the flags before sending "close" means that no later callback sees an
            // active or playing session.
            if (controller.pipActive) {
                controller.pipActive = false
                controller.autoEnterEnabled = false
                controller.playing = false
                channel.invokeMethod("close", null, null)
            }
            // This drops any PipStateTask still queued, so none runs after the activity is gone.
            controller.handler.removeCallbacksAndMessages(null)
            if (controller.pipSupported) {
                controller.activity.unregisterReceiver(controller.actionReceiver)
            }
            // With the handler detached, Dart calls no longer reach the destroyed activity.
            channel.setMethodCallHandler(null)
        }
        super.onDestroy()
    }
    override fun onPictureInPictureModeChanged(
        inPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig)
        pip?.let { controller ->
            val channel = controller.channel
            controller.pipActive = inPictureInPictureMode
            if (inPictureInPictureMode) {
                // Entering marks a restore as owed. It is sent on exit if released is already true
                // (set in onResume), or else later by onResume.
                controller.pendingRestore = true
            }
            channel.invokeMethod("active", inPictureInPictureMode, null)
            if (!inPictureInPictureMode && controller.released && controller.pendingRestore) {
                controller.pendingRestore = false
                channel.invokeMethod("restore", null, null)
            }
            if (!inPictureInPictureMode) {
                // 250 ms after leaving, a state task runs with NONE (0). onUserLeaveHint posts the
                // same task with 1 after 700 ms.
                controller.handler.postDelayed(PipStateTask(controller, NONE), 250L)
            }
        }
    }
    override fun onResume() {
        super.onResume()
        pip?.let { controller ->
            controller.released = true
            // A restore owed while still in picture-in-picture waits for the exit callback.
            if (controller.pendingRestore && !controller.pipActive) {
                controller.pendingRestore = false
                controller.channel.invokeMethod("restore", null, null)
            }
        }
    }
    override fun onStop() {
        super.onStop()
        pip?.let { controller ->
            controller.released = false
            // A stop while in picture-in-picture does not send "background".
            if (!controller.pipActive) {
                controller.channel.invokeMethod("background", null, null)
            }
        }
    }
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        pip?.let { controller ->
            controller.released = false
            if (controller.pipSupported) {
                val autoEnter = controller.autoEnterEnabled
                // Manual entry happens only below API 31, and only while auto-entry is enabled and
                // playback is on. An IllegalStateException from the platform is swallowed, and the
                // delayed state task is still posted.
                if (autoEnter && controller.playing && Build.VERSION.SDK_INT < 31 &&
                    controller.pipSupported && autoEnter) {
                    try {
                        controller.activity.enterPictureInPictureMode(
                            controller.buildPictureInPictureParams()
                        )
                    } catch (e: IllegalStateException) {
                        // ignored
                    }
                }
            }
            // This is posted whether or not picture-in-picture is supported.
            controller.handler.postDelayed(PipStateTask(controller, 1), 700L)
        }
    }
    companion object {
        const val NONE = 0
    }
}
