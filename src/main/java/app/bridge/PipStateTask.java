/*
 * Acts on a PipController after a PiP event and tells Dart over its channel, doing nothing while
 * the controller is released.
 */
package app.bridge;

/** Case 0 handles a PiP close; any other kind reports that the app went to the background. */
public final class PipStateTask implements Runnable {
    public final int kind;
    public final PipController controller;

    public PipStateTask(PipController pip, int i) {
        this.kind = i;
        this.controller = pip;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PipController pip = this.controller;
                if (!pip.released) {
                    // Clears the playback and auto-enter flags before "close" is sent, so
                    // parameters built afterwards show Play with auto-enter off.
                    pip.pendingRestore = false;
                    pip.autoEnterEnabled = false;
                    pip.playing = false;
                    pip.channel.invokeMethod("close", null, null);
                    break;
                }
                break;
            default:
                PipController pipController = this.controller;
                // Background is reported only while PiP is not showing.
                if (!pipController.pipActive && !pipController.released) {
                    pipController.channel.invokeMethod("background", null, null);
                    break;
                }
        }
    }
}
