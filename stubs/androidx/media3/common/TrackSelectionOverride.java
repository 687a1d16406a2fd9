// Stand-in for media3's TrackSelectionOverride.
package androidx.media3.common;

import java.util.ArrayList;
import java.util.List;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final List<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, List<Integer> trackIndices) {
        this.mediaTrackGroup = mediaTrackGroup;
        // The indices are not checked, while media3 rejects any outside the group.
        this.trackIndices = new ArrayList<>(trackIndices);
    }
}
