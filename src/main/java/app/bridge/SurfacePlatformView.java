/*
 * Hosts a session's PlayerView as a Flutter platform view and undoes the wiring on dispose. It
 * removes the surface callback so later surface events no longer reach the session, then detaches
 * the player from the view. It clears the session's view reference only if that reference still
 * points at this view.
 */
package app.bridge;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.ui.PlayerView;
import io.flutter.plugin.platform.PlatformView;

public final class SurfacePlatformView implements PlatformView {
    public final PlayerView player;
    public final SurfaceView surfaceView;
    public final SessionSurfaceCallback surfaceCallback;
    public final HdrSession session;

    public SurfacePlatformView(PlayerView player, SurfaceView surfaceView, SessionSurfaceCallback surfaceCallback, HdrSession session) {
        this.player = player;
        this.surfaceView = surfaceView;
        this.surfaceCallback = surfaceCallback;
        this.session = session;
    }

    @Override
    public void dispose() {
        SurfaceView surfaceView = this.surfaceView;
        // The surface view or its holder may be null, in which case the callback removal is
        // skipped and the rest of dispose still runs.
        if (surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder != null) {
                holder.removeCallback(this.surfaceCallback);
            }
        }
        this.player.setPlayer(null);
        // A session may already have moved to a newer PlayerView; the identity check keeps that
        // newer reference instead of nulling it.
        if (this.session.playerView == this.player) {
            this.session.playerView = null;
        }
    }

    @Override
    public View getView() {
        return this.player;
    }
}
