package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.ui.SubtitleView;

import g0.K_2;

import j0.G_2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import n0.B_2;

/**
 * Sessions are keyed by id in creation order. `eventSink` is set by `q` and reset to null by
 * `onCancel`, so it is null while no listener is attached.
 */
public final class TvHdrPlugin implements e5.c_2, i5.n_2, i5.h_2 {
    public Context context;
    public i5.g_2 eventSink;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LinkedHashMap sessions = new LinkedHashMap();
    /**
     * Ids start at 1 and only grow, so a disposed id is never handed out again within the int
     * range.
     */
    public int nextSessionId = 1;

    // Formats the exception for the log.
    public static String describeError(Exception e) {
        L5.k next = new L5.k(3);
        L5.g_2 chain;
        // A null exception takes the `L5.c_2.a` path instead of building a chain. The parts are
        // joined with " > ".
        if (e == null) {
            chain = L5.c_2.a;
        } else {
            chain = new L5.e_2(new L5.l_2(0, e), next, 1);
        }
        return L5.i_2.y(chain instanceof L5.b_2 ? ((L5.b_2) chain).take() : new L5.o_2(chain), " > ", new L5.k(4), 30);
    }

    @Override // i5.h_2
    public void onCancel() {
        this.eventSink = null;
    }

    @Override // e5.c_2
    public void onAttachedToEngine(e5.b_2 binding) {
        E5.i_2.f(binding, "binding");
        Context context = binding.a;
        E5.i_2.e(context, "getApplicationContext(...)");
        this.context = context;
        i5.f_2 messenger = binding.c;
        // Registers this object for method calls on the base channel and for stream listeners on
        // the "/events" channel.
        new i5.p_2(messenger, "zennoto/android_tv_hdr").b(this);
        new q2.a_2(messenger, "zennoto/android_tv_hdr/events").t(this);
        io.flutter.plugin.platform.h_2 registry = binding.e;
        i5.v_2 codec = i5.v_2.a;
        VideoSurfaceViewFactory factory = new VideoSurfaceViewFactory(this);
        HashMap factories = (HashMap) ((io.flutter.plugin.platform.o_2) registry).l;
        // A second attach on the same registry throws rather than replacing the existing factory.
        if (factories.containsKey("zennoto/android_tv_hdr_surface")) {
            throw new IllegalStateException("TV HDR surface factory already registered");
        }
        factories.put("zennoto/android_tv_hdr_surface", factory);
        Log.i("SampleTvHdr", "Engine plugin attached");
    }

