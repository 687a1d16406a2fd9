// Stand-in for media3's DataSource: opened on a DataSpec, then read to its end.
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSource {
    int RESULT_END_OF_INPUT = -1;

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the spec; the length to read, or LENGTH_UNSET when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
