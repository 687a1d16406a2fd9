// Stand-in for media3's DefaultHttpDataSource: reads over HttpURLConnection with the factory's
// default request headers and timeouts, and tells its transfer listener of every byte read.
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements HttpDataSource {
    public static final class Factory implements DataSource.Factory {
        private final Map<String, String> defaultRequestProperties = new HashMap<>();
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;
        private TransferListener transferListener;

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setTransferListener(TransferListener transferListener) {
            this.transferListener = transferListener;
            return this;
        }

        /** Replaces the headers sent with every request. */
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            synchronized (defaultRequestProperties) {
                defaultRequestProperties.clear();
                defaultRequestProperties.putAll(properties);
            }
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            synchronized (defaultRequestProperties) {
                return new DefaultHttpDataSource(new HashMap<>(defaultRequestProperties), allowCrossProtocolRedirects,
                    connectTimeoutMs, readTimeoutMs, transferListener);
            }
        }
    }

    private final Map<String, String> requestProperties;
    private final boolean allowCrossProtocolRedirects;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final TransferListener listener;
    private HttpURLConnection connection;
    private InputStream stream;
    private DataSpec dataSpec;
    private int responseCode = -1;

    DefaultHttpDataSource(Map<String, String> requestProperties, boolean allowCrossProtocolRedirects,
            int connectTimeoutMs, int readTimeoutMs, TransferListener listener) {
        this.requestProperties = requestProperties;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.listener = listener;
    }

    /** The response code of the open connection, or -1 when there is none. */
    public int getResponseCode() {
        return connection == null || responseCode <= 0 ? -1 : responseCode;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        if (listener != null) listener.onTransferInitializing(this, dataSpec, true);
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            // HttpURLConnection never follows a redirect between http and https, so
            // allowCrossProtocolRedirects does nothing here, while media3 follows such redirects
            // itself when it is set.
            connection.setInstanceFollowRedirects(true);
            for (Map.Entry<String, String> header : requestProperties.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only the start is sent, while media3 also ends the range at the spec's length when
            // it is set.
            if (dataSpec.position > 0) connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-");
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect", e);
        }
        if (responseCode < 200 || responseCode > 299) {
            connection.disconnect();
            throw new InvalidResponseCodeException(responseCode);
        }
        stream = connection.getInputStream();
        if (listener != null) listener.onTransferStart(this, dataSpec, true);
        // A 200 reply to a ranged request is read from byte 0 here, while media3 skips to the
        // position.
        long length = connection.getContentLengthLong();
        return length >= 0 ? length : DataSpec.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read;
        try {
            read = stream.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to read", e);
        }
        if (read < 0) return RESULT_END_OF_INPUT;
        if (listener != null) listener.onBytesTransferred(this, dataSpec, true, read);
        return read;
    }

    @Override
    public void close() throws IOException {
        // A connection left by a failed open still reports onTransferEnd here without a start,
        // while media3 reports the end only after a start.
        if (connection == null) return;
        try {
            if (stream != null) stream.close();
        } finally {
            connection.disconnect();
            connection = null;
            stream = null;
            if (listener != null) listener.onTransferEnd(this, dataSpec, true);
        }
    }
}
