/*
 * Robolectric tests that drive MainActivity through its lifecycle and through the test
 * DartExecutor, checking the Impeller launch extra, measurement setup, picture-in-picture messages
 * and the zennoto/pip method handler. The static helpers start, dart and idle are shared with the
 * other test classes. start declares the PiP system feature before building the activity. dart
 * reaches the engine's executor, whose received lists what the activity sent on a channel and
 * whose call plays a Dart-side invocation. idle advances the paused main looper so that delayed
 * posts fire. AppMeasurement's static state is reset before each test because start initializes
 * it.
 */
package com.zennoto.bitbinestechnology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import app.bridge.AppMeasurement;
import com.facebook.appevents.AppEventsLogger;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts MainActivity as the launcher would, with PiP declared by the device. */
    public static ActivityController<MainActivity> start() {
        // The feature must be declared before setup; the last test builds the activity without it
        // and sees pipSupported false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature("android.software.picture_in_picture", true);
        // setup() runs create, start, resume and visible, so the returned controller is resumed
        // and can later be paused, stopped or restarted.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * call(channel, method, args) returns an Answer whose value holds the reply, and
     * received(channel) lists the outgoing messages in order.
     */
    public static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * The paused looper only runs work that is due, so a handler posted with an N ms delay fires
     * once idle has covered N ms; idle(0) only drains work that is already due, such as
     * broadcasts.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Converts each recorded zennoto/pip message to its string form, for example "active true", so
     * whole sequences can be compared with List.of.
     */
    private static List<String> pipMessages(MainActivity activity) {
        List<String> messages = new ArrayList<>();
        for (Object message : dart(activity).received("zennoto/pip")) messages.add(String.valueOf(message));
        return messages;
    }

    /**
     * Static fields survive between tests in one JVM, so without this reset an earlier start()
     * would leave initialized true and the off-switch assertions would prove nothing.
     */
    @Before
    public void resetMeasurement() {
        AppMeasurement.initialized = false;
        AppMeasurement.sessionTracker = null;
    }

    @Test
    public void startSetsImpellerExtraOnlyOnRtd2851TelevisionsAndKeepsTheCallersValue() {
        Application app = RuntimeEnvironment.getApplication();
        // Matching hardware alone is not enough: without the leanback feature the intent gets no
        // extra at all.
        ShadowBuild.setHardware("RTD2851M");
        assertFalse(start().get().getIntent().hasExtra("enable-impeller"));

        // With leanback declared as well, the extra is added as false, so the lookup with default
        // true still reads false.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertFalse(start().get().getIntent().getBooleanExtra("enable-impeller", true));

        // An intent that already carries true keeps its value instead of being overwritten.
        Intent callers = new Intent(app, MainActivity.class).putExtra("enable-impeller", true);
        assertTrue(Robolectric.buildActivity(MainActivity.class, callers).setup().get()
            .getIntent().getBooleanExtra("enable-impeller", false));

        // Other hardware gets no extra even though leanback is still declared.
        ShadowBuild.setHardware("mt5867");
        assertFalse(start().get().getIntent().hasExtra("enable-impeller"));
    }

    @Test
    public void startSetsUpMeasurementAndFlushesAreLogged() {
        // start() initializes measurement and stores the logger it uses as sessionTracker.
        start();
        assertTrue(AppMeasurement.initialized);
        AppEventsLogger logger = AppMeasurement.sessionTracker;
        logger.logEvent("zennoto_shared", null);
        logger.flush();
        // idle(0) runs any posted flush callback before the tag's log lines are read; the expected
        // line reports NO_CONNECTIVITY and the one queued event.
        idle(0);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZennotoMeasurement")) {
            logged |= item.msg.equals("SDK flush completed: result=NO_CONNECTIVITY events=1");
        }
        assertTrue(logged);
    }

    @Test
    public void measurementStaysOffForDebuggableBuildsAndAZeroSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        // Resources that answer "0" for one string id and delegate every other id, while the real
        // application info is kept, so initialize sees only the switch turned off.
        Application switchedOff = new Application() {
            @Override
            public Resources getResources() {
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == 2131886286 ? "0" : super.getString(id);
                    }
                };
            }

            @Override
            public android.content.pm.ApplicationInfo getApplicationInfo() {
                return app.getApplicationInfo();
            }
        };
        // Calling initialize directly, without the activity, shows the zero value alone keeps
        // measurement off.
        AppMeasurement.INSTANCE.initialize(switchedOff);
        assertFalse(AppMeasurement.initialized);

        // The second case sets a flag bit on the real application's info before start(); nothing
        // may be initialized and no session tracker stored.
        app.getApplicationInfo().flags |= 2;
        start();
        assertFalse(AppMeasurement.initialized);
        assertNull(AppMeasurement.sessionTracker);
    }

    @Test
    public void pipEventsFollowTheLifecycle() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        Configuration config = activity.getResources().getConfiguration();

        // Entering and then leaving PiP while resumed sends "active true" and "active false", then
        // "restore" after a delay that idle(300) covers.
        activity.onPictureInPictureModeChanged(true, config);
        activity.onPictureInPictureModeChanged(false, config);
        idle(300);
        assertEquals(List.of("active true", "active false", "restore"), pipMessages(activity));

        // Leaving and then pausing and stopping must add exactly two "background" messages; the
        // 700 ms wait lets any delayed message arrive before the exact list is compared.
        controller.userLeaving();
        controller.pause().stop();
        idle(700);
        assertEquals(List.of("active true", "active false", "restore", "background", "background"),
            pipMessages(activity));

        // Leaving PiP while stopped is reported as "close" instead of "restore" within 250 ms.
        activity.onPictureInPictureModeChanged(true, config);
        activity.onPictureInPictureModeChanged(false, config);
        idle(250);
        assertEquals("close", pipMessages(activity).get(pipMessages(activity).size() - 1));

        // Destroying while in PiP must also end with "close", read here with no idle, so it is
        // sent during teardown itself.
        controller.restart().resume();
        activity.onPictureInPictureModeChanged(true, config);
        controller.pause().stop().destroy();
        List<String> messages = pipMessages(activity);
        assertEquals("close", messages.get(messages.size() - 1));
        // Even after destroy, an update call still answers with a null value.
        assertNull(((MethodChannel.Reply) dart(activity).call("zennoto/pip", "update", null).value));
    }

    @Test
    public void updateSetsFlagsAndThePipActionFollowsPlaying() {
        MainActivity activity = start().get();
        // update copies playing and autoEnter onto activity.pip, and both feed the params built
        // for PiP.
        DartExecutor.Answer answer = dart(activity).call("zennoto/pip", "update", Map.of("playing", true, "autoEnter", true));
        assertNull(DartExecutor.value(answer));
        assertTrue(activity.pip.playing);
        assertTrue(activity.pip.autoEnterEnabled);
        assertEquals("Pause", activity.pip.buildPictureInPictureParams().getActions().get(0).getTitle());
        assertTrue(activity.pip.buildPictureInPictureParams().isAutoEnterEnabled());

        // The action string held in pip.pipAction, scoped to this package, toggles playing, sends
        // "pause" to Dart and flips the remote action's title from Pause to Play.
        activity.sendBroadcast(new Intent(activity.pip.pipAction).setPackage(activity.getPackageName()));
        idle(0);
        assertFalse(activity.pip.playing);
        assertEquals("pause", pipMessages(activity).get(0));
        assertEquals("Play", activity.pip.buildPictureInPictureParams().getActions().get(0).getTitle());

        // An update without autoEnter turns it off instead of keeping the earlier true, so callers
        // must send both keys every time.
        dart(activity).call("zennoto/pip", "update", Map.of("playing", true));
        assertFalse(activity.pip.autoEnterEnabled);
        assertEquals("notImplemented", dart(activity).call("zennoto/pip", "other", null).value.toString());
    }

    @Test
    public void withoutThePipFeatureUpdateOnlySetsFlagsAndNoActionIsReceived() {
        // Built without start(), so the PiP feature is absent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.pip.pipSupported);
        dart(activity).call("zennoto/pip", "update", Map.of("playing", true, "autoEnter", true));
        assertTrue(activity.pip.playing);
        // The flags are still stored, but the action broadcast changes nothing and no message
        // reaches zennoto/pip.
        activity.sendBroadcast(new Intent(activity.pip.pipAction).setPackage(activity.getPackageName()));
        idle(0);
        assertTrue(activity.pip.playing);
        assertTrue(pipMessages(activity).isEmpty());
    }
}
