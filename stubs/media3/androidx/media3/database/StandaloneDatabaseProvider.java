/*
 * Stand-in for androidx.media3's StandaloneDatabaseProvider. The stand-in's cache keeps its index
 * in the file system, so this holds nothing.
 */
package androidx.media3.database;

import android.content.Context;

public final class StandaloneDatabaseProvider {
    public StandaloneDatabaseProvider(Context context) {
    }
}