    @Override // i5.n_2
    public void onMethodCall(i5.m_2 call, i5.o_2 result) {
        E5.i_2.f(call, "call");
        String str = call.a;
        try {
            // Only "create" works without an id. It returns the new id.
            if (E5.i_2.a(str, "create")) {
                int sessionId = this.nextSessionId;
                this.nextSessionId = sessionId + 1;
                this.sessions.put(Integer.valueOf(sessionId), new HdrSession(this, sessionId));
                Log.i("SampleTvHdr", "Created session=" + sessionId);
                ((G4.i_2) result).success(Integer.valueOf(sessionId));
                return;
            }
            // A missing id raises an error result. A non-numeric id throws ClassCastException,
            // which is also reported as an error. A fractional id is truncated by `intValue`.
            Number number = (Number) call.a("id");
            if (number == null) {
                throw new IllegalStateException("Session required".toString());
            }
            int intValue = number.intValue();
            HdrSession hdrSession = (HdrSession) this.sessions.get(Integer.valueOf(intValue));
            // An unknown or already disposed id is answered with success(null), so late calls
            // after "dispose" do nothing.
            if (hdrSession == null) {
                ((G4.i_2) result).success(null);
                return;
            }
            B_2 player = hdrSession.player;
            if (str != null) {
                // "auto" is used when "track" is missing from either "subtitle" or "audio".
                String defaultTrack = "auto";
                // The hash only narrows the choice, and `equals` confirms the name. A null or
                // unmatched name falls through to notImplemented.
                switch (str.hashCode()) {
                    case -2060497896:
                        if (str.equals("subtitle")) {
                            String subtitleTrack = (String) call.a("track");
                            if (subtitleTrack != null) {
                                defaultTrack = subtitleTrack;
                            }
                            hdrSession.selectTrack(3, defaultTrack);
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case -810883302:
                        if (str.equals("volume")) {
                            Number volumeNumber = (Number) call.a("value");
                            if (volumeNumber == null) {
                                volumeNumber = 1;
                            }
                            // A missing value defaults to 1.
                            float volume = com.google.android.gms.internal.cast.n_2.u(volumeNumber.floatValue(), 0.0f, 1.0f);
                            player.a0();
                            float clampedVolume = G_2.h(volume, 0.0f, 1.0f);
                            // Only a value different from `player.h0` triggers the two updates, so
                            // repeating the same volume sends nothing.
                            if (player.h0 != clampedVolume) {
                                player.h0 = clampedVolume;
                                player.m.r.a(32, clampedVolume).b();
                                player.n.e(22, new n0.q_2(clampedVolume));
                            }
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case -740386388:
                        if (str.equals("diagnostics")) {
                            Map buildProperties = hdrSession.buildProperties();
                            ((G4.i_2) result).success(buildProperties);
                            return;
                        }
                        break;
                    case 101393:
                        if (str.equals("fit")) {
                            // Cover mode is on only for an explicit Boolean true. A missing or
                            // non-boolean value turns it off.
                            hdrSession.coverMode = E5.i_2.a(call.a("cover"), Boolean.TRUE);
                            Number extraScaleNumber = (Number) call.a("extraScale");
                            if (extraScaleNumber == null) {
                                extraScaleNumber = 1;
                            }
                            // A missing extraScale defaults to 1. The value is passed along with
                            // the bounds 1.0 and 1.3.
                            hdrSession.extraScale = com.google.android.gms.internal.cast.n_2.u(extraScaleNumber.floatValue(), 1.0f, 1.3f);
                            // Animation is skipped only for an explicit Boolean false. A missing
                            // argument animates.
                            hdrSession.fitVideo(!E5.i_2.a(call.a("animate"), Boolean.FALSE));
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case 3417674:
                        if (str.equals("open")) {
                            hdrSession.open(call);
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case 3443508:
                        if (str.equals("play")) {
                            player.getClass();
                            player.a0();
                            player.X(1, true);
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case 3493088:
                        if (str.equals("rate")) {
                            Number rateNumber = (Number) call.a("value");
                            if (rateNumber == null) {
                                // A missing rate defaults to 1. The value goes into K_2 unchanged,
                                // while the second parameter is carried over from the current
                                // `params.b`.
                                rateNumber = 1;
                            }
                            float floatValue = rateNumber.floatValue();
                            player.getClass();
                            player.a0();
                            K_2 params = player.t0.o;
                            player.Q(new K_2(floatValue, params.b));
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case 3526264:
                        if (str.equals("seek")) {
                            Number secondsNumber = (Number) call.a("seconds");
                            if (secondsNumber == null) {
                                secondsNumber = 0;
                            }
                            // Seconds are converted to milliseconds and truncated. Example: 2.5
                            // gives 2500, and 1.9996 gives 1999. A missing value seeks to 0.
                            long positionMs = (long) (secondsNumber.doubleValue() * 1000);
                            player.getClass();
                            // The seek stays within the item returned by `player.t()`.
                            player.h(player.t(), positionMs, false);
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case 3540994:
                        if (str.equals("stop")) {
                            hdrSession.stop();
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case 93166550:
                        if (str.equals("audio")) {
                            String audioTrack = (String) call.a("track");
                            if (audioTrack != null) {
                                defaultTrack = audioTrack;
                            }
                            hdrSession.selectTrack(1, defaultTrack);
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case 106440182:
                        if (str.equals("pause")) {
                            player.getClass();
                            player.a0();
                            player.X(1, false);
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case 1044164729:
                        if (str.equals("subtitleStyle")) {
                            r1.G_2 playerSurface = hdrSession.playerView;
                            // With no player view or subtitle view the scale is dropped, yet the
                            // call still succeeds.
                            if (playerSurface != null) {
                                SubtitleView subtitleView = playerSurface.getSubtitleView();
                                if (subtitleView != null) {
                                    Number scaleNumber = (Number) call.a("scale");
                                    if (scaleNumber == null) {
                                        scaleNumber = 1;
                                    }
                                    // Example: scale 1.5 gives 0.0533 × 1.5 = 0.07995. A missing
                                    // scale keeps 0.0533.
                                    subtitleView.setFractionalTextSize(0.0533f * scaleNumber.floatValue());
                                }
                            }
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                    case 1671767583:
                        if (str.equals("dispose")) {
                            // The session is released before its entry is removed. Any later call
                            // with this id then gets success(null).
                            hdrSession.release();
                            this.sessions.remove(Integer.valueOf(intValue));
                            ((G4.i_2) result).success(null);
                            return;
                        }
                        break;
                }
            }
            ((G4.i_2) result).notImplemented();
        } catch (Exception e) {
            // Every failure, including a bad argument cast, is logged with its cause chain. It is
            // answered with code "tv_native_player" and only the exception's simple class name.
            Log.w("SampleTvHdr", "Command failed method=" + str + " causes=" + describeError(e));
            String simpleName = e.getClass().getSimpleName();
            ((G4.i_2) result).error("tv_native_player", simpleName, null);
        }
    }

    @Override // i5.h_2
    public void q(i5.g_2 sink) {
        this.eventSink = sink;
    }
}
