/*
 * Stand-in for androidx.media3's CacheDataSource: serves a URI from the SimpleCache when it holds
 * it, else reads it from upstream and stores it once the whole content has been read. With
 * FLAG_IGNORE_CACHE_ON_ERROR, a cached file that fails to open is read from upstream instead.
 */
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CacheDataSource implements DataSource {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    private final SimpleCache cache;
    private final DataSource.Factory upstreamFactory;
    private final int flags;
    private String key;
    private InputStream cached;
    private DataSource upstream;
    private File written;
    private OutputStream writer;
    private boolean complete;

    private CacheDataSource(SimpleCache cache, DataSource.Factory upstreamFactory, int flags) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        this.flags = flags;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        key = dataSpec.uri.toString();
        File file = cache.read(key);
        if (file != null) {
            try {
                cached = new FileInputStream(file);
                return file.length();
            } catch (IOException failure) {
                // Only a failure to open the cached file falls back to upstream here; with this
                // flag the library also bypasses the cache after errors while reading it.
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) throw failure;
            }
        }
        upstream = upstreamFactory.createDataSource();
        long length = upstream.open(dataSpec);
        written = cache.startWrite();
        writer = new FileOutputStream(written);
        return length;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (cached != null) return cached.read(buffer, offset, length);
        int count = upstream.read(buffer, offset, length);
        if (count == -1) complete = true;
        else writer.write(buffer, offset, count);
        return count;
    }

    @Override public void close() throws IOException {
        if (cached != null) {
            cached.close();
            return;
        }
        try {
            if (upstream != null) upstream.close();
        } finally {
            if (writer != null) {
                writer.close();
                // Only content read to its end is stored and a partial file is deleted, whereas
                // the library's cache sink commits what it has written, keeping partial spans.
                if (complete) cache.commit(key, written);
                else written.delete();
            }
        }
    }

    public static final class Factory implements DataSource.Factory {
        private SimpleCache cache;
        private DataSource.Factory upstreamFactory;
        private int flags;

        public Factory setCache(SimpleCache cache) {
            this.cache = cache;
            return this;
        }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
            return this;
        }

        public Factory setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        @Override public CacheDataSource createDataSource() {
            return new CacheDataSource(cache, upstreamFactory, flags);
        }
    }
}
