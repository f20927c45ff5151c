/*
 * Stand-in for androidx.media3's SimpleCache: a plain file cache in one folder, a file per key.
 * A file is only put in place once its whole content is written; each read marks it as used, and
 * the evictor drops the least recently used files once its byte limit is passed.
 */
package androidx.media3.datasource.cache;

import androidx.media3.database.StandaloneDatabaseProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SimpleCache {
    private final File folder;
    private final LeastRecentlyUsedCacheEvictor evictor;

    public SimpleCache(File folder, LeastRecentlyUsedCacheEvictor evictor, StandaloneDatabaseProvider databaseProvider) {
        this.folder = folder;
        this.evictor = evictor;
        folder.mkdirs();
    }

    private File file(String key) {
        return new File(folder, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ".cache");
    }

    /** The complete file stored for the key, marked as just used, or null. */
    synchronized File read(String key) {
        File file = file(key);
        if (!file.isFile()) return null;
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    synchronized File startWrite() throws IOException {
        return File.createTempFile("write-", ".part", folder);
    }

    synchronized void commit(String key, File written) {
        File file = file(key);
        if (!written.renameTo(file)) {
            written.delete();
            return;
        }
        file.setLastModified(System.currentTimeMillis());
        evictor.evict(folder.listFiles((dir, name) -> name.endsWith(".cache")));
    }

    public void release() {
    }
}
