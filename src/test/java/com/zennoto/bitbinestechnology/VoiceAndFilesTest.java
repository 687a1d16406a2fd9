/*
 * Robolectric tests for the voice-search method channel and the file selector's Pigeon API as
 * MainActivity handles them. Each test starts an activity, sends a call or Pigeon message through
 * dart(activity), and reads back the intent the activity started for result. It then plays the
 * recognizer's or picker's reply with callOnActivityResult and checks the Answer. An Answer stays
 * not done until that reply, a cancel or the voice timeout arrives. Request codes link replies to
 * calls: 22016 and up for recognize, and 221, 222 and 223 for openFile, openFiles and
 * getDirectoryPath.
 */
package com.zennoto.bitbinestechnology;

import static com.zennoto.bitbinestechnology.MainActivityTest.dart;
import static com.zennoto.bitbinestechnology.MainActivityTest.idle;
import static com.zennoto.bitbinestechnology.MainActivityTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import dev.flutter.packages.file_selector_android.FileResponse;
import dev.flutter.packages.file_selector_android.FileTypes;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndFilesTest {
    /**
     * Channel-name prefix of the file selector's Pigeon API. The method name is appended, and each
     * message carries its arguments as a list in parameter order.
     */
    private static final String PIGEON = "dev.flutter.pigeon.file_selector_android.FileSelectorApi.";

    /** Registers a recognizer for the speech intent, as a device that has one. */
    static void installRecognizer(Activity activity) {
        // Until this entry exists, nothing resolves the speech action, and recognize is refused
        // with voice_unavailable, as the busy-and-unavailable test shows.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.speech";
        info.activityInfo.name = "Recognizer";
        shadowOf(activity.getPackageManager())
            .addResolveInfoForIntent(new Intent("android.speech.action.RECOGNIZE_SPEECH"), info);
    }

    /**
     * Builds the data Intent a recognizer returns, with the phrases under the results extra in
     * order, best first.
     */
    private static Intent results(String... phrases) {
        return new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(Arrays.asList(phrases)));
    }

    @Test
    public void recognizeAnswersTheTrimmedTopPhraseCutTo100Characters() {
        MainActivity activity = start().get();
        installRecognizer(activity);
        // The call stays open while the recognizer runs, so the Answer comes back not done.
        DartExecutor.Answer answer = dart(activity).call("zennoto/tv_voice_search", "recognize", Map.of("requestId", 7, "locale", "en-US"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request codes count up per recognize call: 22016 first, then 22017. This lets a late
        // result be told apart from the current one.
        assertEquals(22016, started.requestCode);
        assertEquals("en-US", started.intent.getStringExtra("android.speech.extra.LANGUAGE"));
        assertFalse(answer.done);

        // Worked case: two spaces, 130 a's and one space trim to 130 a's, which are cut to the
        // first 100. The second phrase, "other", is ignored.
        shadowOf(activity).callOnActivityResult(22016, Activity.RESULT_OK, results("  " + "a".repeat(130) + " ", "other"));
        assertEquals("a".repeat(100), DartExecutor.value(answer));

        answer = dart(activity).call("zennoto/tv_voice_search", "recognize", Map.of("requestId", 8, "locale", "fr-FR"));
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(22017, started.requestCode);
        // fr-FR is not passed through as en-US was: the test expects en-IN as the language extra.
        assertEquals("en-IN", started.intent.getStringExtra("android.speech.extra.LANGUAGE"));
        // A cancelled recognizer with no data completes the call with null, not an error.
        shadowOf(activity).callOnActivityResult(22017, Activity.RESULT_CANCELED, null);
        assertTrue(answer.done);
        assertNull(DartExecutor.value(answer));
    }

    @Test
    public void cancelAndTimeoutAnswerThePendingCallWithNull() {
        MainActivity activity = start().get();
        installRecognizer(activity);
        DartExecutor.Answer pending = dart(activity).call("zennoto/tv_voice_search", "recognize", Map.of("requestId", 1));
        // Cancel matches by requestId. Cancelling 2 answers null but leaves call 1 open, and
        // cancelling 1 then completes it with null.
        assertNull(DartExecutor.value(dart(activity).call("zennoto/tv_voice_search", "cancel", Map.of("requestId", 2))));
        assertFalse(pending.done);
        assertNull(DartExecutor.value(dart(activity).call("zennoto/tv_voice_search", "cancel", Map.of("requestId", 1))));
        assertTrue(pending.done);
        assertNull(DartExecutor.value(pending));

        DartExecutor.Answer timed = dart(activity).call("zennoto/tv_voice_search", "recognize", Map.of("requestId", 3));
        // The timeout is 45,000 ms of looper time: after 44,999 ms the call is still open, and one
        // more millisecond answers it with null.
        idle(44999);
        assertFalse(timed.done);
        idle(1);
        assertNull(DartExecutor.value(timed));
        // The request code of the timed-out call is stale now.
        assertFalse(activity.getFlutterEngine().getPlugins().onActivityResult(22017, Activity.RESULT_OK, results("late")));
    }

    @Test
    public void recognizeRefusesBusyUnknownAndUnavailableRequests() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        assertEquals("error voice_unavailable: Voice search isn't installed on this TV. Use the keyboard instead.",
            DartExecutor.value(dart(activity).call("zennoto/tv_voice_search", "recognize", Map.of("requestId", 1))).toString());
        installRecognizer(activity);
        assertEquals("error invalid_request: Please select the microphone again.",
            DartExecutor.value(dart(activity).call("zennoto/tv_voice_search", "recognize", new HashMap<>())).toString());
        // This call stays open, so a recognize with another requestId gets voice_busy, and an
        // unknown method gets notImplemented.
        dart(activity).call("zennoto/tv_voice_search", "recognize", Map.of("requestId", 1));
        assertEquals("error voice_busy: Voice search is already open.",
            DartExecutor.value(dart(activity).call("zennoto/tv_voice_search", "recognize", Map.of("requestId", 2))).toString());
        assertEquals("notImplemented", DartExecutor.value(dart(activity).call("zennoto/tv_voice_search", "listen", null)).toString());

        controller.pause().stop().destroy();
        // After destroy the refusal is the unavailable-right-now message rather than voice_busy,
        // even though call 1 was never answered.
        assertEquals("error voice_unavailable: Voice search is unavailable right now. Use the keyboard instead.",
            DartExecutor.value(dart(activity).call("zennoto/tv_voice_search", "recognize", Map.of("requestId", 3))).toString());
    }

    @Test
    public void openFileAnswersACopyOfTheChosenDocumentOrNothing() throws Exception {
        MainActivity activity = start().get();
        File notes = new File(activity.getFilesDir(), "notes.txt");
        // "Film night at eight" is 19 UTF-8 bytes, which gives the size=19 checked below.
        Files.write(notes.toPath(), "Film night at eight".getBytes(StandardCharsets.UTF_8));
        // The arguments are the initial directory URI, then FileTypes. A single MIME type becomes
        // the intent's type, and the URI becomes the initial-URI extra.
        DartExecutor.Answer answer = dart(activity).message(PIGEON + "openFile",
            Arrays.asList("content://docs/root", new FileTypes(List.of("text/plain"), List.of())));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(221, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("text/plain", started.intent.getType());
        assertEquals(Uri.parse("content://docs/root"), started.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        shadowOf(activity).callOnActivityResult(221, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        FileResponse response = (FileResponse) ((List<?>) answer.value).get(0);
        // The answer is a copy: its path lies under the cache dir and holds the same bytes as
        // notes.txt. A Pigeon reply is a list whose first element is the result.
        assertTrue(response.getPath().startsWith(activity.getCacheDir().getPath()));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(Paths.get(response.getPath())));
        assertEquals("FileResponse{path=" + response.getPath() + ", mimeType=text/plain, name=notes.txt, size=19}",
            response.toString());

        answer = dart(activity).message(PIGEON + "openFile", Arrays.asList(null, new FileTypes(List.of(), List.of())));
        assertEquals("*/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        shadowOf(activity).callOnActivityResult(221, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList((Object) null), answer.value);
    }

    @Test
    public void openFilesAnswersEachDocumentAndDirectoryItsUri() {
        MainActivity activity = start().get();
        DartExecutor.Answer files = dart(activity).message(PIGEON + "openFiles",
            Arrays.asList(null, new FileTypes(List.of("image/png"), List.of("mp4"))));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Types and extensions are merged into one MIME-types extra: extension mp4 becomes
        // video/mp4, after image/png.
        assertArrayEquals(new String[] {"image/png", "video/mp4"}, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri srt = Uri.parse("content://docs/en.srt");
        Uri vtt = Uri.parse("content://docs/fr.vtt");
        // The registered streams' lengths, 89 and 80, become the sizes. The MIME types are
        // expected from the .srt and .vtt extensions.
        shadowOf(activity.getContentResolver()).registerInputStream(srt, new ByteArrayInputStream(new byte[89]));
        shadowOf(activity.getContentResolver()).registerInputStream(vtt, new ByteArrayInputStream(new byte[80]));
        ClipData clip = ClipData.newRawUri("docs", srt);
        clip.addItem(new ClipData.Item(vtt));
        Intent data = new Intent();
        data.setClipData(clip);
        // A multiple pick arrives as ClipData items, not as the data URI.
        shadowOf(activity).callOnActivityResult(222, Activity.RESULT_OK, data);
        List<?> responses = (List<?>) ((List<?>) files.value).get(0);
        assertTrue(responses.get(0).toString().endsWith("en.srt, mimeType=application/x-subrip, name=en.srt, size=89}"));
        assertTrue(responses.get(1).toString().endsWith("fr.vtt, mimeType=text/vtt, name=fr.vtt, size=80}"));

        files = dart(activity).message(PIGEON + "openFiles", Arrays.asList(null, new FileTypes(List.of(), List.of())));
        shadowOf(activity).callOnActivityResult(222, Activity.RESULT_CANCELED, null);
        // A cancelled openFiles answers an empty list, where openFile answers null.
        assertEquals(List.of(List.of()), files.value);

        DartExecutor.Answer tree = dart(activity).message(PIGEON + "getDirectoryPath", Arrays.asList((Object) null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        // getDirectoryPath answers the tree URI itself as a string, with no copy.
        shadowOf(activity).callOnActivityResult(223, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://tree/movies")));
        assertEquals(List.of("content://tree/movies"), tree.value);
    }

    @Test
    public void anUnreadableDocumentOrAPickerLaunchThatThrowsAnswersAnError() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        DartExecutor.Answer missing = dart(activity).message(PIGEON + "openFile", Arrays.asList(null, new FileTypes(List.of(), List.of())));
        shadowOf(activity).callOnActivityResult(221, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///missing/notes.txt")));
        // An unreadable file answers a Pigeon error list whose first element is the exception's
        // class name.
        assertEquals("FileNotFoundException", ((List<?>) missing.value).get(0));
        controller.pause().stop().destroy();
        DartExecutor.Answer answer = dart(activity).message(PIGEON + "getDirectoryPath", Arrays.asList((Object) null));
        // With no activity attached, the error list is the class name, the message and null
        // details.
        assertEquals(Arrays.asList("IllegalStateException", "No activity is attached", null), answer.value);
    }
}
