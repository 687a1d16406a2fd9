/*
 * Handles Dart calls on the PiP method channel. An "update" call copies its playing and autoEnter
 * flags into the shared PipController. Only when that controller reports PiP support does it push
 * freshly built parameters to the activity. Any other method answers notImplemented.
 */
package app.bridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Kind 8 answers the "zennoto/pip" channel: "update" takes the playing and autoEnter flags and,
 * where PiP is supported, refreshes the activity's PiP parameters.
 */
public final class ControllerTask implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final PipController controller;

    public ControllerTask(int kind, PipController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"update".equals(call.method)) {
            result.notImplemented();
            return;
        }
        PipController pip = this.controller;
        // A missing flag counts as false.
        pip.playing = Boolean.TRUE.equals(call.argument("playing"));
        pip.autoEnterEnabled = Boolean.TRUE.equals(call.argument("autoEnter"));
        // Without support the flags are still stored, so any later parameter build uses them.
        if (pip.pipSupported) {
            pip.activity.setPictureInPictureParams(pip.buildPictureInPictureParams());
        }
        // Success carries no value, whether or not parameters were pushed.
        result.success(null);
    }
}
