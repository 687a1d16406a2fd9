// Stand-in for media3's DataSpec: what to read.
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
    public static final long LENGTH_UNSET = -1;
    public final Uri uri;
    public final long position;
    public final long length;

    /**
     * Unlike media3, this accepts a negative position or zero length.
     */
    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }
}
