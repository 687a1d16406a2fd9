import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bridge.AppMeasurement;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Runs the start on the calls, as a user would, and answers what it printed. */
    private static String start(String tv, String... calls) throws Exception {
        AppMeasurement.initialized = false;
        Path file = Files.createTempFile("start", ".calls");
        Files.write(file, List.of(calls));
        System.setProperty("calls", file.toString());
        if (tv != null) System.setProperty("tv", tv);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new Start().run();
        } finally {
            System.setOut(out);
            System.clearProperty("calls");
            System.clearProperty("tv");
        }
        return printed.toString();
    }

    @Test
    public void theStartPlaysTheHostForPipServicesFiguresTheLogAndAThrowingHandler() throws Exception {
        String printed = start(null,
            "call zennoto/pip update {\"playing\": true}", "activity pip",
            "activity pipAction", "activity pipAction", "activity pipAction",
            "call zennoto/storage freeBytes",
            "call zennoto/storage downloadsActive true", "call zennoto/storage downloadsActive false",
            "call zennoto/device_info getPlaybackCapabilities", "wait 100",
            "call zennoto/measurement event {\"name\": \"completed_registration\", \"registrationMethod\": \"google\", "
                + "\"deduplicationKey\": \"" + "ab".repeat(32) + "\"}",
            "message dev.flutter.pigeon.file_selector_android.FileSelectorApi.openFile [null]",
            "call zennoto/environment environment");
        assertTrue(printed.contains("\nstarted com.zennoto.bitbinestechnology/.MainActivity\n"));
        assertTrue(printed.contains("-> zennoto/pip: pause\n> activity pipAction\n-> zennoto/pip: play\n"
            + "> activity pipAction\n-> zennoto/pip: pause\n"));
        assertTrue(printed.contains("service DownloadServiceControl started: Downloading\n"));
        assertTrue(printed.contains("service DownloadServiceControl stopped\n"));
        assertTrue(printed.contains("maxWidth=3840, maxHeight=2160"));
        assertTrue(printed.contains("I/ZennotoMeasurement: Install and app-session measurement initialized"));
        assertTrue(printed.contains("I/ZennotoMeasurement: SDK flush completed: result=NO_CONNECTIVITY events="));
        assertTrue(printed.contains("FileSelectorApi.openFile [null]: null\n"));
        assertTrue(printed.contains("<- zennoto/environment environment: test\n"));

        Matcher memory = Pattern.compile("totalMemory=(\\d+), availableMemory=(\\d+)").matcher(printed);
        assertTrue(memory.find());
        assertTrue(Long.parseLong(memory.group(1)) >= Long.parseLong(memory.group(2)));
        assertTrue(Long.parseLong(memory.group(2)) > 0);
        Matcher free = Pattern.compile("freeBytes: (\\d+)").matcher(printed);
        assertTrue(free.find());
        long usable = RuntimeEnvironment.getApplication().getFilesDir().getUsableSpace();
        assertEquals(usable, Long.parseLong(free.group(1)), usable / 20.0);
    }

    @Test
    public void aTvStartGivesItsHardwareNameAndShowsTheImpellerExtra() throws Exception {
        String printed = start("rtd2851-ref", "call zennoto/device_info isTelevision", "call zennoto/device_info getHardware");
        assertTrue(printed.contains("started com.zennoto.bitbinestechnology/.MainActivity enable-impeller=false\n"));
        assertTrue(printed.contains("<- zennoto/device_info isTelevision: true\n"));
        assertTrue(printed.contains("<- zennoto/device_info getHardware: rtd2851-ref\n"));
    }
}
