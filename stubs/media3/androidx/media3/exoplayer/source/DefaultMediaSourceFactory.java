/*
 * Stand-in for androidx.media3's DefaultMediaSourceFactory: holds the data source factory that the
 * player reads video items through. The external image loader is not used: image items go
 * through the renderers factory's image decoder.
 */
package androidx.media3.exoplayer.source;

import android.net.Uri;

import androidx.media3.datasource.DataSource;

import com.google.common.util.concurrent.ListenableFuture;

public final class DefaultMediaSourceFactory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setExternalImageLoader(ExternalLoader externalImageLoader) {
        return this;
    }

    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public interface ExternalLoader {
        ListenableFuture<?> load(Uri uri);
    }
}
