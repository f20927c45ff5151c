/*
 * Stand-in for androidx.media3's DefaultHttpDataSource: reads a URI over HttpURLConnection with the
 * factory's timeouts and default request properties. A status outside 2xx fails the open.
 */
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements DataSource {
    private final int connectTimeoutMs, readTimeoutMs;
    private final Map<String, String> requestProperties;
    private HttpURLConnection connection;
    private InputStream in;

    private DefaultHttpDataSource(int connectTimeoutMs, int readTimeoutMs, Map<String, String> requestProperties) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.requestProperties = requestProperties;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        requestProperties.forEach(connection::setRequestProperty);
        int status = connection.getResponseCode();
        // A status outside 2xx fails with a plain IOException; the library throws
        // InvalidResponseCodeException, which carries the code, headers and body.
        if (status < 200 || status >= 300) throw new IOException("HTTP " + status + " for " + dataSpec.uri);
        in = connection.getInputStream();
        return connection.getContentLengthLong();
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    @Override public void close() throws IOException {
        try {
            if (in != null) in.close();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static final class Factory implements DataSource.Factory {
        private int connectTimeoutMs = 8_000, readTimeoutMs = 8_000;
        private volatile Map<String, String> defaultRequestProperties = Collections.emptyMap();

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        /** Replaces the properties that data sources created from now on send. */
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            // Only sources created afterwards see the copy; the library's factory shares its
            // properties, so sources it already made use the new ones on their next open.
            defaultRequestProperties = new HashMap<>(properties);
            return this;
        }

        @Override public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(connectTimeoutMs, readTimeoutMs, defaultRequestProperties);
        }
    }
}
