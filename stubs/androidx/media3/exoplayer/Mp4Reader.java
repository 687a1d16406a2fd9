// Part of the media3 stand-in: reads the track list of an MP4 file from its boxes (moov, trak,
// tkhd, mdhd, hdlr, stsd and the sample entry's colr). Samples are not decoded.
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.TrackGroup;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds moov, takes the movie duration from mvhd, then turns each trak that has an mdia box whose
 * handler is video, sound or text into a one-format TrackGroup with ids counted from 1 in file
 * order. Any box that overruns its parent ends in ParserException. Unlike media3's Mp4Extractor,
 * codecs is the bare sample entry type, such as avc1 rather than a profile string, and the mime
 * type comes from that type alone.
 */
final class Mp4Reader {
    long durationMs = C.TIME_UNSET;
    final List<TrackGroup> groups = new ArrayList<>();

    Mp4Reader(byte[] data) throws ParserException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        try {
            int moov = find(buffer, 0, data.length, "moov");
            if (moov < 0) throw new ParserException("No moov box");
            int moovEnd = moov + buffer.getInt(moov);
            int mvhd = find(buffer, moov + 8, moovEnd, "mvhd");
            if (mvhd >= 0) {
                boolean v1 = buffer.get(mvhd + 8) == 1;
                long timescale = buffer.getInt(mvhd + (v1 ? 28 : 20)) & 0xffffffffL;
                long duration = v1 ? buffer.getLong(mvhd + 32) : buffer.getInt(mvhd + 24) & 0xffffffffL;
                if (timescale > 0) durationMs = duration * 1000 / timescale;
            }
            for (int at = moov + 8; at + 8 <= moovEnd; at += size(buffer, at, moovEnd)) {
                if (type(buffer, at).equals("trak")) readTrack(buffer, at, at + size(buffer, at, moovEnd));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new ParserException("Malformed MP4: " + e.getMessage());
        }
    }

    private void readTrack(ByteBuffer buffer, int start, int end) throws ParserException {
        int width = 0;
        int height = 0;
        int tkhd = find(buffer, start + 8, end, "tkhd");
        if (tkhd >= 0) {
            int sizes = tkhd + (buffer.get(tkhd + 8) == 1 ? 96 : 84);
            width = buffer.getInt(sizes) >>> 16;
            height = buffer.getInt(sizes + 4) >>> 16;
        }
        int mdia = find(buffer, start + 8, end, "mdia");
        if (mdia < 0) return;
        int mdiaEnd = mdia + buffer.getInt(mdia);
        String language = null;
        int mdhd = find(buffer, mdia + 8, mdiaEnd, "mdhd");
        if (mdhd >= 0) language = language(buffer.getShort(mdhd + (buffer.get(mdhd + 8) == 1 ? 40 : 28)));
        int hdlr = find(buffer, mdia + 8, mdiaEnd, "hdlr");
        String handler = hdlr < 0 ? "" : type(buffer, hdlr + 12);
        int trackType = handler.equals("vide") ? C.TRACK_TYPE_VIDEO : handler.equals("soun") ? C.TRACK_TYPE_AUDIO
            : handler.equals("text") || handler.equals("sbtl") || handler.equals("subt") ? C.TRACK_TYPE_TEXT
            : C.TRACK_TYPE_UNKNOWN;
        if (trackType == C.TRACK_TYPE_UNKNOWN) return;
        int minf = find(buffer, mdia + 8, mdiaEnd, "minf");
        int stbl = minf < 0 ? -1 : find(buffer, minf + 8, minf + buffer.getInt(minf), "stbl");
        int stsd = stbl < 0 ? -1 : find(buffer, stbl + 8, stbl + buffer.getInt(stbl), "stsd");
        if (stsd < 0) throw new ParserException("Track without sample description");
        int entry = stsd + 16;
        String sampleType = type(buffer, entry);
        Format.Builder format = new Format.Builder()
            .setId(Integer.toString(groups.size() + 1))
            .setLanguage(language)
            .setCodecs(sampleType.trim())
            .setSampleMimeType(mimeType(sampleType));
        if (trackType == C.TRACK_TYPE_VIDEO) {
            format.setWidth(width > 0 ? width : buffer.getShort(entry + 32) & 0xffff);
            format.setHeight(height > 0 ? height : buffer.getShort(entry + 34) & 0xffff);
            int entryEnd = entry + buffer.getInt(entry);
            int colr = find(buffer, entry + 86, entryEnd, "colr");
            if (colr >= 0 && type(buffer, colr + 4).equals("nclx")) {
                format.setColorInfo(new ColorInfo(colorSpace(buffer.getShort(colr + 12)), transfer(buffer.getShort(colr + 14))));
            }
        } else if (trackType == C.TRACK_TYPE_AUDIO) {
            format.setChannelCount(buffer.getShort(entry + 24) & 0xffff);
            format.setSampleRate(buffer.getInt(entry + 32) >>> 16);
        }
        groups.add(new TrackGroup(trackType, format.build()));
    }

