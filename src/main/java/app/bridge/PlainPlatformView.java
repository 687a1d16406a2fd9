package app.bridge;

import android.view.View;

/**
 * Wraps a view it did not create. `dispose` does nothing, so the view stays with its creator.
 */
public final class PlainPlatformView implements io.flutter.plugin.platform.f_2 {
    public final View view;

    public PlainPlatformView(View view) {
        this.view = view;
    }

    @Override // io.flutter.plugin.platform.f_2
    public void dispose() {
    }

    @Override // io.flutter.plugin.platform.f_2
    public View getView() {
        return this.view;
    }
}
