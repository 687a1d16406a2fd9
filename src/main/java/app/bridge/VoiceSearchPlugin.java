/*
 * Runs one speech-recognition request at a time for the "zennoto/tv_voice_search" channel. A
 * "recognize" call first checks that no request is pending and an activity is attached, then
 * builds a single-result free-form recognition intent. It records the Dart result, request ID and
 * a request code, starts the recognizer, and posts a delayed task 45 seconds out.
 * onActivityResult, a matching "cancel", leaving the activity and a launch failure all answer
 * through takePendingResult, which cancels the delayed task and clears the pending state.
 */
package app.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.runnables.ResultRunnable;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Launches the device's normal free-form speech-recognition activity for search dictation. */
public final class VoiceSearchPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ActivityPluginBinding activityBinding;
    /**
     * Only ever incremented; its value modulo 256 picks the request code.
     */
    public int requestCounter;
    /**
     * These four fields describe the one open request, and takePendingResult clears them all
     * together.
     */
    public Integer activeRequestCode;
    public Long pendingRequestId;
    public MethodChannel.Result pendingResult;
    public ResultRunnable timeoutTask;

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        new MethodChannel(binding.getBinaryMessenger(), "zennoto/tv_voice_search").setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        
        if (Intrinsics.areEqual(method, "recognize")) {
            // A second recognize while one is open is refused rather than replacing the stored
            // result.
            if (this.pendingResult != null) {
                result.error("voice_busy", "Voice search is already open.", null);
                return;
            }
            
            ActivityPluginBinding binding = this.activityBinding;
            Activity activity = null;
            if (binding != null) {
                activity = binding.getActivity();
            }
            
            if (activity == null) {
                result.error("voice_unavailable", "Voice search is unavailable right now. Use the keyboard instead.", null);
                return;
            }

            // Dart may send the ID as any number type, so it is widened to long; a missing ID is
            // rejected before any state changes.
            Number requestIdNumber = (Number) call.argument("requestId");
            Long requestId = requestIdNumber != null ? Long.valueOf(requestIdNumber.longValue()) : null;
            if (requestId == null) {
                result.error("invalid_request", "Please select the microphone again.", null);
                return;
            }

            String locale = "en-US";
            // Any locale other than exactly "en-US", a missing one included, falls back to
            // "en-IN".
            if (!Intrinsics.areEqual(call.argument("locale"), "en-US")) {
                locale = "en-IN";
            }
            
            Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
            intent.putExtra("android.speech.extra.LANGUAGE", locale);
            intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
            intent.putExtra("android.speech.extra.PARTIAL_RESULTS", false);
            intent.putExtra("android.speech.extra.PREFER_OFFLINE", true);
            intent.putExtra("android.speech.extra.PROMPT", "Say a movie, show, actor or studio · English");

            // Checked before any state is recorded, so a device with no recognizer gets an error
            // without leaving a request open.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                result.error("voice_unavailable", "Voice search isn't installed on this TV. Use the keyboard instead.", null);
                return;
            }
            
            // Codes cycle through 22016 to 22271; the fourth request (counter 3) uses 22019, and
            // the 257th (counter 256) wraps back to 22016.
            int requestCode = (this.requestCounter++ % 256) + 22016;
            // State is stored before the launch so the catch blocks can clear it through
            // takePendingResult and answer this same result.
            this.pendingResult = result;
            this.pendingRequestId = requestId;
            this.activeRequestCode = requestCode;
            
            try {
                activity.startActivityForResult(intent, requestCode);
                ResultRunnable timeout = new ResultRunnable(10, this, requestId);
                // Posted only after a successful launch and tied to this request ID;
                // takePendingResult removes it if the request ends first.
                this.handler.postDelayed(timeout, 45000L);
                this.timeoutTask = timeout;
            } catch (ActivityNotFoundException e) {
                MethodChannel.Result pending = takePendingResult();
                if (pending != null) pending.error("voice_unavailable", "Voice search isn't installed on this TV. Use the keyboard instead.", null);
            } catch (SecurityException e) {
                MethodChannel.Result pending = takePendingResult();
                if (pending != null) pending.error("voice_permission", "Allow microphone access for your TV's voice-search service, or use the keyboard.", null);
            }
            
        } else if (Intrinsics.areEqual(method, "cancel")) {
            Long pendingId = this.pendingRequestId;
            Number cancelIdNumber = (Number) call.argument("requestId");
            Long cancelId = cancelIdNumber != null ? Long.valueOf(cancelIdNumber.longValue()) : null;
            
            // Only a cancel for the open request finishes the recognizer and answers the recognize
            // call with null; a stale or unknown ID changes nothing.
            if (Intrinsics.areEqual(pendingId, cancelId)) {
                cancelRecognition();
                MethodChannel.Result pending = takePendingResult();
                if (pending != null) pending.success(null);
            }
            // The cancel call itself is answered with null whether or not it matched.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Integer activeCode = this.activeRequestCode;
        // Returning false leaves results for other request codes, or ones arriving after the
        // request ended, to other listeners.
        if (activeCode == null || requestCode != activeCode.intValue() || this.pendingResult == null) {
            return false;
        }
        
        String executeValue = null;
        // -1 is RESULT_OK; a cancelled or failed recognizer, or one with no data, answers null.
        if (resultCode == -1 && data != null) {
            ArrayList<String> matches = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            if (matches != null) {
                String topResult = CollectionsKt.firstOrNull(matches);
                if (topResult != null) {
                    String stripped = StringsKt.trim((CharSequence) topResult).toString();
                    if (stripped != null) {
                        // Caps the trimmed top match at 100 characters: a 130-character transcript
                        // is cut to its first 100, and one that is empty after trimming answers
                        // null.
                        int limit = 100;
                        int length = stripped.length();
                        if (limit > length) limit = length;
                        
                        stripped = stripped.substring(0, limit);
                        Intrinsics.checkNotNullExpressionValue(stripped, "substring(...)");
                        if (stripped.length() > 0) executeValue = stripped;
                    }
                }
            }
        }
        
        MethodChannel.Result pending = takePendingResult();
        if (pending != null) pending.success(executeValue);
        return true;
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.activityBinding = binding;
        binding.addActivityResultListener(this);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        ActivityPluginBinding b = this.activityBinding;
        if (b != null) b.removeActivityResultListener(this);
        this.activityBinding = null;
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        onAttachedToActivity(binding);
    }

    @Override
    public final void onDetachedFromActivity() {
        // Leaving the activity for good closes the recognizer first, then answers any open request
        // with null.
        cancelRecognition();
        MethodChannel.Result pending = takePendingResult();
        if (pending != null) pending.success(null);
        ActivityPluginBinding b = this.activityBinding;
        if (b != null) b.removeActivityResultListener(this);
        this.activityBinding = null;
    }

    /**
     * Finishes the recognizer activity started with the active request code; with no open request
     * or no activity it does nothing, and it leaves the pending state for takePendingResult to
     * clear.
     */
    public final void cancelRecognition() {
        Number code = this.activeRequestCode;
        if (code != null) {
            int value = code.intValue();
            try {
                ActivityPluginBinding b = this.activityBinding;
                if (b != null) {
                    Activity act = b.getActivity();
                    if (act != null) act.finishActivity(value);
                }
            } catch (Throwable error) {
                // A recognizer that cannot be finished is left open; the call is still answered.
            }
        }
    }

    /**
     * Hands out the waiting result at most once: afterwards the fields are null, so a later path
     * ending the same request gets null and answers nothing.
     */
    public final MethodChannel.Result takePendingResult() {
        ResultRunnable timeout = this.timeoutTask;
        if (timeout != null) this.handler.removeCallbacks(timeout);
        
        this.timeoutTask = null;
        MethodChannel.Result result = this.pendingResult;
        this.pendingResult = null;
        this.pendingRequestId = null;
        this.activeRequestCode = null;
        return result;
    }
}