    /** The offset of the first box of that type in [start, end), or -1. */
    private static int find(ByteBuffer buffer, int start, int end, String type) {
        for (int at = start; at + 8 <= end; at += size(buffer, at, end)) {
            if (type(buffer, at).equals(type)) return at;
        }
        return -1;
    }

    private static int size(ByteBuffer buffer, int at, int end) {
        long size = buffer.getInt(at) & 0xffffffffL;
        if (size == 0) return end - at;
        if (size == 1) size = buffer.getLong(at + 8);
        if (size < 8 || at + size > end) throw new IndexOutOfBoundsException("Box size " + size + " at " + at);
        return (int) size;
    }

    private static String type(ByteBuffer buffer, int at) {
        byte[] type = new byte[4];
        for (int i = 0; i < 4; i++) type[i] = buffer.get(at + 4 + i);
        return new String(type, StandardCharsets.ISO_8859_1);
    }

    /** mdhd packs three letters in five bits each; "und" means none. */
    private static String language(short packed) {
        char[] letters = {(char) (((packed >> 10) & 0x1f) + 0x60), (char) (((packed >> 5) & 0x1f) + 0x60),
            (char) ((packed & 0x1f) + 0x60)};
        String code = new String(letters);
        if (code.equals("und") || !code.matches("[a-z]{3}")) return null;
        for (String two : Locale.getISOLanguages()) {
            if (new Locale(two).getISO3Language().equals(code)) return two;
        }
        return code;
    }

    private static String mimeType(String sampleType) {
        switch (sampleType) {
            case "avc1": case "avc3": return MimeTypes.VIDEO_H264;
            case "hvc1": case "hev1": return MimeTypes.VIDEO_H265;
            case "dvh1": case "dvhe": case "dvav": case "dva1": return MimeTypes.VIDEO_DOLBY_VISION;
            case "av01": return MimeTypes.VIDEO_AV1;
            case "vp09": return MimeTypes.VIDEO_VP9;
            case "mp4a": return MimeTypes.AUDIO_AAC;
            case "ac-3": return MimeTypes.AUDIO_AC3;
            case "ec-3": return MimeTypes.AUDIO_E_AC3;
            case "Opus": return MimeTypes.AUDIO_OPUS;
            case "fLaC": return MimeTypes.AUDIO_FLAC;
            case "tx3g": return MimeTypes.APPLICATION_TX3G;
            case "wvtt": return MimeTypes.TEXT_VTT;
            default: return null;
        }
    }

    /** ISO/IEC 23091-2 transfer characteristics. */
    private static int transfer(short code) {
        // Codes other than 16 and 18 give SDR here, whereas media3's ColorInfo mapping gives
        // NO_VALUE for codes it does not know.
        switch (code) {
            case 16: return C.COLOR_TRANSFER_ST2084;
            case 18: return C.COLOR_TRANSFER_HLG;
            default: return C.COLOR_TRANSFER_SDR;
        }
    }

    private static int colorSpace(short primaries) {
        // Primaries other than 9, 5 and 6 fall back to BT709, whereas media3 also maps 4 and 7 to
        // BT601 and gives NO_VALUE for unknown codes.
        switch (primaries) {
            case 9: return C.COLOR_SPACE_BT2020;
            case 5: case 6: return C.COLOR_SPACE_BT601;
            default: return C.COLOR_SPACE_BT709;
        }
    }
}
