/*
 * Stand-in for androidx.media3's MediaItem: an item's URI, MIME type and image duration, compared
 * by value so that an unchanged playlist equals the one already playing.
 */
package androidx.media3.common;

import android.net.Uri;

import java.util.Objects;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    /** How long an image item stays on screen; -1 when unset. */
    public final long imageDurationMs;

    private MediaItem(LocalConfiguration localConfiguration, long imageDurationMs) {
        this.localConfiguration = localConfiguration;
        this.imageDurationMs = imageDurationMs;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    /**
     * Equality covers only URI, MIME type and image duration; the library's MediaItem also
     * compares media ID, metadata, clipping and its other settings.
     */
    @Override public boolean equals(Object other) {
        return other instanceof MediaItem && imageDurationMs == ((MediaItem) other).imageDurationMs
            && Objects.equals(localConfiguration, ((MediaItem) other).localConfiguration);
    }

    @Override public int hashCode() {
        return Objects.hash(localConfiguration, imageDurationMs);
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }

        @Override public boolean equals(Object other) {
            return other instanceof LocalConfiguration && uri.equals(((LocalConfiguration) other).uri)
                && Objects.equals(mimeType, ((LocalConfiguration) other).mimeType);
        }

        @Override public int hashCode() {
            return Objects.hash(uri, mimeType);
        }
    }

    public static final class Builder {
        private String uri, mimeType;
        /**
         * -1 marks unset here, where the library uses C.TIME_UNSET.
         */
        private long imageDurationMs = -1;

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setImageDurationMs(long imageDurationMs) {
            this.imageDurationMs = imageDurationMs;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(Uri.parse(uri), mimeType), imageDurationMs);
        }
    }
}
