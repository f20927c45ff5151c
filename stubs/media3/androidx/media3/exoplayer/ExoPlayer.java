/*
 * Stand-in for androidx.media3's ExoPlayer: a plain playlist player that decodes no video. Listener
 * calls run on the main looper. An image item is decoded through the renderers factory's image
 * decoder, handed to the ImageOutput and shown for its image duration. A video item is read whole
 * through the media source factory's data source; it then counts as rendered and plays for the
 * duration its MP4 movie header (mvhd) states. A read that fails stops the player with an error
 * until prepare() is called again.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.image.ImageDecoder;
import androidx.media3.exoplayer.image.ImageOutput;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExoPlayer implements Player {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final ImageDecoder.Factory imageDecoders;
    private final DataSource.Factory mediaData;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable advance = this::advance;
    private List<MediaItem> items = new ArrayList<>();
    private int index, repeatMode = REPEAT_MODE_OFF;
    private boolean prepared, ready, playWhenReady;
    /** Bumped whenever the current item changes, so a load that finishes late is dropped. */
    private long loadGeneration;
    private long durationMs = TIME_UNSET, positionMs, startedAtMs;
    private float volume = 1f;
    private PlaybackException error;
    private ImageOutput imageOutput;
    private VideoFrameMetadataListener frameListener;

    private ExoPlayer(Builder builder) {
        imageDecoders = builder.renderers.imageDecoderFactory();
        // Without setMediaSourceFactory the builder holds null and building throws here, where the
        // library's builder supplies its own DefaultMediaSourceFactory.
        mediaData = builder.mediaSourceFactory.getDataSourceFactory();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        items = new ArrayList<>(mediaItems);
        index = 0;
        changeItem(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
    }

    public void clearMediaItems() {
        setMediaItems(new ArrayList<>());
    }

    /** Loads the current item unless the player is already prepared and without error. */
    public void prepare() {
        if (prepared) return;
        error = null;
        prepared = true;
        load();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setPlayWhenReady(boolean value) {
        if (value == playWhenReady) return;
        positionMs = getCurrentPosition();
        playWhenReady = value;
        startClock();
    }

    public void seekToNextMediaItem() {
        if (!items.isEmpty()) moveToNext(MEDIA_ITEM_TRANSITION_REASON_SEEK);
    }

    public void release() {
        prepared = false;
        loadGeneration++;
        main.removeCallbacksAndMessages(null);
        loader.shutdownNow();
        listeners.clear();
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setVolume(float volume) {
        // The volume is stored unclamped and drives no sound here; the library clamps it to the
        // range 0 to 1 and applies it to audio.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public PlaybackException getPlayerError() {
        return error;
    }

    public int getMediaItemCount() {
        return items.size();
    }

    public int getCurrentMediaItemIndex() {
        return index;
    }

    public MediaItem getCurrentMediaItem() {
        return items.isEmpty() ? null : items.get(index);
    }

    public boolean isPlaying() {
        return ready && playWhenReady && error == null;
    }

    public long getDuration() {
        return ready ? durationMs : TIME_UNSET;
    }

    public long getCurrentPosition() {
        return positionMs + (isPlaying() ? SystemClock.uptimeMillis() - startedAtMs : 0);
    }

    /** Decoding no video, the player draws nothing on the view. */
    public void setVideoSurfaceView(SurfaceView view) {
    }

    public void setVideoTextureView(TextureView view) {
    }

    public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
        frameListener = listener;
    }

    public void setImageOutput(ImageOutput output) {
        imageOutput = output;
    }

    /** Each item is read whole when it starts, so nothing is preloaded. */
    public void setPreloadConfiguration(PreloadConfiguration configuration) {
    }

    private void changeItem(int reason) {
        MediaItem item = getCurrentMediaItem();
        for (Listener listener : listeners) listener.onMediaItemTransition(item, reason);
        load();
    }

    private void advance() {
        // A one-item list in REPEAT_MODE_ALL wraps to itself and reports AUTO here, where the
        // library reports MEDIA_ITEM_TRANSITION_REASON_REPEAT.
        if (moveToNext(MEDIA_ITEM_TRANSITION_REASON_AUTO)) return;
        positionMs = durationMs;
        // Reaching the end clears playWhenReady here; the library keeps it and enters STATE_ENDED
        // instead.
        playWhenReady = false;
    }

    /** Moves to the next item, wrapping in REPEAT_MODE_ALL; false at the end of the list otherwise. */
    private boolean moveToNext(int reason) {
        // Any mode but REPEAT_MODE_ALL acts as off, so the library's REPEAT_MODE_ONE (1) would not
        // repeat the current item here.
        if (index == items.size() - 1 && repeatMode != REPEAT_MODE_ALL) return false;
        index = (index + 1) % items.size();
        changeItem(reason);
        return true;
    }

    /** Reads the current item on the loader thread and makes it ready on the main looper. */
    private void load() {
        long generation = ++loadGeneration;
        ready = false;
        main.removeCallbacks(advance);
        MediaItem item = getCurrentMediaItem();
        if (!prepared || item == null) return;
        loader.execute(() -> {
            try {
                if (MimeTypes.APPLICATION_EXTERNALLY_LOADED_IMAGE.equals(item.localConfiguration.mimeType)) {
                    if (imageDecoders == null) throw new IOException("No image decoder");
                    Bitmap bitmap = imageDecoders.createImageDecoder().decode(item.localConfiguration.uri).get();
                    main.post(() -> {
                        if (!start(generation, item.imageDurationMs)) return;
                        if (imageOutput != null) imageOutput.onImageAvailable(0, bitmap);
                    });
                } else {
                    byte[] data;
                    try (InputStream in = new DataSourceInputStream(mediaData.createDataSource(), new DataSpec(item.localConfiguration.uri))) {
                        data = in.readAllBytes();
                    }
                    long duration = movieDurationMs(data);
                    main.post(() -> {
                        if (!start(generation, duration)) return;
                        // The first frame is reported as soon as the bytes are read, with nothing
                        // decoded, and onVideoSizeChanged is never called, unlike the library,
                        // which reports the decoded size.
                        for (Listener listener : listeners) listener.onRenderedFirstFrame();
                        // The metadata listener gets one call per video item, with time 0 and a
                        // null format, where the library calls it for each frame with its format.
                        if (frameListener != null) frameListener.onVideoFrameAboutToBeRendered(0, System.nanoTime(), null, null);
                    });
                }
            } catch (Exception failure) {
                main.post(() -> fail(generation, failure));
            }
        });
    }

    private boolean start(long generation, long duration) {
        if (generation != loadGeneration) return false;
        ready = true;
        durationMs = duration;
        positionMs = 0;
        startClock();
        return true;
    }

    private void startClock() {
        main.removeCallbacks(advance);
        startedAtMs = SystemClock.uptimeMillis();
        if (isPlaying()) main.postDelayed(advance, Math.max(0, durationMs - positionMs));
    }

    private void fail(long generation, Exception failure) {
        if (generation != loadGeneration) return;
        prepared = false;
        ready = false;
        error = new PlaybackException(String.valueOf(failure.getMessage()), failure);
        for (Listener listener : listeners) listener.onPlayerError(error);
    }

    /** The duration in the first movie header box of an MP4 file. */
    static long movieDurationMs(byte[] data) throws IOException {
        byte[] name = "mvhd".getBytes(StandardCharsets.US_ASCII);
        for (int at = 4; at + 4 <= data.length; at++) {
            if (data[at] != name[0] || data[at + 1] != name[1] || data[at + 2] != name[2] || data[at + 3] != name[3]) continue;
            ByteBuffer box = ByteBuffer.wrap(data, at + 4, data.length - at - 4);
            boolean wide = box.getInt() >>> 24 == 1;
            box.position(box.position() + (wide ? 16 : 8));
            long timescale = Integer.toUnsignedLong(box.getInt());
            long duration = wide ? box.getLong() : Integer.toUnsignedLong(box.getInt());
            if (timescale == 0) break;
            return duration * 1000 / timescale;
        }
        throw new IOException("Not an MP4 file with a movie header");
    }

    public static final class PreloadConfiguration {
        public final long targetPreloadDurationUs;

        public PreloadConfiguration(long targetPreloadDurationUs) {
            this.targetPreloadDurationUs = targetPreloadDurationUs;
        }
    }

    public static final class Builder {
        private final DefaultRenderersFactory renderers;
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context, DefaultRenderersFactory renderers) {
            this.renderers = renderers;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }
}
