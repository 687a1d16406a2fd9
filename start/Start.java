// The start: runs MainActivity under Robolectric and plays the Dart side from a calls file, one
// call a line, printing each reply, event and native-to-Dart call:
//   call <channel> <method> [JSON arguments]   listen <channel>   cancel <channel>
//   message <channel> <JSON list: a Pigeon message; {"mimeTypes", "extensions"} is FileTypes>
//   view <viewType> <viewId> [JSON]            dispose <viewId>
//   activity <pause|resume|stop|start|userLeave|pip|pipExit|pipAction|destroy>   (pipAction: the PiP button)
//   result <requestCode> <resultCode> [JSON extras: "uri", "uris", strings, string lists]
//   source <apk path: the app's source file>   wait <ms>         # a comment
//   serve <file>: serves its folder on a free loopback port, named {server} in later lines
//   {cwd} in a line is the working folder, for file: URIs
// The host declares picture-in-picture, has a 3840x2160 HDR panel and this machine's free space
// and memory, prints the app's log, and creates, starts and destroys the services the app starts
// and stops ("service <class> started: <notification title>" / "service <class> stopped").
// Run: mvn -q test -Dtest=Start -Dcalls=start/sample.calls [-Dtv=<hardware name>: a TV device]
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import com.zennoto.bitbinestechnology.MainActivity;
import dev.flutter.packages.file_selector_android.FileTypes;
import io.flutter.embedding.engine.dart.DartExecutor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Calls still waiting for their answer, each stored as its line without the command word plus
     * the Answer. report prints an entry once it is done and drops it, so a reply can appear after
     * later lines.
     */
    private final List<Object[]> pending = new ArrayList<>();
    /**
     * Holds one controller per service class. A repeated start reuses the created service and runs
     * another start command, while a stop destroys it and removes the entry.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private HttpServer server;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // Falls back to the sample file when the property is missing, empty or still the literal
        // ${calls} placeholder.
        if (calls == null || calls.isEmpty() || calls.equals("${calls}")) calls = "start/sample.calls";
        Application app = RuntimeEnvironment.getApplication();
        // The app's log; Robolectric's own lifecycle lines stay out.
        ShadowLog.stream = System.out;
        ShadowLog.setLoggable("LifecycleMonitor", Log.INFO);
        // The device declares picture-in-picture; -Dtv=<hardware name> makes it a TV of that name.
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        String tv = System.getProperty("tv");
        if (tv != null && !tv.isEmpty()) {
            // Without -Dtv, the hardware name and the UI mode type stay at Robolectric's defaults.
            ShadowBuild.setHardware(tv);
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // The host display: a 4K-class panel with HDR10 and HLG.
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setRealWidth(3840);
        shadowOf(display).setRealHeight(2160);
        // After the display id come peak, maximum average and minimum luminance in nits (1000, 500
        // and 0.1), then the supported HDR types.
        shadowOf(display).setDisplayHdrCapabilities(display.getDisplayId(), 1000f, 500f, 0.1f,
            Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG);
        // This machine's figures: the filesystem that holds the app's files, and its memory.
        File files = app.getFilesDir();
        // Each byte figure is divided by BLOCK_SIZE with the remainder dropped. The three counts
        // are total, free and usable blocks, the last being what the app may fill.
        ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
            (int) (files.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (files.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Needs Linux's /proc/meminfo: without it the read throws, and the run stops before the
        // activity exists.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            // "MemTotal:  16318480 kB" splits into name, number and unit, and 16318480 × 1024
            // gives 16,710,123,520 bytes. If the MemAvailable line is absent, availMem stays 0.
            String[] field = line.split("\\s+");
            if (field[0].equals("MemTotal:")) memory.totalMem = Long.parseLong(field[1]) * 1024;
            if (field[0].equals("MemAvailable:")) memory.availMem = Long.parseLong(field[1]) * 1024;
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Built only after the feature, display, storage and memory figures are set, so the
        // activity sees them while it is created.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The host's recognizer and document picker: the calls file answers them with result lines.
        for (String action : new String[] {"android.speech.action.RECOGNIZE_SPEECH", Intent.ACTION_OPEN_DOCUMENT,
                Intent.ACTION_OPEN_DOCUMENT_TREE}) {
            // Each action resolves to a fake activity named after it. Nothing ever runs it, and
            // the result lines supply its reply.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "host.picker";
            info.activityInfo.name = action;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.onReceive = (channel, message) -> System.out.println("-> " + channel + ": " + message);
        Intent started = activity.getIntent();
        System.out.println("started " + activity.getComponentName().flattenToShortString()
            + (started.hasExtra("enable-impeller") ? " enable-impeller=" + started.getExtras().get("enable-impeller") : ""));
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The port is only known once a serve line has run, so a {server} placeholder before
            // that stays literal.
            if (server != null) line = line.replace("{server}", "http://127.0.0.1:" + server.getAddress().getPort());
            line = line.replace("{cwd}", System.getProperty("user.dir"));
            System.out.println("> " + line);
            // The split allows at most four fields, so JSON keeps its spaces: in call ch recognize
            // {"requestId": 1, "locale": "en-US"}, the whole object lands in words[3].
            String[] words = line.split("\\s+", 4);
            switch (words[0]) {
                case "call":
                    answer(line, dart.call(words[1], words[2], words.length > 3 ? json(words[3]) : null));
                    break;
                case "message":
                    // A Pigeon list starts at the third field, so the line is split again with a
                    // limit of 3 to keep the list whole.
                    answer(line, dart.message(words[1], message(line.split("\\s+", 3)[2])));
                    break;
                case "listen":
                    answer(line, dart.listen(words[1]));
                    break;
                case "cancel":
                    answer(line, dart.cancel(words[1]));
                    break;
                case "view":
                    String[] view = line.split("\\s+", 4);
                    System.out.println("<- view " + dart.createView(view[1], Integer.parseInt(view[2]),
                        view.length > 3 ? json(view[3]) : null).getView().getClass().getSimpleName());
                    break;
                case "dispose":
                    dart.disposeView(Integer.parseInt(words[1]));
                    break;
                case "activity":
                    step(controller, words[1]);
                    break;
                case "result":
                    // Without extras the data Intent is null, as from a cancelled picker.
                    shadowOf(activity).callOnActivityResult(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        words.length > 3 ? intent(new JSONObject(words[3])) : null);
                    break;
                case "serve":
                    serve(Paths.get(words[1]));
                    break;
                case "source":
                    // Anything that reads sourceDir afterwards sees this path as the app's apk.
                    activity.getApplicationInfo().sourceDir = words[1];
                    break;
                case "wait":
                    // Each 10 ms step sleeps for real and advances the looper clock by the same
                    // amount, so both the server thread and delayed tasks move on. For example,
                    // wait 25 runs three steps, 30 ms in all.
                    for (long left = Long.parseLong(words[1]); left > 0; left -= 10) {
                        Thread.sleep(10);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                        report();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown line: " + line);
            }
            shadowOf(Looper.getMainLooper()).idle();
            report();
        }
        if (server != null) server.stop(0);
    }

    /** Serves the file's folder on a free loopback port; later lines name it as {server}. */
    private void serve(Path file) throws Exception {
        // One server serves the whole run. Port 0 lets the system pick a free port, which
        // getAddress reads back.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        Path folder = file.toAbsolutePath().getParent();
        // A second serve line would add another context for "/", which HttpServer rejects with an
        // IllegalArgumentException.
        server.createContext("/", exchange -> {
            // Drops the leading slash and resolves the rest under the folder. normalize folds ..
            // segments, so /../x falls outside the folder and gets a 404, as do directories and
            // missing files.
            Path asked = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = asked.startsWith(folder) && Files.isRegularFile(asked) ? Files.readAllBytes(asked) : null;
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        System.out.println("serving " + folder + " at http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void answer(String line, DartExecutor.Answer answer) {
        // Keeps everything after the first space, so call ch m {} is later printed as "<- ch m {}:
        // " plus the answer.
        pending.add(new Object[] {line.substring(line.indexOf(' ') + 1), answer});
    }

    private void report() throws Exception {
        // The system's part for the services that the app started and stopped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // The class is loaded from the intent's component and created once, with the first
                // start's intent.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Every start uses flags 0 and start id 1. The title comes from the service's last
            // foreground notification, and null is printed when there is none.
            Notification notification = shadowOf(service.withIntent(intent).startCommand(0, 1).get()).getLastForegroundNotification();
            System.out.println("service " + service.get().getClass().getSimpleName() + " started: "
                + (notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            // A stop for a class never started here finds no controller and is ignored.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("service " + service.get().getClass().getSimpleName() + " stopped");
            }
        }
        for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
            Object[] entry = it.next();
            DartExecutor.Answer answer = (DartExecutor.Answer) entry[1];
            if (answer.done) {
                System.out.println("<- " + entry[0] + ": " + answer);
                it.remove();
            }
        }
    }

    private static void step(ActivityController<MainActivity> controller, String step) throws Exception {
        MainActivity activity = controller.get();
        switch (step) {
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "stop": controller.stop(); break;
            case "start": controller.restart(); break;
            case "userLeave": controller.userLeaving(); break;
            case "pip": activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration()); break;
            case "pipExit": activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration()); break;
            // The PiP window's button: the system sends the broadcast that its action carries.
            case "pipAction": activity.pip.buildPictureInPictureParams().getActions().get(0).getActionIntent().send(); break;
            case "destroy": controller.pause().stop().destroy(); break;
            default: throw new IllegalArgumentException("Unknown lifecycle step: " + step);
        }
    }

    /** A Pigeon message: a JSON list, where an object with "mimeTypes" decodes to FileTypes. */
    static Object message(String text) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Object value : (List<?>) json(text)) {
            if (value instanceof Map && ((Map<?, ?>) value).containsKey("mimeTypes")) {
                Map<?, ?> types = (Map<?, ?>) value;
                // A missing extensions key gives an empty list, because strings returns one for
                // null.
                value = new FileTypes(strings(types.get("mimeTypes")), strings(types.get("extensions")));
            }
            values.add(value);
        }
        return values;
    }

    private static List<String> strings(Object list) {
        List<String> strings = new ArrayList<>();
        if (list != null) for (Object item : (List<?>) list) strings.add((String) item);
        return strings;
    }

    static Object json(String text) throws Exception {
        // Reads one value and ignores any text after it. Whole numbers come back as Integer when
        // they fit, so 7 matches what Map.of gives in the tests.
        return plain(new JSONTokener(text).nextValue());
    }

    /** JSON as the standard codec would decode it: maps, lists, strings, numbers, booleans. */
    static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    static Intent intent(JSONObject extras) throws Exception {
        Intent intent = new Intent();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = plain(extras.get(key));
            if (key.equals("uri")) {
                intent.setData(Uri.parse((String) value));
            } else if (key.equals("uris")) {
                ClipData clip = null;
                for (Object uri : (List<?>) value) {
                    ClipData.Item item = new ClipData.Item(Uri.parse((String) uri));
                    if (clip == null) clip = new ClipData("documents", new String[] {"*/*"}, item);
                    else clip.addItem(item);
                }
                intent.setClipData(clip);
            } else if (value instanceof List) {
                ArrayList<String> strings = new ArrayList<>();
                // Any other list becomes a string list extra with each item stringified, so
                // {"android.speech.extra.RESULTS": ["hello"]} gives a recognizer's reply.
                for (Object item : (List<?>) value) strings.add(String.valueOf(item));
                intent.putStringArrayListExtra(key, strings);
            } else {
                // Single values are always stored as strings, so {"count": 3} gives "3".
                intent.putExtra(key, String.valueOf(value));
            }
        }
        return intent;
    }
}
