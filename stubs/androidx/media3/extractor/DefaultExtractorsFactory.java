// Stand-in for media3's DefaultExtractorsFactory: the MP4 reader of the player stand-in reads
// MP4 only; the Matroska flags are kept as set.
package androidx.media3.extractor;

public final class DefaultExtractorsFactory {
    public int matroskaFlags;

    public synchronized DefaultExtractorsFactory setMatroskaExtractorFlags(int flags) {
        this.matroskaFlags = flags;
        return this;
    }
}
