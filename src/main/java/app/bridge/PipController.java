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

import C0.ControllerTask;
import D1.PipApi;

import com.zennoto.bitbinestechnology.MainActivity;

/**
 * Picture-in-Picture support for the player: talks to Dart over the "zennoto/pip" channel and builds
 * the PiP parameters with a play/pause remote action.
 */
public final class PipController {
    public final MainActivity activity;
    public final i5.p_2 channel;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final boolean pipSupported;
    // While set, queued state callbacks do nothing.
    public boolean released = true;

    public boolean playing = false;
    public boolean pipActive = false;
    public boolean pendingRestore = false;
    public boolean autoEnterEnabled = false;

    public final String pipAction;
    public final r2.c_2 actionReceiver;

    public PipController(MainActivity activity, A.g_2 messenger, boolean isMiniPlayerEnabled) {
        E5.i_2.f(activity, "activity");
        E5.i_2.f(messenger, "messenger");
        this.activity = activity;
        this.channel = new i5.p_2(messenger, "zennoto/pip");
        // PiP is offered only without the mini player, on API 26 or later, and when the device
        // declares the PiP feature.
        this.pipSupported = !isMiniPlayerEnabled 
                && Build.VERSION.SDK_INT >= 26 &&
                activity.getPackageManager().hasSystemFeature("android.software.picture_in_picture");

        this.pipAction = g0.k.i(activity.getPackageName(), ".PIP_PLAYBACK");
        this.actionReceiver = new r2.c_2(1, this);

        // Registered only when PiP is supported, so on other devices no play/pause broadcast is
        // received.
        if (this.pipSupported) {
            y.d_2.d(activity, this.actionReceiver, new IntentFilter(this.pipAction), 4);
        }
            
        this.channel.b(new ControllerTask(8, this));
    }

    public final PictureInPictureParams buildPictureInPictureParams() {
        Rect sourceRect = new Rect();
        MainActivity mainActivity = this.activity;
        mainActivity.getWindow().getDecorView().getGlobalVisibleRect(sourceRect);
        // setPackage keeps the play/pause broadcast inside this app.
        Intent setPackage = new Intent(this.pipAction).setPackage(mainActivity.getPackageName());
        E5.i_2.e(setPackage, "setPackage(...)");
        // The fixed request code 620 makes every rebuild address the same PendingIntent for this
        // action.
        PendingIntent broadcast = PendingIntent.getBroadcast(mainActivity, 620, setPackage, 201326592);
        PipApi.prepare();
        // The button shows the next action: Pause while playing, Play otherwise.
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
            .setActions(com.google.android.gms.internal.cast.n_2.D(createAction));
        // Set only when the decor view has a visible area. An empty rect is left out.
        if (!sourceRect.isEmpty()) {
            PipApi.setSourceRect(newBuilder, sourceRect);
        }
        // Auto-enter exists only from API 31, and it is requested only while enabled and playing.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            A.f_2.t(newBuilder.setAutoEnterEnabled(this.autoEnterEnabled && this.playing));            
        }
        
        PictureInPictureParams build = newBuilder.build();
        E5.i_2.e(build, "build(...)");
        return build;
    }
}
