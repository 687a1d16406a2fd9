// Stand-in for media3's DefaultRenderersFactory: the decoder fallback setting.
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory {
    public boolean enableDecoderFallback;

    /**
     * The context is ignored, while media3 keeps it for building renderers.
     */
    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        this.enableDecoderFallback = enableDecoderFallback;
        return this;
    }
}
