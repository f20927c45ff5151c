/*
 * Stand-in for androidx.media3's Player: its repeat and item-change constants and the listener
 * that the player calls on the main looper.
 */
package androidx.media3.common;

public interface Player {
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ALL = 2;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    interface Listener {
        default void onMediaItemTransition(MediaItem item, int reason) {}

        default void onVideoSizeChanged(VideoSize size) {}

        default void onRenderedFirstFrame() {}

        default void onPlayerError(PlaybackException error) {}
    }
}
