/*
 * Robolectric tests for the TV HDR player plugin, which Dart drives with id-keyed calls on
 * zennoto/android_tv_hdr and which reports back as maps with a type field on the events channel.
 * Each test starts a local MediaServer for the media and subtitle files, starts the activity, and
 * listens on the events channel before any session exists. A session loads only once a platform
 * view with its id exists and open was called, so openWithSurface does both and waits for
 * firstFrame. Helpers read the plugin's sessions map and filter events by type.
 */
package com.zennoto.bitbinestechnology;

import static com.zennoto.bitbinestechnology.MainActivityTest.dart;
import static com.zennoto.bitbinestechnology.MainActivityTest.idle;
import static com.zennoto.bitbinestechnology.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import app.bridge.HdrSession;
import app.bridge.PlainPlatformView;
import app.bridge.TvHdrPlugin;
import app.testing.MediaServer;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvHdrPlayerTest {
    private static final String CHANNEL = "zennoto/android_tv_hdr";
    private static final String EVENTS = "zennoto/android_tv_hdr/events";
    /**
     * Serves the sample media and subtitle files and records each request's headers in requests;
     * missing.mp4 answers an HTTP error status, as the failure test shows.
     */
    private MediaServer server;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        server = new MediaServer();
        activity = start().get();
        // Listening first lets events from sessions created later in the test reach
        // received(EVENTS).
        dart(activity).listen(EVENTS);
    }

    @After
    public void stopServer() {
        // Closed after every test so the next one starts with a new server.
        server.close();
    }

    private Object call(String method, Map<String, Object> arguments) {
        return DartExecutor.value(dart(activity).call(CHANNEL, method, arguments));
    }

    private HdrSession session(int id) {
        // Reaches the registered TvHdrPlugin and its sessions map; the result is null once a
        // session is disposed.
        return ((TvHdrPlugin) activity.getFlutterEngine().getPlugins().get(TvHdrPlugin.class)).sessions.get(id);
    }

    /**
     * Keeps the order in which events were received, so the last element is the latest event of
     * that type.
     */
    private List<Map<?, ?>> events(String type) {
        List<Map<?, ?>> found = new ArrayList<>();
        for (Object event : dart(activity).received(EVENTS)) {
            if (type.equals(((Map<?, ?>) event).get("type"))) found.add((Map<?, ?>) event);
        }
        return found;
    }

    /** Runs the main looper, and lets the loader thread read, until an event of that type came. */
    private Map<?, ?> await(String type) throws InterruptedException {
        // Up to 300 rounds, about 3 s, before the assertion fails naming the type; the latest
        // matching event is returned.
        for (int i = 0; i < 300 && events(type).isEmpty(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue("no " + type + " event", !events(type).isEmpty());
        return events(type).get(events(type).size() - 1);
    }

    private int openWithSurface(Map<String, Object> extra) throws InterruptedException {
        // create answers the new session's integer id; the first one in a test is 1, as the
        // dispose test's expectation of 2 for the next one shows.
        int id = (Integer) call("create", null);
        // The creation map's id links the view to the session; here the view id equals it, but
        // prepareWaitsForAValidSurface uses view id 7 to show the map is what counts.
        dart(activity).createView("zennoto/android_tv_hdr_surface", id, Map.of("id", id));
        // Extra keys are merged over url and id, so tests can add play false, headers,
        // audioLanguage or subtitles.
        Map<String, Object> open = new HashMap<>(Map.of("id", id, "url", server.url("sample.mp4")));
        open.putAll(extra);
        // open itself answers null at once; loading and the first frame follow asynchronously.
        assertNull(call("open", open));
        await("firstFrame");
        return id;
    }

    @Test
    public void anOpenedSessionReportsTracksFirstFramePlaysToCompletedAndAnswersDiagnostics() throws Exception {
        // Asks for French audio, one request header and one added English subtitle.
        int id = openWithSurface(Map.of("audioLanguage", "fr", "headers", Map.of("X-Zennoto", "tv"),
            "subtitles", List.of(Map.of("url", server.url("en.srt"), "language", "en", "label", "English"))));
        // The first request carries the header given to open; the lookup key's case differs from
        // the name that was sent.
        assertEquals(List.of("tv"), server.requests.get(0).get("X-zennoto"));

        // Ids read as group:track. The fr preference moves the selection from 1:0, the default
        // seen in the selection test, to 2:0, whose codec is ac3.
        Map<?, ?> tracks = events("tracks").get(events("tracks").size() - 1);
        assertEquals(2, ((List<?>) tracks.get("audio")).size());
        assertEquals("2:0", tracks.get("selectedAudio"));
        assertEquals("audio/ac3", tracks.get("audioCodec"));
        // The added subtitle appears in group 3 with its label as title and the SubRip MIME type,
        // but stays unselected until requested.
        assertEquals(List.of(Map.of("id", "3:0", "title", "English", "language", "en", "codec", "application/x-subrip")),
            tracks.get("subtitles"));
        assertEquals("no", tracks.get("selectedSubtitle"));
        // The first-frame event reports the source's range as hdr10.
        assertEquals("hdr10", events("firstFrame").get(0).get("sourceRange"));

        // After the first frame, diagnostics show 5036 bytes read over HTTP for this sample and a
        // startup stage of rendered.
        Map<?, ?> diagnostics = (Map<?, ?>) call("diagnostics", Map.of("id", id));
        assertEquals(5036L, diagnostics.get("http-bytes"));
        assertEquals("video/avc", diagnostics.get("video-codec"));
        assertEquals("rendered", diagnostics.get("startup-stage"));
        Map<?, ?> video = (Map<?, ?>) diagnostics.get("video-params");
        assertEquals(1920, video.get("width"));
        assertEquals(true, video.get("firstFrame"));

        // 2000 ms of looper time plays the 2-second sample to the end: there is one completed
        // event, and the last state reports position 2.0 seconds and playing false.
        idle(2000);
        assertEquals(1, events("completed").size());
        Map<?, ?> state = events("state").get(events("state").size() - 1);
        assertEquals(2.0, state.get("position"));
        assertEquals(false, state.get("playing"));
    }

    @Test
    public void prepareWaitsForAValidSurface() throws Exception {
        int id = (Integer) call("create", null);
        // Opening before any surface exists, with play false.
        call("open", Map.of("id", id, "url", server.url("sample.mp4"), "play", false));
        // After 200 ms the stage is waiting_surface and nothing has been fetched, so preparation
        // is held until a view appears.
        idle(200);
        assertEquals("waiting_surface", ((Map<?, ?>) call("diagnostics", Map.of("id", id))).get("startup-stage"));
        assertTrue(server.requests.isEmpty());

        // View id 7 differs from the session id; the id in the creation map is what attaches the
        // view.
        dart(activity).createView("zennoto/android_tv_hdr_surface", 7, Map.of("id", id));
        await("firstFrame");
        // There is exactly one request once the surface arrives, and the last state keeps playing
        // false as open asked.
        assertEquals(1, server.requests.size());
        assertEquals(false, events("state").get(events("state").size() - 1).get("playing"));
    }

    @Test
    public void playPauseSeekRateAndVolumeDriveThePlayer() throws Exception {
        int id = openWithSurface(Map.of("play", false));
        ExoPlayer player = session(id).player;
        // seek takes seconds as a double, so 0.5 lands at 500 ms.
        call("seek", Map.of("id", id, "seconds", 0.5));
        assertEquals(500, player.getCurrentPosition());
        // An integer rate of 2 is accepted as speed 2.0.
        call("rate", Map.of("id", id, "value", 2));
        assertEquals(2f, player.getPlaybackParameters().speed, 0f);
        // Volume 7 is clamped to 1.0, while 0.25 passes through unchanged.
        call("volume", Map.of("id", id, "value", 7));
        assertEquals(1f, player.getVolume(), 0f);
        call("volume", Map.of("id", id, "value", 0.25));
        assertEquals(0.25f, player.getVolume(), 0f);

        // idle(250) advances playback from 500 to 1000 ms, showing rate 2 is in effect; after
        // pause, another 250 ms leaves the position at 1000.
        call("play", Map.of("id", id));
        assertTrue(player.isPlaying());
        idle(250);
        assertEquals(1000, player.getCurrentPosition());
        call("pause", Map.of("id", id));
        idle(250);
        assertEquals(1000, player.getCurrentPosition());
        assertEquals(false, events("state").get(events("state").size() - 1).get("playing"));
    }

    @Test
    public void audioAndSubtitleSelectionFollowTheTrackIds() throws Exception {
        // Without audioLanguage, default selection picks 1:0.
        int id = openWithSurface(Map.of("subtitles", List.of(Map.of("url", server.url("en.srt")))));
        assertEquals("1:0", events("tracks").get(events("tracks").size() - 1).get("selectedAudio"));

        // Selecting 2:0 updates selectedAudio and reports that track's 6 channels.
        call("audio", Map.of("id", id, "track", "2:0"));
        Map<?, ?> tracks = events("tracks").get(events("tracks").size() - 1);
        assertEquals("2:0", tracks.get("selectedAudio"));
        assertEquals(6, tracks.get("audioChannels"));

        call("subtitle", Map.of("id", id, "track", "3:0"));
        assertEquals("3:0", events("tracks").get(events("tracks").size() - 1).get("selectedSubtitle"));
        // The selected subtitle is read, and its two cues are shown while playing.
        int requests = server.requests.size();
        // Waits in real time until the server sees the subtitle request, then 300 ms more for it
        // to be read, before idle(0) delivers what was posted.
        for (int i = 0; i < 300 && server.requests.size() == requests; i++) Thread.sleep(10);
        Thread.sleep(300);
        idle(0);
        // Playing the 2-second sample through shows both cues, which text-cue-count then reports.
        call("play", Map.of("id", id));
        idle(2000);
        assertEquals(2, ((Map<?, ?>) call("diagnostics", Map.of("id", id))).get("text-cue-count"));
        // The track id no clears the subtitle selection.
        call("subtitle", Map.of("id", id, "track", "no"));
        assertEquals("no", events("tracks").get(events("tracks").size() - 1).get("selectedSubtitle"));
        // An audio id that names the video group adds no override: default selection returns.
        call("audio", Map.of("id", id, "track", "0:0"));
        assertEquals("1:0", events("tracks").get(events("tracks").size() - 1).get("selectedAudio"));
    }

    @Test
    public void fitScalesTheContentFrameAndSubtitleStyleScalesTheText() throws Exception {
        int id = openWithSurface(Map.of());
        idle(100);
        // exo_content_frame is the view whose scale fit changes.
        View frame = session(id).playerView.findViewById(R.id.exo_content_frame);
        float width = session(id).playerView.getWidth();
        float height = session(id).playerView.getHeight();
        // The expected cover factor is the larger of the two quotients between the 16:9 video
        // ratio and the view's ratio; a 1920x1080 view gives 1, and a 1000x1000 view gives about
        // 1.778.
        float videoRatio = 1920f / 1080f;
        float cover = Math.max(videoRatio / (width / height), (width / height) / videoRatio);

        // cover true multiplies the cover factor by extraScale 1.1, and diagnostics then report
        // fit-mode fill.
        call("fit", Map.of("id", id, "cover", true, "extraScale", 1.1, "animate", false));
        assertEquals(cover * 1.1f, frame.getScaleX(), 0.001f);
        assertEquals("fill", ((Map<?, ?>) call("diagnostics", Map.of("id", id))).get("fit-mode"));
        // Without cover only extraScale applies, and the expected 1.3 shows that 3 is limited to
        // 1.3.
        call("fit", Map.of("id", id, "cover", false, "extraScale", 3, "animate", false));
        assertEquals(1.3f, frame.getScaleY(), 0.001f);

        // The scale multiplies media3's default fractional text size: 0.0533 times 1.5 is 0.07995.
        call("subtitleStyle", Map.of("id", id, "scale", 1.5));
        assertEquals(0.0533f * 1.5f, session(id).playerView.getSubtitleView().getFractionalTextSize(), 1e-6f);
    }

    @Test
    public void stopAndDisposeEndTheSessionAndLaterCallsAnswerNull() throws Exception {
        int id = openWithSurface(Map.of());
        ExoPlayer player = session(id).player;
        // Counted first so the test can show that stop sends no event.
        int count = dart(activity).received(EVENTS).size();
        // stop returns the player to STATE_IDLE without sending any event.
        call("stop", Map.of("id", id));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(count, dart(activity).received(EVENTS).size());

        // dispose removes the session, and later calls on that id answer null rather than an
        // error.
        call("dispose", Map.of("id", id));
        assertNull(session(id));
        assertNull(call("diagnostics", Map.of("id", id)));
        assertNull(call("play", Map.of("id", id)));
        // Ids are not reused, so after id 1 the next create answers 2.
        assertEquals(2, call("create", null));
    }

    @Test
    public void aFailedLoadSendsFailure() throws Exception {
        int id = (Integer) call("create", null);
        dart(activity).createView("zennoto/android_tv_hdr_surface", id, Map.of("id", id));
        // missing.mp4 answers an HTTP error status, so no first frame ever follows.
        call("open", Map.of("id", id, "url", server.url("missing.mp4")));
        Map<?, ?> failure = await("failure");
        // The failure carries the PlaybackException error-code name, stage failed, and a domain
        // that joins the exception's class and its cause's class with " > ".
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", failure.get("code"));
        assertEquals("failed", failure.get("stage"));
        assertEquals("PlaybackException > InvalidResponseCodeException", failure.get("domain"));
        assertTrue(events("firstFrame").isEmpty());
    }

    @Test
    public void badIdsUnknownMethodsStaleSurfacesAndASecondAttachAreRefused() {
        // A bad id answers an error tagged tv_native_player with the exception's simple class
        // name: IllegalStateException when the id is missing and ClassCastException when it is a
        // string. An unknown numeric id answers null.
        assertEquals("error tv_native_player: IllegalStateException", call("play", new HashMap<>()).toString());
        assertEquals("error tv_native_player: ClassCastException", call("play", Map.of("id", "one")).toString());
        assertNull(call("play", Map.of("id", 42)));
        int id = (Integer) call("create", null);
        // An unknown method on a valid session answers notImplemented.
        assertEquals("notImplemented", call("mute", Map.of("id", id)).toString());
        // A view whose creation map names a session that does not exist, 77, becomes a
        // PlainPlatformView instead of a player surface.
        assertTrue(dart(activity).createView("zennoto/android_tv_hdr_surface", 9, Map.of("id", 77)) instanceof PlainPlatformView);

        // Attaching the already attached plugin again with a new binding must throw
        // IllegalStateException.
        FlutterPlugin plugin = activity.getFlutterEngine().getPlugins().get(TvHdrPlugin.class);
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
            RuntimeEnvironment.getApplication(), dart(activity), activity.getFlutterEngine().getPlatformViewRegistry());
        assertThrows(IllegalStateException.class, () -> plugin.onAttachedToEngine(binding));
    }
}
