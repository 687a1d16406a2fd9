// Stand-in for media3's MatroskaExtractor: its flag.
package androidx.media3.extractor.mkv;

public final class MatroskaExtractor {
    public static final int FLAG_DISABLE_SEEK_FOR_CUES = 1;

    private MatroskaExtractor() {
    }
}
