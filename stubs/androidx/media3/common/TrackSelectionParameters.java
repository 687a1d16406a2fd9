// Stand-in for media3's TrackSelectionParameters: what the player may select.
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrackSelectionParameters {
    public final int maxVideoWidth;
    public final int maxVideoHeight;
    /**
     * A single language, while media3 holds a list, preferredAudioLanguages.
     */
    public final String preferredAudioLanguage;
    public final Set<Integer> disabledTrackTypes;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;

    protected TrackSelectionParameters(int maxVideoWidth, int maxVideoHeight, String preferredAudioLanguage,
            Set<Integer> disabledTrackTypes, Map<TrackGroup, TrackSelectionOverride> overrides) {
        this.maxVideoWidth = maxVideoWidth;
        this.maxVideoHeight = maxVideoHeight;
        this.preferredAudioLanguage = preferredAudioLanguage;
        this.disabledTrackTypes = new HashSet<>(disabledTrackTypes);
        this.overrides = new HashMap<>(overrides);
    }
}
