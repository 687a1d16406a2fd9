// Stand-in for media3's MediaLoadData.
package androidx.media3.exoplayer.source;

/**
 * Keeps only dataType, unlike media3's fuller record.
 */
public final class MediaLoadData {
    public final int dataType;

    public MediaLoadData(int dataType) {
        this.dataType = dataType;
    }
}
