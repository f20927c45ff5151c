/*
 * Stand-in for androidx.media3's DataSource: reads the bytes a DataSpec points at.
 */
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSource {
    /** Returns the length to read, or -1 when it is not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the count read, or -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
