// Stand-in for media3's LoadEventInfo.
package androidx.media3.exoplayer.source;

import android.net.Uri;
import androidx.media3.datasource.DataSpec;

/**
 * Omits media3's task id, headers and elapsed realtime.
 */
public final class LoadEventInfo {
    public final DataSpec dataSpec;
    public final Uri uri;
    public final long loadDurationMs;
    public final long bytesLoaded;

    public LoadEventInfo(DataSpec dataSpec, Uri uri, long loadDurationMs, long bytesLoaded) {
        this.dataSpec = dataSpec;
        this.uri = uri;
        this.loadDurationMs = loadDurationMs;
        this.bytesLoaded = bytesLoaded;
    }
}
