// Stand-in for media3's Cue: a text or a bitmap shown for a while.
package androidx.media3.common.text;

import android.graphics.Bitmap;

public final class Cue {
    public final CharSequence text;
    public final Bitmap bitmap;

    public Cue(CharSequence text, Bitmap bitmap) {
        this.text = text;
        this.bitmap = bitmap;
    }
}
