/*
 * Stand-in for androidx.media3's DataSpec: what a DataSource is to read.
 */
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
