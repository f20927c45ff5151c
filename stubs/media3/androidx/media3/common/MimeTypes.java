/*
 * Stand-in for androidx.media3's MimeTypes: the MIME type that marks an item as an image loaded
 * outside the player's media sources.
 */
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_EXTERNALLY_LOADED_IMAGE = "application/x-image-uri";

    private MimeTypes() {}
}
