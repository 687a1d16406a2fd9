package app.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import F0.ResultRunnable;

/** Launches the device's normal free-form speech-recognition activity for search dictation. */
public final class VoiceSearchPlugin implements e5.c_2, f5.a_2, i5.n_2, i5.r_2 {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public f5.b_2 activityBinding;
    public int requestCounter;
    public Integer activeRequestCode;
    public Long pendingRequestId;
    public G4.i_2 pendingResult;
    public ResultRunnable timeoutTask;

    @Override
    public final void onAttachedToEngine(e5.b_2 binding) {
        E5.i_2.f(binding, "binding");
        new i5.p_2(binding.c, "zennoto/tv_voice_search").b(this);
    }

    @Override
    public final void onMethodCall(i5.m_2 call, i5.o_2 result) {
        E5.i_2.f(call, "call");
        String method = call.a;
        
        if (E5.i_2.a(method, "recognize")) {            
            // Only one recognition may be open. A second request fails instead of replacing the
            // pending result.
            if (this.pendingResult != null) {
                ((G4.i_2) result).error("voice_busy", "Voice search is already open.", null);
                return;
            }
            
            f5.b_2 binding = this.activityBinding;
            Activity activity = null;
            if (binding != null) {
                I3.i_2 bindingImpl = (I3.i_2) binding;
                activity = (Activity) bindingImpl.a;
            }
            
            if (activity == null) {
                ((G4.i_2) result).error("voice_unavailable", "Voice search is unavailable right now. Use the keyboard instead.", null);
                return;
            }

            // requestId pairs a later cancel with this request, and the call is rejected without
            // it.
            Number requestIdNumber = (Number) call.a("requestId");
            Long requestId = requestIdNumber != null ? Long.valueOf(requestIdNumber.longValue()) : null;
            if (requestId == null) {
                ((G4.i_2) result).error("invalid_request", "Please select the microphone again.", null);
                return;
            }

            // Any locale other than exactly "en-US", including a missing one, falls back to
            // "en-IN".
            String locale = "en-US";
            if (!E5.i_2.a(call.a("locale"), "en-US")) {
                locale = "en-IN";
            }
            
            Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
            intent.putExtra("android.speech.extra.LANGUAGE", locale);
            intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
            intent.putExtra("android.speech.extra.PARTIAL_RESULTS", false);
            intent.putExtra("android.speech.extra.PREFER_OFFLINE", true);
            intent.putExtra("android.speech.extra.PROMPT", "Say a movie, show, actor or studio · English");

            // Checked before any state is set, so a missing recognizer leaves nothing pending.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                ((G4.i_2) result).error("voice_unavailable", "Voice search isn't installed on this TV. Use the keyboard instead.", null);
                return;
            }
            
            // Codes cycle through 22016–22271: counter 0 gives 22016, 255 gives 22271, and 256
            // wraps back to 22016.
            int requestCode = (this.requestCounter++ % 256) + 22016;
            // Stored before launching, so the catch blocks can clear it through takePendingResult.
            this.pendingResult = (G4.i_2) result;
            this.pendingRequestId = requestId;
            this.activeRequestCode = requestCode;
            
            try {
                activity.startActivityForResult(intent, requestCode);
                // The 45-second timeout is posted only after the launch succeeded.
                ResultRunnable timeout = new ResultRunnable(10, this, requestId);
                this.handler.postDelayed(timeout, 45000L);
                this.timeoutTask = timeout;
            } catch (ActivityNotFoundException e) {
                i5.o_2 pending = takePendingResult();
                if (pending != null) ((G4.i_2) pending).error("voice_unavailable", "Voice search isn't installed on this TV. Use the keyboard instead.", null);
            } catch (SecurityException e) {
                i5.o_2 pending = takePendingResult();
                if (pending != null) ((G4.i_2) pending).error("voice_permission", "Allow microphone access for your TV's voice-search service, or use the keyboard.", null);
            }
            
        } else if (E5.i_2.a(method, "cancel")) {
            Long pendingId = this.pendingRequestId;
            Number cancelIdNumber = (Number) call.a("requestId");
            Long cancelId = cancelIdNumber != null ? Long.valueOf(cancelIdNumber.longValue()) : null;
            
            // Only a cancel carrying the pending requestId closes recognition. The cancel call
            // itself always succeeds.
            if (E5.i_2.a(pendingId, cancelId)) {
                // Must run before takePendingResult, which clears the request code that
                // finishActivity needs.
                cancelRecognition();
                i5.o_2 pending = takePendingResult();
                if (pending != null) ((G4.i_2) pending).success(null);
            }
            ((G4.i_2) result).success(null);
        } else {
            ((G4.i_2) result).notImplemented();
        }
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Integer activeCode = this.activeRequestCode;
        // Other request codes, or results arriving with nothing pending, return false so other
        // listeners can handle them.
        if (activeCode == null || requestCode != activeCode.intValue() || this.pendingResult == null) {
            return false;
        }
        
