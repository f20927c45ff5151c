/*
 * Tests the display's playlist: images and videos played in turn and looped from the cache,
 * filtering and clamping of panel assets, a changed playlist waiting for the loop to wrap,
 * recovery from a failed item, and the dissolve between items. Assets are added to the test queue
 * server, and `await` runs the main looper until the player, the still image view and the message
 * view reach the expected state.
 */
package br.com.syridor.pass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import br.com.soldador.tv.Dissolve;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends Fixture {
    @Test
    public void playsImagesAndVideosInTurnFromTheCacheAndLoops() throws Exception {
        String code = Fixture.pairedTv();
        // A 1 s image followed by a 1.5 s video keeps each turn of the loop short enough to watch
        // within the 10 s `await` limit.
        Fixture.addAsset(code, "image", 1, Fixture.png(64, 36));
        Fixture.addAsset(code, "video", 0, Fixture.mp4(1_500));
        PassActivity display = Fixture.launch().get();
        ImageView still = field(display, "still");
        View message = field(display, "playerMessage");
        await(() -> still.getVisibility() == View.VISIBLE && still.getDrawable() != null);
        ExoPlayer player = field(display, "player");
        // Both assets become media items in one player playlist.
        assertEquals(2, player.getMediaItemCount());
        // While the video plays, the still image and the message are hidden. The loop then returns
        // to the image.
        await(() -> player.getCurrentMediaItemIndex() == 1 && still.getVisibility() == View.GONE && message.getVisibility() == View.GONE);
        await(() -> player.getCurrentMediaItemIndex() == 0 && still.getVisibility() == View.VISIBLE);
        // With the server stopped, playback still reaches and plays the video, so the items come
        // from the cache.
        Fixture.stopServer();
        try {
            await(() -> player.getCurrentMediaItemIndex() == 1 && player.isPlaying());
        } finally {
            Fixture.startServer();
        }
    }

    @Test
    public void keepsOnlyAssetUrlsAndClampsImageDurations() throws Exception {
        // Only 3 of the 6 entries are kept. Dropped are the non-object, the video whose URL lacks
        // the asset id form, and the URL on another origin.
        String code = Fixture.pairedTv(), id = "0123456789abcdef-0123456789abcdef-01";
        Fixture.panel("screen", code, "{\"assets\": [\"not an object\","
            + " {\"kind\": \"image\", \"url\": \"/api/pass/asset/" + id + "\", \"duration\": 0},"
            + " {\"kind\": \"image\", \"url\": \"/api/pass/telix-asset/" + id + "?rev=3\"},"
            + " {\"kind\": \"image\", \"url\": \"/api/pass/asset/" + id + "\", \"duration\": 1e6},"
            + " {\"kind\": \"video\", \"url\": \"/api/pass/asset/short\"},"
            + " {\"kind\": \"video\", \"url\": \"https://elsewhere.example/api/pass/asset/" + id + "\"}]}");
        PassActivity display = Fixture.launch().get();
        await(() -> !Fixture.<List<MediaItem>>field(display, "playlist").isEmpty());
        List<MediaItem> playlist = field(display, "playlist");
        assertEquals(3, playlist.size());
        // Image durations are clamped: 0 s gives 1 000 ms, a missing duration gives 10 000 ms, and
        // 1e6 s is capped at 86 400 000 ms (24 h).
        assertEquals(1_000, playlist.get(0).imageDurationMs);
        assertEquals(10_000, playlist.get(1).imageDurationMs);
        assertEquals(86_400_000, playlist.get(2).imageDurationMs);
        // Relative URLs are resolved against the panel origin, and their query string is kept.
        assertEquals(BuildConfig.PANEL_ORIGIN + "/api/pass/telix-asset/" + id + "?rev=3", playlist.get(1).localConfiguration.uri.toString());
        Fixture.panel("screen", code, "{\"assets\": []}");
        // An empty asset list shows the waiting message.
        await(() -> text(display, "playerMessage").equals("Aguardando programação")
            && Fixture.<View>field(display, "playerMessage").getVisibility() == View.VISIBLE);
    }

    @Test
    public void changedPlaylistWaitsForTheLoopToWrap() throws Exception {
        String code = Fixture.pairedTv();
        Fixture.addAsset(code, "image", 1, Fixture.png(64, 36));
        Fixture.addAsset(code, "image", 1, Fixture.png(36, 64));
        PassActivity display = Fixture.launch().get();
        // The third image is added only after the current item has rendered, so the change arrives
        // while the old playlist is playing.
        await(() -> Fixture.<Boolean>field(display, "currentRendered"));
        Fixture.addAsset(code, "image", 1, Fixture.png(50, 50));
        // The new list is held in pendingPlaylist rather than applied at once.
        await(() -> field(display, "pendingPlaylist") != null);
        ExoPlayer player = field(display, "player");
        assertEquals(2, player.getMediaItemCount());
        // Even on the last item the player still holds two items. The list is swapped to three
        // only when the loop wraps, and then pendingPlaylist is cleared.
        await(() -> player.getCurrentMediaItemIndex() == 1);
        assertEquals(2, player.getMediaItemCount());
        await(() -> player.getMediaItemCount() == 3);
        assertNull(field(display, "pendingPlaylist"));
    }

    @Test
    public void failedItemIsRetriedAfterThreeSecondsSkippingToTheNext() throws Exception {
        String code = Fixture.pairedTv();
        // Bytes that are not a video make the first item fail, which shows the retry message.
        Fixture.addAsset(code, "video", 0, "not a video".getBytes(StandardCharsets.UTF_8));
        Fixture.addAsset(code, "image", 30, Fixture.png(64, 36));
        PassActivity display = Fixture.launch().get();
        await(() -> text(display, "playerMessage").equals("Tentando retomar os vídeos…"));
        ExoPlayer player = field(display, "player");
        assertNotNull(player.getPlayerError());
        // After 3 s the player skips to the next item, the image, which is then shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, player.getCurrentMediaItemIndex());
        await(() -> Fixture.<View>field(display, "still").getVisibility() == View.VISIBLE);
    }

    @Test
    public void offModeOnlyShowsThePlaybackError() throws Exception {
        String code = Fixture.pairedTv();
        Fixture.addAsset(code, "video", 0, "not a video".getBytes(StandardCharsets.UTF_8));
        // In "off" mode a failure shows only the error message. After 4 s the error is still set,
        // so no retry has moved the player on.
        Fixture.panel("screen", code, "{\"displaySettings\": {\"autoMonitor\": \"off\"}}");
        PassActivity display = Fixture.launch().get();
        await(() -> text(display, "playerMessage").equals("Não foi possível reproduzir a programação."));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(Fixture.<ExoPlayer>field(display, "player").getPlayerError());
    }

    @Test
    public void dissolvesTheHeldFrameIntoTheNextItem() throws Exception {
        String code = Fixture.pairedTv();
        Fixture.addAsset(code, "image", 1, Fixture.png(64, 36));
        Fixture.addAsset(code, "video", 0, Fixture.mp4(1_500));
        // Turning on transition makes the display keep a captured frame of the outgoing item for
        // the dissolve.
        Fixture.panel("screen", code, "{\"displaySettings\": {\"transition\": true}}");
        PassActivity display = Fixture.launch().get();
        ImageView heldFrame = field(display, "heldFrame");
        View shade = field(display, "transitionShade");
        await(() -> Fixture.<View>field(display, "still").getVisibility() == View.VISIBLE);
        // The held frame must show a captured bitmap before the dissolve can start.
        await(() -> heldFrame.getVisibility() == View.VISIBLE && heldFrame.getDrawable() != null);
        long deadline = System.currentTimeMillis() + 10_000;
        // Tasks run one at a time until the dissolve animator exists. Idling for a longer span
        // could run the whole animation before the listener is attached.
        while (field(display, "dissolve") == null && System.currentTimeMillis() < deadline) {
            if (shadowOf(getMainLooper()).isIdle()) Thread.sleep(5); else shadowOf(getMainLooper()).runOneTask();
        }
        List<Float> shades = new ArrayList<>();
        // On every frame, the held frame's alpha must equal Dissolve.outgoing of the animator
        // value. The shade alpha is recorded for the check below.
        Fixture.<ValueAnimator>field(display, "dissolve").addUpdateListener(animator -> {
            assertEquals(Dissolve.outgoing((Float) animator.getAnimatedValue()), heldFrame.getAlpha(), 0f);
            shades.add(shade.getAlpha());
        });
        // After 200 ms the dissolve has ended. The shade rose above 0 at some point and is back at
        // 0, and the held frame is hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shades.stream().anyMatch(alpha -> alpha > 0f));
        assertEquals(View.GONE, heldFrame.getVisibility());
        assertEquals(0f, shade.getAlpha(), 0f);
        // A new captureFrame is prepared for the next transition.
        await(() -> field(display, "captureFrame") != null);
    }
}
