/*
 * Holds the player's picture-in-picture state and builds the window parameters for it. The
 * constructor decides once whether PiP is supported. Only in that case does it register a
 * non-exported receiver for the app-specific playback action, and it hands calls on the
 * "zennoto/pip" channel to a ControllerTask. buildPictureInPictureParams reads the playing and
 * autoEnterEnabled flags on every call, so the play/pause button and auto-enter follow the current
 * state. Tasks such as PipStateTask change these flags and report back over the same channel.
 */
package app.bridge;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;

import androidx.core.content.ContextCompat;
import com.zennoto.bitbinestechnology.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.Collections;
import kotlin.jvm.internal.Intrinsics;

/**
 * Picture-in-Picture support for the player: talks to Dart over the "zennoto/pip" channel and builds
 * the PiP parameters with a play/pause remote action.
 */
public final class PipController {
    public final MainActivity activity;
    public final MethodChannel channel;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final boolean pipSupported;
    // While set, queued state callbacks do nothing.
    public boolean released = true;

    public boolean playing = false;
    public boolean pipActive = false;
    public boolean pendingRestore = false;
    public boolean autoEnterEnabled = false;

    public final String pipAction;
    public final PipActionReceiver actionReceiver;

    public PipController(MainActivity activity, BinaryMessenger messenger, boolean isMiniPlayerEnabled) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "zennoto/pip");
        // Supported only when the mini player is off, the OS is API 26 or newer, and the device
        // declares the PiP feature; the result is fixed for the controller's life.
        this.pipSupported = !isMiniPlayerEnabled 
                && Build.VERSION.SDK_INT >= 26 &&
                activity.getPackageManager().hasSystemFeature("android.software.picture_in_picture");

        // For a package named a.b the action is "a.b.PIP_PLAYBACK", so the filter and the pending
        // intent agree on one app-specific action.
        this.pipAction = activity.getPackageName().concat(".PIP_PLAYBACK");
        this.actionReceiver = new PipActionReceiver(1, this);

        if (this.pipSupported) {
            ContextCompat.registerReceiver(activity, this.actionReceiver, new IntentFilter(this.pipAction), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
            
        this.channel.setMethodCallHandler(new ControllerTask(8, this));
    }

    public final PictureInPictureParams buildPictureInPictureParams() {
        Rect sourceRect = new Rect();
        MainActivity mainActivity = this.activity;
        mainActivity.getWindow().getDecorView().getGlobalVisibleRect(sourceRect);
        // The explicit package keeps the play/pause broadcast inside this app, and the fixed
        // request code 620 with FLAG_UPDATE_CURRENT reuses one pending intent across rebuilds.
        Intent setPackage = new Intent(this.pipAction).setPackage(mainActivity.getPackageName());
        Intrinsics.checkNotNullExpressionValue(setPackage, "setPackage(...)");
        PendingIntent broadcast = PendingIntent.getBroadcast(mainActivity, 620, setPackage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PipApi.prepare();
        Icon createWithResource = Icon.createWithResource(mainActivity, 
            this.playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            
        RemoteAction createAction = PipApi.createAction(
            createWithResource, 
            this.playing ? "Pause" : "Play", 
            this.playing ? "Pause" : "Play", 
            broadcast
        );
        PictureInPictureParams.Builder newBuilder = PipApi.newBuilder()
            .setAspectRatio(new Rational(16, 9))
            .setActions(Collections.singletonList(createAction));
        // An empty rect, as when the decor view has no visible area, is left out rather than
        // passed as the source area.
        if (!sourceRect.isEmpty()) {
            PipApi.setSourceRect(newBuilder, sourceRect);
        }
        // Auto-enter exists only from API 31, and it is on only while both autoEnterEnabled and
        // playing are true, so a paused player is never set to enter PiP by itself.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            newBuilder.setAutoEnterEnabled(this.autoEnterEnabled && this.playing);
        }
        
        PictureInPictureParams build = newBuilder.build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        return build;
    }
}
