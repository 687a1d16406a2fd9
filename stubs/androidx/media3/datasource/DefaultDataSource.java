// Stand-in for media3's DefaultDataSource: http(s) goes to the upstream factory's source, a file
// URI is read from disk.
package androidx.media3.datasource;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DefaultDataSource implements DataSource {
    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(upstreamFactory.createDataSource());
        }
    }

    private final DataSource upstream;
    private DataSource httpSource;
    private RandomAccessFile file;

    DefaultDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            httpSource = upstream;
            return upstream.open(dataSpec);
        }
        // Other schemes throw here, while media3 handles content, asset and data URIs and passes
        // unknown schemes upstream.
        if (scheme != null && !"file".equals(scheme)) throw new FileNotFoundException("Unsupported scheme: " + scheme);
        file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        file.seek(dataSpec.position);
        // Ignores the spec's length, which media3's file source honors when it is set.
        return file.length() - dataSpec.position;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (httpSource != null) return httpSource.read(buffer, offset, length);
        return file.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (httpSource != null) httpSource.close();
        if (file != null) file.close();
        httpSource = null;
        file = null;
    }
}
