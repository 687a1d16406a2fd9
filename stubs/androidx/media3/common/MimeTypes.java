// Stand-in for media3's MimeTypes: the names the app and the MP4 reader use.
package androidx.media3.common;

/**
 * Only these constants exist here, while media3's MimeTypes also has helpers such as isVideo.
 */
public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
    public static final String VIDEO_AV1 = "video/av01";
    public static final String VIDEO_VP9 = "video/x-vnd.on2.vp9";
    public static final String VIDEO_DOLBY_VISION = "video/dolby-vision";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String AUDIO_AC3 = "audio/ac3";
    public static final String AUDIO_E_AC3 = "audio/eac3";
    public static final String AUDIO_OPUS = "audio/opus";
    public static final String AUDIO_FLAC = "audio/flac";
    public static final String TEXT_VTT = "text/vtt";
    public static final String TEXT_SSA = "text/x-ssa";
    public static final String APPLICATION_TTML = "application/ttml+xml";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String APPLICATION_TX3G = "application/x-quicktime-tx3g";

    private MimeTypes() {
    }
}
