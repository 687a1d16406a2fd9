/*
 * Connects a Flutter app to native HdrSession players through three registrations made in
 * onAttachedToEngine: a method channel for commands, an event channel whose current sink is kept
 * in eventSink, and a platform view factory given this plugin. A create call hands out the next id
 * and stores a new session. Every other call must carry an id and is routed to that session's
 * player or methods. Any exception from handling a call is logged with its cause chain and
 * returned to Dart as a tv_native_player error.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.ui.SubtitleView;

import androidx.media3.common.PlaybackParameters;

import androidx.media3.ui.PlayerView;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import androidx.media3.exoplayer.ExoPlayer;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sessions are keyed by id in creation order. `eventSink` is set by `onListen` and reset to null by
 * `onCancel`, so it is null while no listener is attached.
 */
public final class TvHdrPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Null until onAttachedToEngine stores the binding's application context.
     */
    public Context applicationContext;
    public EventChannel.EventSink eventSink;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds live sessions by id; an entry is removed only by the dispose command.
     */
    public final LinkedHashMap<Integer, HdrSession> sessions = new LinkedHashMap<>();
    /**
     * Ids start at 1 and grow by one per create, so a disposed id is never handed out again (until
     * the int wraps after Integer.MAX_VALUE creations).
     */
    public int nextSessionId = 1;

    // Formats the exception for the log.
    public static String describeError(Exception e) {
        StringBuilder chain = new StringBuilder();
        // A null exception gives an empty chain. The parts are the simple class names of the
        // exception and its causes, joined with " > ".
        if (e == null) {
            return "";
        } else {
            // Walks getCause until it is null, and also stops when a throwable names itself as its
            // cause; a RuntimeException wrapping an IOException yields "RuntimeException >
            // IOException".
            for (Throwable cause = e; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
                if (chain.length() > 0) chain.append(" > ");
                chain.append(cause.getClass().getSimpleName());
            }
        }
        return chain.toString();
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Context context = binding.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
        this.applicationContext = context;
        BinaryMessenger messenger = binding.getBinaryMessenger();
        // The Dart side must use these exact channel names, or its calls and event subscriptions
        // reach nothing.
        new MethodChannel(messenger, "zennoto/android_tv_hdr").setMethodCallHandler(this);
        new EventChannel(messenger, "zennoto/android_tv_hdr/events").setStreamHandler(this);
        PlatformViewRegistry registry = binding.getPlatformViewRegistry();
        VideoSurfaceViewFactory factory = new VideoSurfaceViewFactory(this);
        // registerViewFactory returns false when the view type id is already taken; throwing then
        // aborts the attach.
        if (!registry.registerViewFactory("zennoto/android_tv_hdr_surface", factory)) {
            throw new IllegalStateException("TV HDR surface factory already registered");
        }
        Log.i("SampleTvHdr", "Engine plugin attached");
    }

    /**
     * Detaching leaves sessions, players and the stored sink as they are.
     */
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String str = call.method;
        try {
            // Only create needs no id; it always succeeds with the new session's number.
            if (Intrinsics.areEqual(str, "create")) {
                int sessionId = this.nextSessionId;
                this.nextSessionId = sessionId + 1;
                this.sessions.put(Integer.valueOf(sessionId), new HdrSession(this, sessionId));
                Log.i("SampleTvHdr", "Created session=" + sessionId);
                result.success(Integer.valueOf(sessionId));
                return;
            }
            // Every other command needs a numeric id: a missing id throws here, and a non-numeric
            // one fails the cast; both end in the error reply below.
            Number number = (Number) call.argument("id");
            if (number == null) {
                throw new IllegalStateException("Session required".toString());
            }
            int intValue = number.intValue();
            HdrSession hdrSession = (HdrSession) this.sessions.get(Integer.valueOf(intValue));
            // An unknown or already disposed id is answered with success and null instead of an
            // error, so stale calls from Dart are silently ignored.
            if (hdrSession == null) {
                result.success(null);
                return;
            }
            // Fetched once up front for the commands that act on the player directly: play, pause,
            // seek, rate and volume.
            ExoPlayer player = hdrSession.player;
            if (str != null) {
                // Used as the track value when the audio or subtitle command carries no track
                // argument.
                String defaultTrack = "auto";
                // The hash picks a case and equals confirms the name; any name that matches
                // nothing, including a hash collision, falls through to notImplemented.
                switch (str.hashCode()) {
                    case -2060497896:
                        if (str.equals("subtitle")) {
                            String subtitleTrack = (String) call.argument("track");
                            if (subtitleTrack != null) {
                                defaultTrack = subtitleTrack;
                            }
                            // Subtitles pass track type 3, while the audio branch passes 1 with
                            // the same track-string handling.
                            hdrSession.selectTrack(3, defaultTrack);
                            result.success(null);
                            return;
                        }
                        break;
                    case -810883302:
                        if (str.equals("volume")) {
                            Number volumeNumber = (Number) call.argument("value");
                            if (volumeNumber == null) {
                                volumeNumber = 1;
                            }
                            // Clamped to the range 0 to 1, so 1.5 becomes 1.0, -0.2 becomes 0.0,
                            // and a missing value means full volume.
                            float volume = kotlin.ranges.RangesKt.coerceIn(volumeNumber.floatValue(), 0.0f, 1.0f);
                            player.setVolume(volume);
                            result.success(null);
                            return;
                        }
                        break;
                    case -740386388:
                        if (str.equals("diagnostics")) {
                            Map buildProperties = hdrSession.buildProperties();
                            result.success(buildProperties);
                            return;
                        }
                        break;
                    case 101393:
                        if (str.equals("fit")) {
                            // Cover mode is on only when the argument is exactly Boolean true; a
                            // missing or non-boolean value turns it off.
                            hdrSession.coverMode = Intrinsics.areEqual(call.argument("cover"), Boolean.TRUE);
                            Number extraScaleNumber = (Number) call.argument("extraScale");
                            if (extraScaleNumber == null) {
                                extraScaleNumber = 1;
                            }
                            // Clamped to the range 1.0 to 1.3, so 2 becomes 1.3 and 0.5 becomes
                            // 1.0; a missing value means no extra scaling.
                            hdrSession.extraScale = kotlin.ranges.RangesKt.coerceIn(extraScaleNumber.floatValue(), 1.0f, 1.3f);
                            // The refit animates unless animate is explicitly false, so omitting
                            // it animates.
                            hdrSession.fitVideo(!Intrinsics.areEqual(call.argument("animate"), Boolean.FALSE));
                            result.success(null);
                            return;
                        }
                        break;
                    case 3417674:
                        if (str.equals("open")) {
                            hdrSession.open(call);
                            result.success(null);
                            return;
                        }
                        break;
                    case 3443508:
                        if (str.equals("play")) {
                            // getClass only forces a NullPointerException if player is null, and
                            // the catch turns that into an error reply.
                            player.getClass();
                            player.play();
                            result.success(null);
                            return;
                        }
                        break;
                    case 3493088:
                        if (str.equals("rate")) {
                            Number rateNumber = (Number) call.argument("value");
                            if (rateNumber == null) {
                                // A missing rate defaults to 1. The value becomes the speed
                                // unchanged, while the pitch is carried over from the current
                                // parameters.
                                rateNumber = 1;
                            }
                            float floatValue = rateNumber.floatValue();
                            player.getClass();
                            PlaybackParameters params = player.getPlaybackParameters();
                            // A rate of 1.5 with the current pitch at 1.0 gives speed 1.5 at pitch
                            // 1.0; the rate is not clamped here.
                            player.setPlaybackParameters(new PlaybackParameters(floatValue, params.pitch));
                            result.success(null);
                            return;
                        }
                        break;
                    case 3526264:
                        if (str.equals("seek")) {
                            Number secondsNumber = (Number) call.argument("seconds");
                            if (secondsNumber == null) {
                                secondsNumber = 0;
                            }
                            // Seconds become milliseconds truncated toward zero: 12.3456 gives
                            // 12345 ms, and a missing value seeks to 0.
                            long positionMs = (long) (secondsNumber.doubleValue() * 1000);
                            player.getClass();
                            // The seek stays within the current item.
                            player.seekTo(player.getCurrentMediaItemIndex(), positionMs);
                            result.success(null);
                            return;
                        }
                        break;
                    case 3540994:
                        if (str.equals("stop")) {
                            hdrSession.stop();
                            result.success(null);
                            return;
                        }
                        break;
                    case 93166550:
                        if (str.equals("audio")) {
                            String audioTrack = (String) call.argument("track");
                            if (audioTrack != null) {
                                defaultTrack = audioTrack;
                            }
                            hdrSession.selectTrack(1, defaultTrack);
                            result.success(null);
                            return;
                        }
                        break;
                    case 106440182:
                        if (str.equals("pause")) {
                            player.getClass();
                            player.pause();
                            result.success(null);
                            return;
                        }
                        break;
                    case 1044164729:
                        if (str.equals("subtitleStyle")) {
                            // With no attached PlayerView or no subtitle view, the command still
                            // succeeds and changes nothing.
                            PlayerView playerSurface = hdrSession.playerView;
                            if (playerSurface != null) {
                                SubtitleView subtitleView = playerSurface.getSubtitleView();
                                if (subtitleView != null) {
                                    Number scaleNumber = (Number) call.argument("scale");
                                    if (scaleNumber == null) {
                                        scaleNumber = 1;
                                    }
                                    // The size is a fraction of the subtitle view's height: a
                                    // scale of 1.5 gives 0.0533 * 1.5 = 0.07995.
                                    subtitleView.setFractionalTextSize(0.0533f * scaleNumber.floatValue());
                                }
                            }
                            result.success(null);
                            return;
                        }
                        break;
                    case 1671767583:
                        if (str.equals("dispose")) {
                            // The session is destroyed before it leaves the map; later calls with
                            // this id take the unknown-id path and get null.
                            hdrSession.destroy();
                            this.sessions.remove(Integer.valueOf(intValue));
                            result.success(null);
                            return;
                        }
                        break;
                }
            }
            // Also reached when the method name is null, since the switch is skipped.
            result.notImplemented();
        } catch (Exception e) {
            Log.w("SampleTvHdr", "Command failed method=" + str + " causes=" + describeError(e));
            String simpleName = e.getClass().getSimpleName();
            // Dart receives only the exception's simple class name as the message; the cause chain
            // goes to the log alone.
            result.error("tv_native_player", simpleName, null);
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        // A new listener replaces any previous sink.
        this.eventSink = sink;
    }
}
