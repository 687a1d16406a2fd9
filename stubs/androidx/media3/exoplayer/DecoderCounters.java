// Stand-in for media3's DecoderCounters.
package androidx.media3.exoplayer;

/**
 * Media3 keeps many more counters.
 */
public final class DecoderCounters {
    public int queuedInputBufferCount;
    public int renderedOutputBufferCount;

    public synchronized void ensureUpdated() {
    }
}
