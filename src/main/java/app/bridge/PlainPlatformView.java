/*
 * Exposes a ready-made View to Flutter as a platform view; dispose releases nothing, so cleanup
 * stays with the view's owner.
 */
package app.bridge;

import android.view.View;

public final class PlainPlatformView implements io.flutter.plugin.platform.PlatformView {
    public final View view;

    public PlainPlatformView(View view) {
        this.view = view;
    }

    @Override
    public void dispose() {
    }

    @Override
    public View getView() {
        return this.view;
    }
}
