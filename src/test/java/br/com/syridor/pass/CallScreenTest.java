/*
 * Drives PassActivity's call screen through the test queue server that Fixture starts. Each panel
 * post either changes the screen configuration or issues a call, and `await` runs the main looper
 * until the display's poll has applied it. The tests cover number formatting and size, the booth
 * label, style clamps and colour fallbacks, the chime and video ducking, display settings,
 * background and logo placement, and polling and playback across the activity lifecycle. Private
 * views and fields are read by reflection on their names, so renaming them in PassActivity breaks
 * these tests.
 */
package br.com.syridor.pass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest extends Fixture {
    @Test
    public void showsTheCalledNumberAndBooth() throws Exception {
        String code = Fixture.pairedTv();
        // The configuration sets a called booth, but before any call the number shows "—" and the
        // booth label stays hidden.
        Fixture.panel("screen", code, "{\"calledBooth\": 3}");
        PassActivity display = Fixture.launch().get();
        await(() -> text(display, "status").equals("●  Fila sincronizada"));
        TextView number = field(display, "number"), booth = field(display, "boothLabel");
        assertEquals("—", number.getText().toString());
        assertEquals(View.GONE, booth.getVisibility());
        Fixture.panel("call", code, "{\"number\": 7, \"booth\": 2}");
        // One-digit numbers are zero-padded to two digits, so 7 is shown as "07".
        await(() -> number.getText().toString().equals("07"));
        assertEquals("Guichê 2", booth.getText().toString());
        assertEquals(View.VISIBLE, booth.getVisibility());
        // A two-digit number is sized at 1920 × .132 = 253.44 px. The four-digit 1234 below gets
        // 960 / 4.5 ≈ 213.33 px, and booth 0 hides the label.
        assertEquals(1920 * .132f, number.getTextSize(), .01f);
        Fixture.panel("call", code, "{\"number\": 1234, \"booth\": 0}");
        await(() -> number.getText().toString().equals("1234"));
        assertEquals(View.GONE, booth.getVisibility());
        assertEquals(960 / 4.5f, number.getTextSize(), .01f);
    }

    @Test
    public void appliesStylesWithClampsAndFallbacks() throws Exception {
        String code = Fixture.pairedTv();
        // Transparency 50 becomes alpha 0x80 on #102030. The text colour goes to both labels. The
        // invalid number colour "bad" falls back to the saude theme's 0xffc6ff3c. Border size 99
        // is clamped to 40 px, and colour "nope" falls back to 0xff32d0ee.
        Fixture.panel("screen", code, "{\"theme\": \"saude\", \"callStyle\": {\"transparency\": 50, \"background\": \"#102030\","
            + " \"text\": \"#ff0000\", \"number\": \"bad\"}, \"playerBorder\": {\"size\": 99, \"color\": \"nope\"}}");
        PassActivity display = Fixture.launch().get();
        FrameLayout numberBox = field(display, "numberBox"), videoBox = field(display, "videoBox");
        await(() -> text(display, "status").equals("●  Fila sincronizada"));
        assertEquals(0x80102030, ((GradientDrawable) numberBox.getBackground()).getColor().getDefaultColor());
        assertEquals(0xffff0000, Fixture.<TextView>field(display, "numberLabel").getCurrentTextColor());
        assertEquals(0xffff0000, Fixture.<TextView>field(display, "boothLabel").getCurrentTextColor());
        assertEquals(0xffc6ff3c, Fixture.<TextView>field(display, "number").getCurrentTextColor());
        assertEquals(0xff0d353a, ((ColorDrawable) Fixture.<View>field(display, "screen").getBackground()).getColor());
        GradientDrawable border = (GradientDrawable) videoBox.getForeground();
        assertEquals(40, shadowOf(border).getStrokeWidth());
        assertEquals(0xff32d0ee, shadowOf(border).getStrokeColor());
        // Negative values clamp the other way. Transparency -20 gives an opaque box in the grafite
        // theme colour, and border size -3 removes the border. The wait on the screen background
        // shows the new configuration has been applied.
        Fixture.panel("screen", code, "{\"theme\": \"grafite\", \"callStyle\": {\"transparency\": -20}, \"playerBorder\": {\"size\": -3}}");
        await(() -> ((ColorDrawable) Fixture.<View>field(display, "screen").getBackground()).getColor() == 0xff29213b);
        assertEquals(0xff110e20, ((GradientDrawable) numberBox.getBackground()).getColor().getDefaultColor());
        // With no text colour in the new style, the label returns to the theme default.
        assertEquals(0xff32d0ee, Fixture.<TextView>field(display, "numberLabel").getCurrentTextColor());
        assertEquals(null, videoBox.getForeground());
    }

    @Test
    public void newCallChimesAndDucksTheVideo() throws Exception {
        String code = Fixture.pairedTv();
        // A 60 s movie header is enough for the player to load a video item, and videoAudio lets
        // the player have volume to duck.
        Fixture.addAsset(code, "video", 0, Fixture.mp4(60_000));
        Fixture.panel("screen", code, "{\"callSound\": \"bell\", \"videoAudio\": true}");
        Fixture.panel("call", code, "{\"number\": 5, \"booth\": 1}");
        PassActivity display = Fixture.launch().get();
        SoundPool sounds = field(display, "sounds");
        // SoundPool loads finish asynchronously. Marking the classic and bell sounds as loaded
        // lets the chime play.
        shadowOf(sounds).notifyResourceLoaded(R.raw.pass_call, true);
        shadowOf(sounds).notifyResourceLoaded(R.raw.pass_call_bell, true);
        await(() -> field(display, "player") != null);
        ExoPlayer player = field(display, "player");
        // The call that already exists at launch neither chimes nor ducks the video.
        assertEquals("05", text(display, "number"));
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.pass_call_bell));
        assertEquals(1f, player.getVolume(), 0f);
        Fixture.panel("call", code, "{\"number\": 6, \"booth\": 1}");
        await(() -> text(display, "number").equals("06"));
        // A new call plays the configured bell and lowers the video volume to .2, which is
        // restored to 1 within a second.
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.pass_call_bell));
        assertEquals(.2f, player.getVolume(), 0f);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, player.getVolume(), 0f);
    }

    @Test
    public void chimeFallsBackToClassicWhenTheSoundIsNotLoaded() throws Exception {
        String code = Fixture.pairedTv();
        Fixture.panel("screen", code, "{\"callSound\": \"wood\"}");
        PassActivity display = Fixture.launch().get();
        SoundPool sounds = field(display, "sounds");
        // Only the classic sound is reported loaded, so a call configured for "wood" must play the
        // classic chime instead.
        shadowOf(sounds).notifyResourceLoaded(R.raw.pass_call, true);
        await(() -> text(display, "status").equals("●  Fila sincronizada"));
        Fixture.panel("call", code, "{\"number\": 8}");
        await(() -> text(display, "number").equals("08"));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.pass_call));
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.pass_call_wood));
    }

    @Test
    public void appliesDisplaySettings() throws Exception {
        // Overlay permission is granted so that "always" mode may start the monitor service.
        ShadowSettings.setCanDrawOverlays(true);
        String code = Fixture.pairedTv();
        Fixture.panel("screen", code, "{\"displaySettings\": {\"keepAwake\": false, \"rotation\": 90, \"transition\": true,"
            + " \"autoMonitor\": \"always\", \"autostart\": true}}");
        PassActivity display = Fixture.launch().get();
        await(() -> PassMonitorService.preferences(display).getBoolean("linked", false));
        assertEquals(0, display.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View screen = field(display, "screen");
        // With rotation 90, the screen view gets a 1080 × 1920 layout before being turned by 90°.
        assertEquals(1080, screen.getLayoutParams().width);
        assertEquals(1920, screen.getLayoutParams().height);
        assertEquals(90f, screen.getRotation(), 0f);
        // Turning on transition moves video output from the SurfaceView to the TextureView and
        // sets smoothTransition.
        assertEquals(View.VISIBLE, Fixture.<View>field(display, "texture").getVisibility());
        assertEquals(View.GONE, Fixture.<View>field(display, "surface").getVisibility());
        assertTrue(Fixture.<Boolean>field(display, "smoothTransition"));
        // Autostart and the monitor mode from the panel are copied into the shared preferences,
        // and "always" starts PassMonitorService.
        assertTrue(PassMonitorService.preferences(display).getBoolean("autostart", false));
        assertEquals("always", PassMonitorService.preferences(display).getString("autoMonitor", ""));
        assertEquals(PassMonitorService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void showsTheCustomBackgroundAndPlacesTheLogo() throws Exception {
        String code = Fixture.pairedTv();
        // The 4000 × 3000 background is decoded at a reduced size, width 1000 as asserted below.
        Fixture.addAsset(code, "background", 0, Fixture.png(4000, 3000));
        Fixture.addAsset(code, "logo", 0, Fixture.png(400, 100));
        // Out-of-range placement values are clamped. y -5 leaves the logo at translation 0, and x
        // 150 with width 2 give the scale and x offset asserted below.
        Fixture.panel("screen", code, "{\"theme\": \"custom\", \"logoPlacement\": {\"x\": 150, \"y\": -5, \"width\": 2}}");
        PassActivity display = Fixture.launch().get();
        ImageView background = field(display, "background"), logo = field(display, "logo");
        await(() -> background.getDrawable() != null && logo.getDrawable() != null);
        assertEquals(1000, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        float[] values = new float[9];
        logo.getImageMatrix().getValues(values);
        assertEquals(.3456f, values[Matrix.MSCALE_X], .0001f);
        assertEquals(1774.08f, values[Matrix.MTRANS_X], .01f);
        assertEquals(0f, values[Matrix.MTRANS_Y], .01f);
        // The default theme drops the custom background. The left/top keys place the logo instead
        // of x/y.
        Fixture.panel("screen", code, "{\"theme\": \"default\", \"logoPlacement\": {\"left\": 10, \"top\": 20}}");
        await(() -> background.getDrawable() == null);
        logo.getImageMatrix().getValues(values);
        // Worked example: the 400 px logo is scaled by 1.4688 to 587.52 px and centred in a 652.8
        // px box starting at 192, so x = 192 + 32.64 = 224.64.
        assertEquals(192 + (652.8f - 400 * 1.4688f) / 2, values[Matrix.MTRANS_X], .01f);
        assertEquals(216f, values[Matrix.MTRANS_Y], .01f);
    }

    @Test
    public void pollsAndPlaysOnlyWhileStarted() throws Exception {
        String code = Fixture.pairedTv();
        Fixture.addAsset(code, "video", 0, Fixture.mp4(60_000));
        ActivityController<PassActivity> controller = Fixture.launch();
        PassActivity display = controller.get();
        await(() -> field(display, "player") != null && Fixture.<ExoPlayer>field(display, "player").isPlaying());
        // Stopping the activity pauses playback.
        controller.pause().stop();
        assertFalse(Fixture.<ExoPlayer>field(display, "player").isPlaying());
        // A call posted while the activity is stopped is still not shown after 2 s of real time,
        // so polling is suspended.
        Fixture.panel("call", code, "{\"number\": 9}");
        Thread.sleep(2_000);
        shadowOf(getMainLooper()).idle();
        assertEquals("—", text(display, "number"));
        // Restarting resumes polling, which picks up call 9, and resumes playback.
        controller.start().resume();
        await(() -> text(display, "number").equals("09"));
        assertTrue(Fixture.<ExoPlayer>field(display, "player").isPlaying());
        // Destroying the activity shuts down the sync executor that runs the polls.
        controller.pause().stop().destroy();
        assertTrue(Fixture.<java.util.concurrent.ExecutorService>field(display, "sync").isShutdown());
    }
}
