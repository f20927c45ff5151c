/*
 * Stand-in for androidx.media3's Format: the format a rendered frame has. The stand-in decodes no
 * video, so it knows none and hands on null.
 */
package androidx.media3.common;

public final class Format {
    private Format() {}
}
