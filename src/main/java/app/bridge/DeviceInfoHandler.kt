/*
 * Answers Flutter method calls about the device: whether it is a TV, its name and hardware, a
 * release number taken from manifest metadata, and a playback-capability report of display size,
 * refresh rate, HDR types and memory. Every call casts the stored context to MainActivity, so the
 * handler needs an activity context rather than any Context. As a success listener it also saves
 * the TV flag as the "proxy_retention" preference.
 */
package app.bridge

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.view.Display
import androidx.core.content.edit
import callbacks.SuccessListener
import com.zennoto.bitbinestechnology.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.math.roundToInt
import preferences.prefs

/**
 * @param context       An Activity-backed context for Display/WindowManager access.
 * @param isTelevision  Whether this device is a TV.
 */
class DeviceInfoHandler(
  private val context: Context,
  private val isTelevision: Boolean,
) : MethodChannel.MethodCallHandler, SuccessListener<Void?> {
  /**
   * Builds the same handler from an activity, with the arguments given in the other order.
   */
  constructor(isTelevision: Boolean, activity: MainActivity) : this(activity, isTelevision)

  /**
   * Each success writes the flag again through the preferences from context.prefs(); the reply
   * value itself is ignored.
   */
  override fun onSuccess(reply: Void?) =
    context
      .prefs()
      .edit {
        putBoolean("proxy_retention", isTelevision)
      }

  override fun onMethodCall(
    call: MethodCall,
    result: MethodChannel.Result,
  ) {
    val activity = context as MainActivity
    when (call.method) {
      "isTelevision" -> result.success(isTelevision)

      "getDisplayName" -> result.success("${Build.MANUFACTURER} ${Build.MODEL}".trim())

      "getHardware" -> result.success(Build.HARDWARE)

      "getReleaseBuild" -> {
        // Missing metadata, a missing key (which yields the default -1) and any negative value all
        // become null, so the caller receives null instead of a number.
        val buildNumber =
          activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            .metaData
            ?.getInt("zennoto.releaseBuild", -1)
            ?.takeIf { it >= 0 }

        result.success(buildNumber)
      }

      "getPlaybackCapabilities" -> {
        // The display size, HDR types and memory figures are read here on the calling thread; only
        // the refresh rate and the low-RAM and memory-class queries run on the worker thread.
        val defaultDisplay = @Suppress("DEPRECATION") activity.windowManager.defaultDisplay

        val resolution = Point()
        // getRealSize reports the full display size, not the app window size.
        @Suppress("DEPRECATION")
        defaultDisplay.getRealSize(resolution)

        val supportedHdrTypes =
          defaultDisplay.hdrCapabilities.supportedHdrTypes
            .asIterable()
            .toSet()

        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager =
          activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        activityManager.getMemoryInfo(memoryInfo)

        // The report is assembled off the main thread and answered on the UI thread.
        Thread({
          val realWidth = resolution.x
          val realHeight = resolution.y

          // fps is rounded, so 59.94 Hz becomes 60. Each HDR flag is true only when the display
          // lists that type.
          val capabilities =
            mapOf(
              "maxWidth" to realWidth,
              "maxHeight" to realHeight,
              "fps" to defaultDisplay.refreshRate.roundToInt(),
              "hdr10" to (Display.HdrCapabilities.HDR_TYPE_HDR10 in supportedHdrTypes),
              "dolbyVision" to (Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION in supportedHdrTypes),
              "hlg" to (Display.HdrCapabilities.HDR_TYPE_HLG in supportedHdrTypes),
              "hdr10Plus" to (Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS in supportedHdrTypes),
              "totalMemory" to memoryInfo.totalMem,
              "availableMemory" to memoryInfo.availMem,
              "lowRam" to activityManager.isLowRamDevice,
              "memoryClass" to activityManager.memoryClass,
              "memoryClassLarge" to activityManager.largeMemoryClass,
            )

          // The reply is posted back to the UI thread.
          activity.runOnUiThread { result.success(capabilities) }
        }, "ZennotoPlaybackCapabilities").start()
      }

      else -> {
        result.notImplemented()
      }
    }
  }
}
