/*
 * Creates the native views that Flutter embeds for video, binding each one to a playback session
 * looked up by its "id" argument in plugin.sessions. A found session gets a media3 PlayerView with
 * no controller, attached to the session's player and stored on the session, plus layout and
 * surface hooks. The layout hook calls tryPrepare. An unknown id yields an empty placeholder view
 * instead.
 */
package app.bridge

import android.content.Context
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import androidx.media3.ui.PlayerView

class VideoSurfaceViewFactory(
    private val plugin: TvHdrPlugin,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(
        context: Context,
        viewId: Int,
        args: Any?,
    ): PlatformView {
        val sessionId = ((args as Map<*, *>).get("id") as Number).toInt()
        val session = plugin.sessions[sessionId]
        if (session == null) {
            Log.w("ZennotoTvHdr", "Ignored stale surface session=$sessionId")
            val placeholder = View(context)
            return PlainPlatformView(placeholder)
        }

        val playerView =
            PlayerView(context).apply {
                useController = false
                isFocusable = false
                isFocusableInTouchMode = false
                // Focus is blocked on the view and on all of its descendants.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                setPlayer(session.player)
            }
        session.playerView = playerView
        playerView.clipChildren = true
        // Fires on every layout that has a non-zero size, so tryPrepare can be called many times
        // for one session.
        playerView.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            if (view.height > 0 && view.width > 0) session.tryPrepare()
        }
        Log.i("ZennotoTvHdr", "Surface view created session=$sessionId view=$viewId")

        // Null when the player's video surface is not a SurfaceView; no surface callback is added
        // in that case.
        val videoView = playerView.videoSurfaceView as? SurfaceView
        val callback = SessionSurfaceCallback(sessionId, session)

        videoView?.holder?.addCallback(callback)

        // Also called right away, before any layout has happened.
        session.tryPrepare()

        return SurfacePlatformView(
            playerView,
            videoView,
            callback,
            session,
        )
    }
}
