/*
 * Wraps one ExoPlayer for a Flutter session id, and `open` configures it per source from the
 * method-call arguments. `open` resets the per-source fields, sets the request headers, Matroska
 * flags, track parameters and media item, then leaves preparation to `tryPrepare`. `tryPrepare`
 * only prepares once the attached PlayerView has a valid SurfaceView surface, and `retryTask`
 * polls it every 50 ms on the plugin's main handler until then. `stop` ends that loop and clears
 * the media. `destroy` also detaches the view and releases the player. `onTracks`, `reportState`
 * and `buildProperties` turn player and field state into maps, and `sendEvent` tags them with
 * session id and generation while the session is active.
 */
package app.bridge

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.ui.PlayerView
import com.zennoto.bitbinestechnology.R
import io.flutter.plugin.common.MethodCall
import java.util.Locale
import kotlin.math.max

class HdrSession(
    val plugin: TvHdrPlugin,
    @JvmField val sessionId: Int,
) {
    /**
     * Read once at construction. It decides whether the player handles audio focus and whether
     * buffering prefers time thresholds over the byte target.
     */
    private val isTv = (plugin.applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
        .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    @JvmField var stage = "created"
    @JvmField var startupError = ""
    /**
     * The same factory instance backs the player's data sources, so when `open` replaces its
     * default request properties, those headers apply to the requests that follow.
     */
    val httpHeaders = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(30_000)
        .setTransferListener(HttpDataSourceListener(this))
    /**
     * Kept as a field so `open` can change the Matroska flags per source; the media source factory
     * was built with this instance.
     */
    val extractorSettings = DefaultExtractorsFactory()
    /**
     * Built once and reused by every `open`. The load control targets 144,179,200 bytes (137.5
     * MiB), buffers 8–20 s, and needs 0.5 s to start or 1 s after a rebuffer. It keeps 4 s behind
     * the playhead from a keyframe.
     */
    @JvmField val player = ExoPlayer.Builder(
        plugin.applicationContext,
        DefaultRenderersFactory(plugin.applicationContext).apply {
            // Lets the renderer try another decoder when the first choice fails to initialise.
            setEnableDecoderFallback(true)
        },
        DefaultMediaSourceFactory(plugin.applicationContext, extractorSettings)
            .setDataSourceFactory(DefaultDataSource.Factory(plugin.applicationContext, httpHeaders)),
    ).setLoadControl(
            DefaultLoadControl.Builder()
                .setTargetBufferBytes(144_179_200)
                .setPrioritizeTimeOverSizeThresholds(isTv)
                .setBufferDurationsMs(8_000, 20_000, 500, 1_000)
                .setBackBuffer(4_000, true)
                .build(),
        )
        .build()
    /**
     * Echoed in every event so the Dart side can tell events of the current `open` from those of
     * an earlier one.
     */
    var generation = 0
    /**
     * Gates `sendEvent`, `retryTask` and `tryPrepare`; true only between a successful `open` setup
     * and `stop`.
     */
    var active = false
    /**
     * True from `open` until `tryPrepare` actually calls prepare; `stop` also clears it.
     */
    var pendingPrepare = false
    @JvmField var playerView: PlayerView? = null
    /**
     * Together with `fitKey`, remembers the last view and geometry `fitVideo` scaled, so repeated
     * calls with nothing changed do nothing.
     */
    var videoView: View? = null
    @JvmField var openedAtMs = 0L
    @JvmField var bytesLoaded = 0L
    @JvmField var segmentBytes = 0L
    @JvmField var firstFrame = false
    /**
     * Throttles the startup log in `reportState` to one line per 5 s.
     */
    var lastStateMs = 0L
    @JvmField var coverMode = false
    var fitScale = 1f
    var fitKey = ""
    @JvmField var videoFormat: Format? = null
    @JvmField var audioFormat: Format? = null
    @JvmField var hwDecoder = ""
    @JvmField var audioDecoder = ""
    var subtitleCount = 0
    @JvmField var textCueCount = 0
    @JvmField var bitmapCueCount = 0
    @JvmField var droppedFrames = 0
    /**
     * Multiplier on top of the fit or cover scale, clamped by `open` to 1–1.3.
     */
    @JvmField var extraScale = 1f

    /**
     * Self-reposting poll: each run tries to prepare and schedules itself again 50 ms later only
     * while preparation is still pending. It ends once prepared or once `stop` clears `active`.
     */
    val retryTask = object : Runnable {
        override fun run() {
            if (!active) return

            tryPrepare()
            if (pendingPrepare) plugin.mainHandler.postDelayed(this, 50)
        }
    }

    /**
     * The second argument to setAudioAttributes makes the player manage audio focus.
     */
    init {
        // Audio focus is only handled on TV devices.
        player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
            isTv,
        )
        player.addListener(PlaybackEventListener(this, plugin))
        player.addAnalyticsListener(ExoAnalyticsListener(this, plugin))
    }

    fun open(call: MethodCall) {
        // Clears the previous media, retry loop and active flag before any state is reset, so
        // nothing from the old source is prepared or reported.
        stop()
        generation = (call.argument<Number>("generation") ?: 0).toInt()
        openedAtMs = SystemClock.elapsedRealtime()
        bytesLoaded = 0L
        segmentBytes = 0L
        lastStateMs = 0L
        startupError = ""
        stage = "waiting_surface"
        textCueCount = 0
        bitmapCueCount = 0
        droppedFrames = 0
        videoView = null
        fitKey = ""
        // Cover mode is on only when the argument is exactly true.
        coverMode = call.argument<Any>("cover") == true
        // For example 1.5 becomes 1.3, 0.8 becomes 1, and a missing value gives 1.
        extraScale = ((call.argument<Number>("extraScale") ?: 1).toFloat()).coerceIn(1f, 1.3f)
        // A missing url throws here, after `stop` has already cleared the previous source.
        val url = requireNotNull(call.argument<String>("url"))
        val uri = Uri.parse(url)
        Log.i(
            "ZennotoTvHdr",
            "Open session=$sessionId generation=$generation scheme=${uri.scheme} host=${uri.host} " +
                "start=${call.argument<Any>("start")} height=${call.argument<Any>("height")} play=${call.argument<Any>("play")}",
        )
        // A missing headers argument installs an empty map, so headers from an earlier source are
        // not reused.
        httpHeaders.setDefaultRequestProperties(call.argument<Map<String, String>>("headers") ?: emptyMap())

        // Sequential mode applies only when seekable is explicitly false. It stops the Matroska
        // extractor from seeking for Cues and forces the start position to 0.
        val sequential = call.argument<Any>("seekable") == false
        extractorSettings.setMatroskaExtractorFlags(if (sequential) MatroskaExtractor.FLAG_DISABLE_SEEK_FOR_CUES else 0)
        Log.i(
            "ZennotoTvHdr",
            "Extractor session=$sessionId sequential=$sequential seekForCues=${!sequential}",
        )

        // Defaults to 2160 lines with unlimited width. Text tracks are disabled on every open and
        // audio re-enabled, with earlier overrides of both dropped.
        val selectedHeight = (call.argument<Number>("height") ?: 2160).toInt()
        player.trackSelectionParameters = (player.trackSelectionParameters as DefaultTrackSelector.Parameters).buildUpon()
            .setMaxVideoSize(Int.MAX_VALUE, selectedHeight)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setPreferredAudioLanguage(call.argument<String>("audioLanguage"))
            .build()
        Log.i(
            "ZennotoTvHdr",
            "Audio preference session=$sessionId language=${call.argument<String>("audioLanguage") ?: "default"}",
        )

        firstFrame = false
        videoFormat = null
        audioFormat = null
        hwDecoder = ""
        audioDecoder = ""
        // Start arrives in seconds, so 12.5 becomes 12,500 ms.
        val startMs = if (sequential) 0L else ((call.argument<Number>("start") ?: 0).toDouble() * 1000).toLong()

        val subtitles = call.argument<List<Map<String, String?>>>("subtitles").orEmpty()
        // Entries without a url are dropped. An explicit mimeType wins; otherwise the lower-cased
        // extension picks the type. For example "/subs/en.SRT" maps to SubRip, and a null path or
        // any other extension falls back to WebVTT.
        val subtitleConfigs = subtitles.mapNotNull { source ->
            val subtitleUrl = source["url"]
                ?: return@mapNotNull null
            val subtitleUri = Uri.parse(subtitleUrl)
            val extension = subtitleUri.path
                ?.let { it.substringAfterLast('.').lowercase(Locale.ROOT) }
            val mime = source["mimeType"] ?: when (extension) {
                "ass", "ssa" -> MimeTypes.TEXT_SSA
                "xml", "ttml" -> MimeTypes.APPLICATION_TTML
                "srt" -> MimeTypes.APPLICATION_SUBRIP
                else -> MimeTypes.TEXT_VTT
            }
            MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                .setMimeType(mime)
                .setLanguage(source["language"])
                .setLabel(source["label"])
                .build()
        }
        Log.i("ZennotoTvHdr", "Subtitle sources session=$sessionId count=${subtitleConfigs.size}")

        player.setMediaItem(
            MediaItem.Builder()
                .setUri(uri)
                .setSubtitleConfigurations(subtitleConfigs)
                .build(),
            startMs,
        )
        // Playback starts when ready unless play is explicitly false.
        player.playWhenReady = call.argument<Any>("play") != false
        // Set before the first `tryPrepare` so its gate can pass. The posted `retryTask` covers
        // the case where the surface is not yet valid; if preparation already happened, that run
        // finds nothing pending and does not repost.
        active = true
        pendingPrepare = true
        tryPrepare()
        plugin.mainHandler.post(retryTask)
    }

    /**
     * Stops, detaches the view from the player, then releases it; the player cannot be used after
     * this.
     */
    fun destroy() {
        stop()
        playerView?.setPlayer(null)
        playerView = null
        player.release()
    }

    /**
     * Prepares only when the session is active, preparation is pending, and the PlayerView's
     * surface view is a SurfaceView whose surface is valid. The gate log appears only while a
     * prepare is still awaited.
     */
    fun tryPrepare() {
        val view = playerView
        val surfaceView = view?.videoSurfaceView as? SurfaceView
        if (active && pendingPrepare) {
            Log.i(
                "ZennotoTvHdr",
                "Prepare gate session=$sessionId view=${view != null} surface=${surfaceView != null} " +
                    "valid=${surfaceView?.holder?.surface?.isValid}",
            )
        }
        if (!active || !pendingPrepare || surfaceView == null || surfaceView.holder?.surface?.isValid != true) return

        // Cleared before preparing so `retryTask` stops reposting itself.
        pendingPrepare = false
        stage = "preparing"
        player.setVideoSurfaceView(surfaceView)
        player.prepare()
    }

    /**
     * Scales the content frame inside the PlayerView. `videoWidth` and `videoHeight` hold the
     * container's size, used as the display size. It returns early until layout and the video size
     * are both known.
     */
    fun fitVideo(animate: Boolean) {
        val container = playerView ?: return
        // Child of the player view that gets scaled to fit or cover the display.
        val target = container.findViewById<View>(R.id.exo_content_frame) ?: return
        val size = player.videoSize
        val videoWidth = container.width
        val videoHeight = container.height
        if (videoWidth <= 0 || videoHeight <= 0 || size.width <= 0 || size.height <= 0) return

        // Any change in mode, scale, container, frame or video geometry produces a new key and
        // forces a refit.
        val key = "$coverMode:$extraScale:$videoWidth:$videoHeight:${target.width}:${target.height}" +
            ":${size.width}:${size.height}:${size.pixelWidthHeightRatio}"
        if (videoView === target && fitKey == key) return

        videoView = target
        fitKey = key
        // Includes the pixel aspect ratio so anamorphic video gets its displayed shape. For
        // example, 1920x800 gives 2.4 against a 1920x1080 display at 1.78, so cover is max(1.35,
        // 0.74) = 1.35. Fit mode uses 1, and both are multiplied by `extraScale`.
        val videoRatio = size.width * size.pixelWidthHeightRatio / size.height
        val displayRatio = videoWidth / videoHeight.toFloat()
        val cover = max(videoRatio / displayRatio, displayRatio / videoRatio)
        fitScale = (if (coverMode) cover else 1f) * extraScale
        // A centre pivot makes the scaled frame grow evenly on all sides.
        target.pivotX = target.width / 2f
        target.pivotY = target.height / 2f
        // Cancels any running animation so it cannot overwrite the new scale.
        target.animate().cancel()
        if (animate) {
            target.animate().scaleX(fitScale).scaleY(fitScale).setDuration(280).setInterpolator(AccelerateDecelerateInterpolator()).start()
        } else {
            target.scaleX = fitScale
            target.scaleY = fitScale
        }
        Log.i(
            "ZennotoTvHdr",
            "Fit session=$sessionId cover=$coverMode scale=$fitScale animate=$animate " +
                "video=${size.width}x${size.height} display=${videoWidth}x$videoHeight",
        )
    }

    /**
     * Lists every audio and text track with id "group:index", the form `selectTrack` parses back.
     * Titles fall back from label to language to "Track n", and "no" marks that no subtitle is
     * selected.
     */
    fun onTracks(tracks: Tracks) {
        val audio = mutableListOf<Any>()
        val subtitles = mutableListOf<Any>()
        var selectedAudio: String? = null
        var selectedSubtitle: String? = null
        for ((group, grouped) in tracks.groups.withIndex()) {
            for (index in 0 until grouped.length) {
                val format = grouped.getTrackFormat(index)
                val id = "$group:$index"
                val title = format.label ?: format.language ?: "Track ${index + 1}"
                val item = mapOf<String, Any?>("id" to id, "title" to title, "language" to format.language, "codec" to format.sampleMimeType)
                if (grouped.type == C.TRACK_TYPE_AUDIO) {
                    audio.add(item)
                    if (grouped.isTrackSelected(index)) selectedAudio = id
                }
                if (grouped.type == C.TRACK_TYPE_TEXT) {
                    subtitles.add(item)
                    if (grouped.isTrackSelected(index)) selectedSubtitle = id
                }
            }
        }
        // Stored for the subtitle-count property.
        subtitleCount = subtitles.size
        Log.i(
            "ZennotoTvHdr",
            "Tracks session=$sessionId audio=${audio.size} subtitles=${subtitles.size} " +
                "selectedSubtitle=${selectedSubtitle ?: "off"}",
        )
        sendEvent(
            "tracks",
            mapOf(
                "audio" to audio,
                "subtitles" to subtitles,
                "selectedAudio" to selectedAudio,
                "selectedSubtitle" to (selectedSubtitle ?: "no"),
                "sourceRange" to dynamicRangeType(),
                "audioCodec" to player.audioFormat?.sampleMimeType,
                "audioChannels" to player.audioFormat?.channelCount,
            ),
        )
    }

    /**
     * The id "no" disables the track type. Any other id enables it and clears earlier overrides.
     * An id like "2:1" then overrides group 2, track 1, only if that group exists and has the
     * requested type; otherwise the selector chooses freely.
     */
    fun selectTrack(type: Int, id: String) {
        val builder = (player.trackSelectionParameters as DefaultTrackSelector.Parameters).buildUpon()
        builder.setTrackTypeDisabled(type, id == "no")
        builder.clearOverridesOfType(type)
        val parts = id.split(":")
        if (parts.size == 2) {
            val group = player.currentTracks.groups.getOrNull(parts[0].toInt())
            if (group != null && group.type == type) {
                builder.addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(parts[1].toInt())))
            }
        }
        player.trackSelectionParameters = builder.build()
    }

    /**
     * Formats captured in the fields are preferred, with the player's current formats used when
     * they are null. The position is reported as a string of seconds.
     */
    fun buildProperties(): Map<String, Any?> {
        val format = videoFormat ?: player.videoFormat
        return mapOf(
            "fit-mode" to if (coverMode) "fill" else "fit",
            "fit-scale" to fitScale,
            "subtitle-count" to subtitleCount,
            "vo" to "android-surface-view",
            "hwdec-current" to hwDecoder,
            "text-cue-count" to textCueCount,
            "bitmap-cue-count" to bitmapCueCount,
            "dropped-frames" to droppedFrames,
            "startup-stage" to stage,
            "startup-error" to startupError,
            "http-bytes" to bytesLoaded,
            "video-codec" to format?.sampleMimeType,
            "video-params" to mapOf(
                "width" to format?.width,
                "height" to format?.height,
                "sourceRange" to dynamicRangeType(),
                "colorTransfer" to format?.colorInfo?.colorTransfer,
                "colorSpace" to format?.colorInfo?.colorSpace,
                "firstFrame" to firstFrame,
            ),
            "current-ao" to "android-audiotrack",
            "audio-pts" to (player.currentPosition / 1000.0).toString(),
            "audio-codec-name" to (audioFormat ?: player.audioFormat)?.sampleMimeType,
            "audio-params" to mapOf(
                "channels" to (audioFormat ?: player.audioFormat)?.channelCount,
                "decoder" to audioDecoder,
            ),
        )
    }

    /**
     * Drops events when inactive or when the plugin has no event sink. Keys in `data` replace base
     * keys of the same name, because the right side of a map plus wins.
     */
    fun sendEvent(event: String, data: Map<String, Any?>) {
        if (!active) return

        plugin.eventSink?.success(
            mapOf("id" to sessionId, "generation" to generation, "type" to event) + data,
        )
    }

    /**
     * The startup log runs only while active and before the first frame, at most every 5 s. Width
     * and height stay 0 until the first frame, and an unset duration is reported as 0.
     */
    fun reportState() {
        val size = player.videoSize
        val now = SystemClock.elapsedRealtime()
        if (active && !firstFrame && now - lastStateMs >= 5000) {
            lastStateMs = now
            val counters = player.videoDecoderCounters
            // Brings the decoder counters up to date before they are read for the log.
            counters?.ensureUpdated()
            Log.i(
                "ZennotoTvHdr",
                "Startup session=$sessionId elapsedMs=${now - openedAtMs} bufferedMs=${player.totalBufferedDuration} " +
                    "bytes=$bytesLoaded videoInput=${counters?.queuedInputBufferCount} videoOutput=${counters?.renderedOutputBufferCount} " +
                    "state=${player.playbackState}",
            )
        }
        sendEvent(
            "state",
            mapOf(
                "position" to player.currentPosition / 1000.0,
                "duration" to (if (player.duration == C.TIME_UNSET) 0L else player.duration) / 1000.0,
                "buffer" to player.totalBufferedDuration / 1000.0,
                "playing" to player.isPlaying,
                "buffering" to (player.playbackState == Player.STATE_BUFFERING),
                "seekable" to player.isCurrentMediaItemSeekable,
                "fullySeekable" to player.isCurrentMediaItemSeekable,
                "width" to if (firstFrame) size.width else 0,
                "height" to if (firstFrame) size.height else 0,
            ),
        )
    }

    /**
     * Order matters: Dolby Vision is detected by MIME type before the transfer checks. PQ maps to
     * hdr10 and HLG to hlg, any other known colour info counts as sdr, and no format or colour
     * info gives unknown.
     */
    fun dynamicRangeType(): String {
        val format = videoFormat ?: player.videoFormat
        return when {
            format?.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION -> "dolbyVision"
            format?.colorInfo?.colorTransfer == C.COLOR_TRANSFER_ST2084 -> "hdr10"
            format?.colorInfo?.colorTransfer == C.COLOR_TRANSFER_HLG -> "hlg"
            format?.colorInfo != null -> "sdr"
            else -> "unknown"
        }
    }

    /**
     * The log appears only when a session was running. Flags and the pending retry are cleared
     * before the player stops, so no late `tryPrepare` can prepare the cleared media.
     */
    fun stop() {
        if (active) {
            Log.i(
                "ZennotoTvHdr",
                "Stop session=$sessionId stage=$stage bytes=$bytesLoaded firstFrame=$firstFrame " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - openedAtMs}",
            )
        }
        pendingPrepare = false
        active = false
        plugin.mainHandler.removeCallbacks(retryTask)
        player.stop()
        player.clearMediaItems()
    }

}
