/*
 * Stand-in for androidx.media3's StandaloneDatabaseProvider. The stand-in's cache keeps its index
 * in the file system, so this only takes the context it is given.
 */
package androidx.media3.database;

import android.content.Context;

public final class StandaloneDatabaseProvider {
    private final Context context;

    public StandaloneDatabaseProvider(Context context) {
        this.context = context;
    }
}
