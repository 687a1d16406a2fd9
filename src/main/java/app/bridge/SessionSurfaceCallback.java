/*
 * Relays surface lifecycle events for one session's SurfaceHolder to its HdrSession and logs each
 * one with the session id. Both creation and every size or format change call tryPrepare, so
 * preparation is retried whenever the surface may have become usable. Destruction is only logged
 * and does not touch the session.
 */
package app.bridge;

import android.util.Log;
import android.view.SurfaceHolder;

import kotlin.jvm.internal.Intrinsics;

public final class SessionSurfaceCallback implements SurfaceHolder.Callback {
    public final int sessionId;
    public final HdrSession session;

    public SessionSurfaceCallback(int sessionId, HdrSession session) {
        this.sessionId = sessionId;
        this.session = session;
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Fails fast when the holder is null, before anything is logged.
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        Log.i("SampleTvHdr", "Surface changed session=" + this.sessionId + " size=" + width + 'x' + height);
        // Creation and change both land here, so a new surface usually triggers tryPrepare twice
        // and the session must tolerate repeat calls.
        this.session.tryPrepare();
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        // The surface's validity is logged because tryPrepare runs whether or not the surface is
        // usable yet.
        Log.i("SampleTvHdr", "Surface created session=" + this.sessionId + " valid=" + surfaceHolder.getSurface().isValid());
        this.session.tryPrepare();
    }

    @Override // android.view.SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        Log.i("SampleTvHdr", "Surface destroyed session=" + this.sessionId);
    }
}
