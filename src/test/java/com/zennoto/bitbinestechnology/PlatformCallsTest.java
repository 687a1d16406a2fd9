/*
 * Robolectric tests for the activity's other method channels (zennoto/activity, measurement,
 * share, install and environment), driven through the test DartExecutor with MainActivityTest's
 * start, dart and idle helpers. Each test begins with a fresh activity, measurement flags and the
 * AppEventsLogger queue cleared, and the install referrer set to answer SERVICE_UNAVAILABLE. Tests
 * then reset InstallReferrerClient or AppLinkData to the answers they need. Handlers that reply at
 * once are read through value, while the install lookups reply later and are polled with await.
 */
package com.zennoto.bitbinestechnology;

import static com.zennoto.bitbinestechnology.MainActivityTest.dart;
import static com.zennoto.bitbinestechnology.MainActivityTest.idle;
import static com.zennoto.bitbinestechnology.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import app.bridge.AppMeasurement;
import app.testing.TicketApk;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlatformCallsTest {
    /**
     * A ticket readTicket accepts: the va_ prefix plus a 43-character body of letters, digits, '-'
     * and '_'. Swapping '-' for '!' or adding one more character makes it invalid.
     */
    private static final String TICKET = "va_" + "AbC-_0123456789abcdefghijklmnopqrstuvwxyzAB";
    /**
     * A 64-character lowercase hex deduplication key; the registration test varies it by changing
     * digits or case.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Gives each readTicket case its own file, and the rule deletes them after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void startApp() {
        AppMeasurement.initialized = false;
        // queue is a static list of logged event names, so it is cleared before each test for the
        // exact list comparisons to hold.
        AppEventsLogger.queue.clear();
        // Set before start() so every test begins with the unavailable answer unless it sets
        // another one.
        InstallReferrerClient.answerForTests(true, InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE, null);
        activity = start().get();
    }

    /**
     * Only for handlers that answer before call returns; value reads the recorded result.
     */
    private Object value(String channel, String method, Object arguments) {
        return DartExecutor.value(dart(activity).call(channel, method, arguments));
    }

    /**
     * Up to 300 rounds of 10 ms real sleep plus 10 ms of looper time, about 3 s of each, because
     * an answer may need both background work and posted main-looper work. It returns even if not
     * done, so the following assertion reports the failure.
     */
    private static DartExecutor.Answer await(DartExecutor.Answer answer) throws InterruptedException {
        for (int i = 0; i < 300 && !answer.done; i++) {
            Thread.sleep(10);
            idle(10);
        }
        return answer;
    }

    @Test
    public void recreateActivityAnswersThenRecreates() {
        // A second controller, separate from the activity in startApp, so that this one can be
        // recreated.
        ActivityController<MainActivity> controller = start();
        MainActivity first = controller.get();
        // The reply is null and comes first; recreation is deferred, so after idle(150) the
        // controller holds a new instance and the old one is destroyed.
        assertNull(DartExecutor.value(dart(first).call("zennoto/activity", "recreateActivity", null)));
        idle(150);
        assertNotSame(first, controller.get());
        assertTrue(first.isDestroyed());
    }

    @Test
    public void eventsAreLoggedUnderTheirMeasurementNames() {
        // Known names answer true and are queued under their measurement names, shared as
        // zennoto_shared and searched as fb_mobile_search. opened, or a map with no name, answers
        // false and queues nothing.
        assertEquals(true, value("zennoto/measurement", "event", Map.of("name", "shared")));
        assertEquals(true, value("zennoto/measurement", "event", Map.of("name", "searched")));
        assertEquals(false, value("zennoto/measurement", "event", Map.of("name", "opened")));
        assertEquals(false, value("zennoto/measurement", "event", new HashMap<>()));
        assertEquals(List.of("zennoto_shared", "fb_mobile_search"), AppEventsLogger.queue);
    }

    @Test
    public void aRegistrationIsLoggedOncePerKeyWithAListedMethod() {
        Map<String, Object> registration = Map.of("name", "completed_registration",
            "registrationMethod", "google", "deduplicationKey", KEY);
        // A registration with method google and a valid key is logged and then flushed.
        assertEquals(true, value("zennoto/measurement", "event", registration));
        // Logged, then flushed: the queue is empty again.
        assertTrue(AppEventsLogger.queue.isEmpty());
        // The key is remembered as registration_<key> in its own preferences file, which is what
        // blocks a second log.
        assertTrue(activity.getSharedPreferences("zennoto_meta_measurement", 0).getBoolean("registration_" + KEY, false));

        // The marker proves that the repeat call answers true but neither logs nor flushes, since
        // either would change the queue.
        AppEventsLogger.queue.add("marker");
        assertEquals(true, value("zennoto/measurement", "event", registration));
        assertEquals(List.of("marker"), AppEventsLogger.queue);

        // These three combinations (email with a different key, apple with an uppercase key, apple
        // without a key) all answer false and log nothing, so the marker remains.
        assertEquals(false, value("zennoto/measurement", "event", Map.of("name", "completed_registration",
            "registrationMethod", "email", "deduplicationKey", KEY.replace('0', '1'))));
        assertEquals(false, value("zennoto/measurement", "event", Map.of("name", "completed_registration",
            "registrationMethod", "apple", "deduplicationKey", KEY.toUpperCase())));
        assertEquals(false, value("zennoto/measurement", "event", Map.of("name", "completed_registration",
            "registrationMethod", "apple")));
        assertEquals(List.of("marker"), AppEventsLogger.queue);
    }

    @Test
    public void shareTextOpensTheChooserOrAnswersFalse() {
        // Valid text starts a chooser that wraps a send intent carrying the text as EXTRA_TEXT.
        assertEquals(true, value("zennoto/share", "shareText", Map.of("text", "Watch this")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch this", send.getStringExtra(Intent.EXTRA_TEXT));

        // Blank text, 501 characters or a missing text answer false and start no activity.
        assertEquals(false, value("zennoto/share", "shareText", Map.of("text", "   ")));
        assertEquals(false, value("zennoto/share", "shareText", Map.of("text", "x".repeat(501))));
        assertEquals(false, value("zennoto/share", "shareText", new HashMap<>()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void readTicketFindsAValidTicketPairOnly() throws Exception {
        // TicketApk writes a file holding the ticket, and its path becomes sourceDir, which the
        // handler reads.
        activity.getApplicationInfo().sourceDir = TicketApk.write(folder.newFile(), TICKET).getPath();
        assertEquals(TICKET, value("zennoto/install", "readTicket", null));

        // A character outside the allowed set makes the answer null rather than an error.
        activity.getApplicationInfo().sourceDir = TicketApk.write(folder.newFile(), TICKET.replace('-', '!')).getPath();
        assertNull(value("zennoto/install", "readTicket", null));

        // One character too many also answers null.
        activity.getApplicationInfo().sourceDir = TicketApk.write(folder.newFile(), TICKET + "A").getPath();
        assertNull(value("zennoto/install", "readTicket", null));

        // A 99-byte file of zeros must also answer null rather than throw.
        File small = folder.newFile();
        java.nio.file.Files.write(small.toPath(), new byte[99]);
        activity.getApplicationInfo().sourceDir = small.getPath();
        assertNull(value("zennoto/install", "readTicket", null));
    }

    @Test
    public void installReferrerAnswersTheStoresDetailsOrUnavailable() throws Exception {
        // The SERVICE_UNAVAILABLE answer from startApp becomes the map with status unavailable
        // only.
        DartExecutor.Answer unavailable = await(dart(activity).call("zennoto/install", "readInstallReferrer", null));
        assertEquals(Map.of("status", "unavailable"), DartExecutor.value(unavailable));

        // An OK answer maps the details to referrer and the two timestamps in seconds, here 11 and
        // 12.
        InstallReferrerClient.answerForTests(true, InstallReferrerClient.InstallReferrerResponse.OK,
            new ReferrerDetails("utm_source=tv", 11L, 12L));
        // endedConnections counts closed client connections; one more proves the connection is
        // ended once a result arrives.
        int ended = InstallReferrerClient.endedConnections;
        DartExecutor.Answer ok = await(dart(activity).call("zennoto/install", "readInstallReferrer", null));
        assertEquals(Map.of("status", "ok", "referrer", "utm_source=tv", "clickTimestampSeconds", 11L,
            "installBeginTimestampSeconds", 12L), DartExecutor.value(ok));
        assertEquals(ended + 1, InstallReferrerClient.endedConnections);
        // The 4-second timer still runs; it does not answer a second time.
        idle(4000);
        assertEquals("ok", ((Map<?, ?>) DartExecutor.value(ok)).get("status"));
    }

    @Test
    public void installReferrerTimesOutAfterFourSeconds() {
        // With this setting the client gives no answer, so the timeout decides: at 3999 ms the
        // call is still pending, and 1 ms later it answers status unavailable.
        InstallReferrerClient.answerForTests(false, 0, null);
        DartExecutor.Answer answer = dart(activity).call("zennoto/install", "readInstallReferrer", null);
        idle(3999);
        assertTrue(!answer.done);
        idle(1);
        assertEquals(Map.of("status", "unavailable"), DartExecutor.value(answer));
    }

    @Test
    public void deferredPromoAnswersWhatTheLookupFound() throws Exception {
        // With no app link set, the lookup reports status none.
        DartExecutor.Answer none = await(dart(activity).call("zennoto/install", "readDeferredPromo", null));
        assertEquals(Map.of("status", "none"), DartExecutor.value(none));

        // A set link gives targetUri as the URI string and promotionCode as given.
        AppLinkData.answerForTests(Uri.parse("zennoto://promo/42"), "WINTER");
        DartExecutor.Answer found = await(dart(activity).call("zennoto/install", "readDeferredPromo", null));
        assertEquals(Map.of("status", "ok", "targetUri", "zennoto://promo/42", "promotionCode", "WINTER"),
            DartExecutor.value(found));
    }

    @Test
    public void environmentIsTestAndUnknownMethodsAreNotImplemented() {
        // The environment method answers the string test in this run.
        assertEquals("test", value("zennoto/environment", "environment", null));
        // freeBytes is handled on none of the five channels, so each one answers notImplemented;
        // the channel names are built from the zennoto/ prefix.
        for (String channel : new String[] {"activity", "measurement", "share", "install", "environment"}) {
            assertEquals("notImplemented", value("zennoto/" + channel, "freeBytes", null).toString());
        }
    }
}
