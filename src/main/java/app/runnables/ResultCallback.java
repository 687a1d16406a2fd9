/*
 * Recreates MainActivity when run: the activity is torn down and built again.
 */
package app.runnables;

import com.zennoto.bitbinestechnology.MainActivity;

/** Kind 8 recreates the activity. */
public final class ResultCallback implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ResultCallback(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.recreate();
    }
}
