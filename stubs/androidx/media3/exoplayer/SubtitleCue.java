// Part of the media3 stand-in: the cues of a SubRip or WebVTT file, each with its times and text.
package androidx.media3.exoplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SubtitleCue {
    private static final Pattern TIMING = Pattern.compile(
        "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{3})");

    final long startMs;
    final long endMs;
    final String text;

    private SubtitleCue(long startMs, long endMs, String text) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }

    /** The cues in the order given: a timing line, then text lines up to a blank line. */
    static List<SubtitleCue> parse(String file) {
        List<SubtitleCue> cues = new ArrayList<>();
        String[] lines = file.replace("\r", "").split("\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher timing = TIMING.matcher(lines[i]);
            if (!timing.find()) continue;
            StringBuilder text = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                if (text.length() > 0) text.append('\n');
                text.append(lines[++i].trim());
            }
            cues.add(new SubtitleCue(millis(timing, 1), millis(timing, 5), text.toString()));
        }
        return cues;
    }

    private static long millis(Matcher timing, int group) {
        long hours = timing.group(group) == null ? 0 : Long.parseLong(timing.group(group));
        return ((hours * 60 + Long.parseLong(timing.group(group + 1))) * 60 + Long.parseLong(timing.group(group + 2))) * 1000
            + Long.parseLong(timing.group(group + 3));
    }
}
