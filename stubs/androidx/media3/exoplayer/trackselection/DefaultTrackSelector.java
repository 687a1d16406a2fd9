// Stand-in for media3's DefaultTrackSelector: its parameters and their builder.
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DefaultTrackSelector {
    /**
     * The constructor is private here, so no selector can be made, whereas media3's
     * DefaultTrackSelector has public constructors taking a Context.
     */
    private DefaultTrackSelector() {
    }

    /**
     * Only the video size cap, audio language, disabled track types and overrides are kept, a
     * small subset of media3's parameters.
     */
    public static final class Parameters extends TrackSelectionParameters {
        public static final Parameters DEFAULT = new Builder().build();

        Parameters(Builder builder) {
            super(builder.maxVideoWidth, builder.maxVideoHeight, builder.preferredAudioLanguage,
                builder.disabledTrackTypes, builder.overrides);
        }

        public Builder buildUpon() {
            return new Builder(this);
        }

        public static final class Builder {
            private int maxVideoWidth = Integer.MAX_VALUE;
            private int maxVideoHeight = Integer.MAX_VALUE;
            private String preferredAudioLanguage;
            private final Set<Integer> disabledTrackTypes = new HashSet<>();
            private final Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();

            public Builder() {
            }

            Builder(Parameters parameters) {
                maxVideoWidth = parameters.maxVideoWidth;
                maxVideoHeight = parameters.maxVideoHeight;
                preferredAudioLanguage = parameters.preferredAudioLanguage;
                disabledTrackTypes.addAll(parameters.disabledTrackTypes);
                overrides.putAll(parameters.overrides);
            }

            public Builder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
                this.maxVideoWidth = maxVideoWidth;
                this.maxVideoHeight = maxVideoHeight;
                return this;
            }

            public Builder setPreferredAudioLanguage(String preferredAudioLanguage) {
                this.preferredAudioLanguage = preferredAudioLanguage;
                return this;
            }

            public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
                if (disabled) disabledTrackTypes.add(trackType);
                else disabledTrackTypes.remove(trackType);
                return this;
            }

            public Builder clearOverridesOfType(int trackType) {
                overrides.values().removeIf(override -> override.mediaTrackGroup.type == trackType);
                return this;
            }

            /** Replaces any override of the same group, as media3 does. */
            public Builder addOverride(TrackSelectionOverride override) {
                overrides.put(override.mediaTrackGroup, override);
                return this;
            }

            public Parameters build() {
                return new Parameters(this);
            }
        }
    }
}
