// Stand-in for media3's Tracks: the groups of the current item and which tracks are selected.
package androidx.media3.common;

import java.util.ArrayList;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(new ArrayList<>());
    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        private final int type;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] selected;

        /**
         * Takes no support flags, while media3's Group also takes them and checks that the array
         * lengths match.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.type = mediaTrackGroup.type;
            this.selected = selected.clone();
        }

        public int getType() {
            return type;
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }

        public Format getTrackFormat(int index) {
            return mediaTrackGroup.getFormat(index);
        }

        public boolean isTrackSelected(int index) {
            return selected[index];
        }
    }
}
