// Stand-in for media3's SubtitleView: the view that shows cues, at a fraction of its height.
package androidx.media3.ui;

import android.content.Context;
import android.view.View;

/**
 * Holds the size only and draws no cues, unlike media3's.
 */
public final class SubtitleView extends View {
    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;
    private float textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;

    public SubtitleView(Context context) {
        super(context);
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        textSizeFraction = fractionOfHeight;
        invalidate();
    }

    public float getFractionalTextSize() {
        return textSizeFraction;
    }
}