        String executeValue = null;
        // -1 is Activity.RESULT_OK. A cancelled or failed recognition answers null.
        if (resultCode == -1 && data != null) {
            ArrayList<String> matches = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            if (matches != null) {
                String topResult = (String) s5.i_2.R(matches);
                if (topResult != null) {
                    String stripped = M5.m_2.p0(topResult).toString();
                    if (stripped != null) {
                        // Cut to at most 100 characters, so a 130-character phrase keeps its first
                        // 100. An empty string answers null.
                        int limit = 100;
                        int length = stripped.length();
                        if (limit > length) limit = length;
                        
                        stripped = stripped.substring(0, limit);
                        E5.i_2.e(stripped, "substring(...)");
                        if (stripped.length() > 0) executeValue = stripped;
                    }
                }
            }
        }
        
        i5.o_2 pending = takePendingResult();
        if (pending != null) ((G4.i_2) pending).success(executeValue);
        return true;
    }

    @Override
    public final void onAttachedToActivity(f5.b_2 binding) {
        E5.i_2.f(binding, "binding");
        this.activityBinding = binding;
        ((I3.i_2) binding).g(this);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        f5.b_2 b = this.activityBinding;
        if (b != null) ((I3.i_2) b).q(this);
        this.activityBinding = null;
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(f5.b_2 binding) {
        E5.i_2.f(binding, "binding");
        onAttachedToActivity(binding);
    }

    @Override
    public final void onDetachedFromActivity() {
        // On final detach the recognizer is closed and any pending call gets null instead of
        // waiting for the timeout.
        cancelRecognition();
        i5.o_2 pending = takePendingResult();
        if (pending != null) ((G4.i_2) pending).success(null);
        f5.b_2 b = this.activityBinding;
        if (b != null) ((I3.i_2) b).q(this);
        this.activityBinding = null;
    }

    public final void cancelRecognition() {
        Number code = this.activeRequestCode;
        if (code != null) {
            int value = code.intValue();
            try {
                f5.b_2 b = this.activityBinding;
                if (b != null) {
                    Activity act = (Activity) ((I3.i_2) b).a;
                    if (act != null) act.finishActivity(value);
                }
            } catch (Throwable error) {
                Z1.l_2.f(error);
            }
        }
    }

    /**
     * Clears the timeout and all request state, then hands back the result. A second call returns
     * null, so each request is answered at most once.
     */
    public final i5.o_2 takePendingResult() {
        ResultRunnable timeout = this.timeoutTask;
        if (timeout != null) this.handler.removeCallbacks(timeout);
        
        this.timeoutTask = null;
        G4.i_2 result = this.pendingResult;
        this.pendingResult = null;
        this.pendingRequestId = null;
        this.activeRequestCode = null;
        return result;
    }
}
