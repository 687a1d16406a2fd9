// Stand-in for media3's PlaybackParameters.
package androidx.media3.common;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f, 1f);
    public final float speed;
    public final float pitch;

    /**
     * Media3 also has a speed-only constructor, which this stub lacks.
     */
    public PlaybackParameters(float speed, float pitch) {
        if (!(speed > 0) || !(pitch > 0)) throw new IllegalArgumentException("speed and pitch must be positive");
        this.speed = speed;
        this.pitch = pitch;
    }
}
