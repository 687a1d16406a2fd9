// Stand-in for media3's Format: what a track carries.
package androidx.media3.common;

/**
 * Keeps only a few of media3's Format fields.
 */
public final class Format {
    public static final int NO_VALUE = -1;
    public final String id;
    public final String label;
    public final String language;
    public final String codecs;
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final ColorInfo colorInfo;
    public final int channelCount;
    public final int sampleRate;

    private Format(Builder builder) {
        id = builder.id;
        label = builder.label;
        // The language is stored as given, while media3's Format normalizes it (a three-letter
        // code such as eng becomes en).
        language = builder.language;
        codecs = builder.codecs;
        sampleMimeType = builder.sampleMimeType;
        width = builder.width;
        height = builder.height;
        colorInfo = builder.colorInfo;
        channelCount = builder.channelCount;
        sampleRate = builder.sampleRate;
    }

    public static final class Builder {
        private String id;
        private String label;
        private String language;
        private String codecs;
        private String sampleMimeType;
        private int width = NO_VALUE;
        private int height = NO_VALUE;
        private ColorInfo colorInfo;
        private int channelCount = NO_VALUE;
        private int sampleRate = NO_VALUE;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setCodecs(String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setColorInfo(ColorInfo colorInfo) {
            this.colorInfo = colorInfo;
            return this;
        }

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
