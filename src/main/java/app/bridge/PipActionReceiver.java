/*
 * Receives the PiP window's play/pause broadcast and keeps three things in step: the shared
 * PipController's playing flag, the playback state Dart is told, and the PiP buttons.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Kind 1 takes the PiP window's play/pause action: it flips playing, tells Dart "play" or "pause",
 * and refreshes the PiP parameters so the button shows the next action.
 */
public final class PipActionReceiver extends BroadcastReceiver {
    public final int kind;
    public final PipController controller;

    public PipActionReceiver(int kind, PipController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        PipController pip = this.controller;
        // Flipping first means Dart hears the new state: playing false becomes true, and Dart gets
        // "play".
        pip.playing = !pip.playing;
        pip.channel.invokeMethod(pip.playing ? "play" : "pause", null);
        // Built after the flip, so the parameters reflect the state Dart was just told.
        pip.activity.setPictureInPictureParams(pip.buildPictureInPictureParams());
    }
}
