/*
 * Robolectric tests for the MainActivity channels that report device facts, control volume and
 * send energy events, answer storage queries, and start or stop DownloadServiceControl. Each test
 * starts the activity with MainActivityTest's start and sends Dart calls through its dart helper.
 * It reads each answer as a value, or as a string for errors and notImplemented. Two tests swap in
 * an application that refuses foreground service starts, and one lowers the platform level to 25
 * to reach the plain startService path.
 */
package com.zennoto.bitbinestechnology;

import static com.zennoto.bitbinestechnology.MainActivityTest.dart;
import static com.zennoto.bitbinestechnology.MainActivityTest.idle;
import static com.zennoto.bitbinestechnology.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import app.platform.DownloadServiceControl;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceChannelsTest {
    /** An application whose foreground service starts the system refuses. */
    public static class RefusingApplication extends Application {
        @Override
        public ComponentName startForegroundService(Intent service) {
            // Throws what a refused background start throws, which setDownloadsActive answers as
            // false; startService is not overridden and still works.
            throw new IllegalStateException("startForegroundService() not allowed");
        }
    }

    /**
     * Sends one call and unwraps its answer at once. For an answer that arrives later, the caller
     * waits on done first, as the capability check does.
     */
    private static Object value(MainActivity activity, String channel, String method, Object arguments) {
        return DartExecutor.value(dart(activity).call(channel, method, arguments));
    }

    @Test
    public void deviceInfoAnswersEachMethod() throws Exception {
        // Set before start, so the activity reads these shadowed build values.
        ShadowBuild.setManufacturer("Zen");
        ShadowBuild.setModel("Box 4K");
        ShadowBuild.setHardware("amlogic");
        MainActivity activity = start().get();
        assertEquals(false, value(activity, "zennoto/device_info", "isTelevision", null));
        // The display name joins manufacturer and model with a space.
        assertEquals("Zen Box 4K", value(activity, "zennoto/device_info", "getDisplayName", null));
        assertEquals("amlogic", value(activity, "zennoto/device_info", "getHardware", null));
        assertEquals(1, value(activity, "zennoto/device_info", "getReleaseBuild", null));
        // An unknown method answers notImplemented, not an error.
        assertEquals("notImplemented", value(activity, "zennoto/device_info", "reboot", null).toString());

        Display display = activity.getWindowManager().getDefaultDisplay();
        // Gives the default display HDR10 and HLG only, so dolbyVision must come back false.
        shadowOf(display).setDisplayHdrCapabilities(display.getDisplayId(), 1000f, 500f, 0.1f,
            Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG);
        DartExecutor.Answer answer = dart(activity).call("zennoto/device_info", "getPlaybackCapabilities", null);
        // This answer arrives later. The loop waits up to 200 rounds of a 10 ms sleep plus idling
        // the looper, about two seconds, before reading it.
        for (int i = 0; i < 200 && !answer.done; i++) {
            Thread.sleep(10);
            idle(10);
        }
        Map<?, ?> capabilities = (Map<?, ?>) DartExecutor.value(answer);
        // Where the value depends on the shadowed device, only a range is checked.
        assertTrue((Integer) capabilities.get("maxWidth") > 0);
        assertEquals(true, capabilities.get("hdr10"));
        assertEquals(true, capabilities.get("hlg"));
        assertEquals(false, capabilities.get("dolbyVision"));
        assertTrue((Long) capabilities.get("totalMemory") >= 0);
    }

    @Test
    public void releaseBuildIsNullWithoutOrWithNegativeMetadata() {
        MainActivity activity = start().get();
        Bundle negative = new Bundle();
        // A negative build number answers null, the same as missing metadata.
        negative.putInt("zennoto.releaseBuild", -3);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
            .applicationInfo.metaData = negative;
        assertNull(value(activity, "zennoto/device_info", "getReleaseBuild", null));
        // Metadata removed entirely also answers null.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
            .applicationInfo.metaData = null;
        assertNull(value(activity, "zennoto/device_info", "getReleaseBuild", null));
    }

    @Test
    public void tvDevicesAnswerIsTelevision() {
        // The leanback feature alone makes isTelevision true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature("android.software.leanback", true);
        assertEquals(true, value(start().get(), "zennoto/device_info", "isTelevision", null));
    }

    @Test
    public void deviceControlAnswersVolumeCapabilitiesAndEnergy() {
        MainActivity activity = start().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The answer is the volume actually set, which snaps to a whole step of max, so it may
        // differ from 0.5 by up to 1/max. With a maximum of 15, the stream goes to step 8,
        // Math.round of 7.5.
        assertEquals(0.5, (Double) value(activity, "zennoto/player_device", "setVolume", Map.of("value", 0.5)),
            1.0 / max);
        assertEquals(Math.round(0.5 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A value above 1 is clamped: 3 sets the stream to its maximum and answers 1.0.
        assertEquals(1.0, value(activity, "zennoto/player_device", "setVolume", Map.of("value", 3)));
        assertEquals(1.0, value(activity, "zennoto/player_device", "getVolume", null));
        assertEquals(Map.of("systemVolume", true, "thermal", true),
            value(activity, "zennoto/player_device", "capabilities", null));
        Map<?, ?> energy = (Map<?, ?>) value(activity, "zennoto/player_device", "energyStatus", null);
        assertEquals("energy", energy.get("type"));
        assertEquals(false, energy.get("lowPower"));
        // Unknown methods on this channel answer notImplemented too.
        assertEquals("notImplemented", value(activity, "zennoto/player_device", "mute", null).toString());
    }

    @Test
    public void setVolumeWithoutAFiniteValueIsAnError() {
        MainActivity activity = start().get();
        Map<String, Object> none = new HashMap<>();
        // A null value and NaN both fail with the same unavailable error, so only finite numbers
        // reach the stream.
        none.put("value", null);
        assertEquals("error player_device: Device control is unavailable",
            value(activity, "zennoto/player_device", "setVolume", none).toString());
        assertEquals("error player_device: Device control is unavailable",
            value(activity, "zennoto/player_device", "setVolume", Map.of("value", Double.NaN)).toString());
    }

    @Test
    public void eventStreamSendsVolumeAndEnergyChanges() {
        MainActivity activity = start().get();
        // Listening sends the current volume, then the current energy state, in that order.
        dart(activity).listen("zennoto/player_device/events");
        List<Object> events = dart(activity).received("zennoto/player_device/events");
        assertEquals(2, events.size());
        assertEquals("volume", ((Map<?, ?>) events.get(0)).get("type"));
        assertEquals("energy", ((Map<?, ?>) events.get(1)).get("type"));

        value(activity, "zennoto/player_device", "setVolume", Map.of("value", 1.0));
        events = dart(activity).received("zennoto/player_device/events");
        // Index 2 follows the two initial events; each volume change pushes the volume just set.
        assertEquals(Map.of("type", "volume", "volume", 1.0), events.get(2));

        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // SHUTDOWN is reported as SEVERE in thermalState, while rawThermalState keeps the platform
        // value.
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SHUTDOWN);
        // Idling the looper lets the queued thermal callback send its event.
        idle(0);
        Map<?, ?> thermal = (Map<?, ?>) dart(activity).received("zennoto/player_device/events").get(3);
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, thermal.get("thermalState"));
        assertEquals(PowerManager.THERMAL_STATUS_SHUTDOWN, thermal.get("rawThermalState"));

        shadowOf(power).setIsPowerSaveMode(true);
        // The power-save broadcast makes a new energy event, checked as the last one received.
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        idle(0);
        events = dart(activity).received("zennoto/player_device/events");
        assertEquals(true, ((Map<?, ?>) events.get(events.size() - 1)).get("lowPower"));

        // After cancel, a volume change sends no further event.
        dart(activity).cancel("zennoto/player_device/events");
        int count = dart(activity).received("zennoto/player_device/events").size();
        value(activity, "zennoto/player_device", "setVolume", Map.of("value", 0.0));
        assertEquals(count, dart(activity).received("zennoto/player_device/events").size());
    }

    @Test
    public void storageAnswersFreeBytesAndStartsAndStopsTheDownloadService() {
        MainActivity activity = start().get();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue((Long) value(activity, "zennoto/storage", "freeBytes", null) >= 0);

        // True starts downloads: the call answers null, asks for a permission with request code 78
        // and starts the service.
        assertNull(value(activity, "zennoto/storage", "downloadsActive", true));
        assertEquals(78, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(DownloadServiceControl.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A null flag counts as inactive and stops the service.
        assertNull(value(activity, "zennoto/storage", "downloadsActive", null));
        assertEquals(DownloadServiceControl.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("notImplemented", value(activity, "zennoto/storage", "environment", null).toString());
    }

    @Test
    @Config(application = RefusingApplication.class)
    public void aRefusedDownloadServiceStartIsBackgroundUnavailable() {
        MainActivity activity = start().get();
        // The refused start comes back as the BACKGROUND_UNAVAILABLE error.
        assertEquals("error BACKGROUND_UNAVAILABLE: Keep Nordly open to resume this download.",
            value(activity, "zennoto/storage", "downloadsActive", true).toString());
    }

    @Test
    @Config(application = RefusingApplication.class)
    public void belowApi26TheDownloadServiceStartsPlainWithAChannellessNotification() {
        MainActivity activity = start().get();
        // At level 25 setDownloadsActive uses startService, which this application does not
        // refuse, so the call succeeds.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertNull(value(activity, "zennoto/storage", "downloadsActive", true));
            DownloadServiceControl service = org.robolectric.Robolectric.buildService(DownloadServiceControl.class)
                .create().startCommand(0, 1).get();
            android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Downloading", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
            // Below 26 no channel is created or given to the builder, so the notification has no
            // channel id.
            assertNull(notification.getChannelId());
        } finally {
            // Set back in finally, so a failed assertion does not leave the lowered level for
            // later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void theDownloadServiceRunsInTheForegroundWithItsNotification() {
        // Built directly, not through the storage channel, to inspect the foreground state one
        // start command leaves.
        DownloadServiceControl service = org.robolectric.Robolectric.buildService(DownloadServiceControl.class)
            .create().startCommand(0, 1).get();
        assertEquals(DownloadServiceControl.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        // setOngoing puts the ongoing flag on the built notification.
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        // Nothing calls stopSelf, so the service stays running after the start command.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
