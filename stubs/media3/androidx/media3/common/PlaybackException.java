/*
 * Stand-in for androidx.media3's PlaybackException: the failure that stopped the player.
 */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
