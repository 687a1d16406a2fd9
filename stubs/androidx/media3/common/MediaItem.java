// Stand-in for media3's MediaItem: the media's URI and its side-loaded subtitles.
package androidx.media3.common;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

public final class MediaItem {
    /**
     * The URI and subtitles sit on the item itself, while media3 keeps them in localConfiguration,
     * which is null when no URI was set.
     */
    public final Uri uri;
    public final List<SubtitleConfiguration> subtitleConfigurations;

    private MediaItem(Uri uri, List<SubtitleConfiguration> subtitleConfigurations) {
        this.uri = uri;
        this.subtitleConfigurations = subtitleConfigurations;
    }

    public static final class Builder {
        private Uri uri;
        private List<SubtitleConfiguration> subtitles = new ArrayList<>();

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            this.subtitles = new ArrayList<>(subtitleConfigurations);
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, subtitles);
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final String label;

        private SubtitleConfiguration(Builder builder) {
            uri = builder.uri;
            mimeType = builder.mimeType;
            language = builder.language;
            label = builder.label;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String language;
            private String label;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setLanguage(String language) {
                this.language = language;
                return this;
            }

            public Builder setLabel(String label) {
                this.label = label;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
