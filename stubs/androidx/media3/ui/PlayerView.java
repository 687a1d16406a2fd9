// Stand-in for media3's PlayerView: a FrameLayout whose content frame (exo_content_frame, the id
// the app scales) holds the video SurfaceView and the SubtitleView. A SurfaceView's holder has no
// Surface under Robolectric, so this one's surface becomes valid when the view is attached to a
// window, and is destroyed when it is detached, as a device's would.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.exoplayer.ExoPlayer;
import com.zennoto.bitbinestechnology.R;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerView extends FrameLayout {
    private final FrameLayout contentFrame;
    private final VideoSurfaceView surfaceView;
    private final SubtitleView subtitleView;
    private ExoPlayer player;
    private boolean useController = true;

    public PlayerView(Context context) {
        super(context);
        contentFrame = new FrameLayout(context);
        contentFrame.setId(R.id.exo_content_frame);
        surfaceView = new VideoSurfaceView(context);
        subtitleView = new SubtitleView(context);
        contentFrame.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean getUseController() {
        return useController;
    }

    /**
     * Only stored: there is no controller view here, while media3's PlayerView shows or hides its
     * controls by this flag.
     */
    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /** Hands the video surface to the new player and takes it back from the old one. */
    public void setPlayer(ExoPlayer player) {
        if (this.player == player) return;
        if (this.player != null) this.player.clearVideoSurfaceView(surfaceView);
        this.player = player;
        if (player != null) player.setVideoSurfaceView(surfaceView);
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    private static final class VideoSurfaceView extends SurfaceView {
        private final Holder holder = new Holder();

        VideoSurfaceView(Context context) {
            super(context);
        }

        @Override
        public SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            holder.surface = new Surface(new SurfaceTexture(false));
            for (SurfaceHolder.Callback callback : holder.callbacks) callback.surfaceCreated(holder);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            holder.frame.set(0, 0, width, height);
            if (holder.surface == null) return;
            for (SurfaceHolder.Callback callback : holder.callbacks) {
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            if (holder.surface != null) {
                for (SurfaceHolder.Callback callback : holder.callbacks) callback.surfaceDestroyed(holder);
                holder.surface.release();
                holder.surface = null;
            }
            super.onDetachedFromWindow();
        }
    }

    private static final class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        final Rect frame = new Rect();
        Surface surface;

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Always false, whereas Android's holder reports true while the surfaceCreated callbacks
         * run.
         */
        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        /**
         * Ignored, so the surface keeps the view's size; Android's holder sizes the buffer to
         * these values.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        /**
         * Always null, even with a valid surface, unlike Android's holder, which gives a canvas
         * then.
         */
        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
