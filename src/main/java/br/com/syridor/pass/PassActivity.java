/*
 * Runs a full-screen TV panel that pairs with a server, polls its state every 1.5 s on a
 * background thread, and shows the called number, the booth, the styling and a looping media
 * playlist. poll() fetches JSON through json() and bytes(), then posts render() to the main
 * thread. render() updates the labels, settings and assets, and hands each new playlist to
 * applyPlaylist(), which builds a cached ExoPlayer the first time it needs one. Player callbacks
 * and main-thread tasks share frame state (frameGeneration, videoExpected, waitingFrame,
 * currentRendered). beginFrame() bumps the generation on every item change so stale callbacks drop
 * out, and revealFrame() ends the wait, optionally dissolving the previous item's held frame.
 * Layout uses fractions of a logical screen size, and that screen is rotated inside the stage.
 */
package br.com.syridor.pass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.image.ExternallyLoadedImageDecoder;
import androidx.media3.exoplayer.image.ImageDecoder;
import androidx.media3.exoplayer.image.ImageOutput;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import br.com.soldador.tv.Dissolve;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Single-screen signage player: pairing, queue polling, called number and media playlist.
 */
public final class PassActivity extends Activity {
  /**
   * Opaque ARGB colours. NAVY is the fallback screen and number box fill, CYAN the default label
   * and border colour, and LIME the default number colour.
   */
  private static final int NAVY = 0xff110e20, CYAN = 0xff32d0ee, LIME = 0xffc6ff3c, MUTED = 0xffc5c1d3;

  /**
   * All view changes run on this main-thread handler. Work from the sync and images executors
   * reaches the UI only through main.post.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * With a single thread, polls never overlap, and scheduleWithFixedDelay waits 1500 ms after each
   * poll finishes before starting the next.
   */
  private final ScheduledExecutorService sync = Executors.newSingleThreadScheduledExecutor();
  /**
   * Background and logo downloads and the player's still-image decoding share this one thread, so
   * they run one at a time in submission order.
   */
  private final ExecutorService images = Executors.newSingleThreadExecutor();
  /**
   * Volatile because poll() writes it on the sync thread while main-thread code reads it. An empty
   * value makes the next poll register the device.
   */
  private volatile String token = "";
  private SharedPreferences prefs;
  /**
   * Created in onStart and cancelled in onStop, so polling only happens while the activity is
   * started.
   */
  private ScheduledFuture<?> polling;

  // The screen is laid out in its logical size and rotated inside the stage,
  // so a rotation swaps width and height instead of stretching.
  private FrameLayout stage, screen;
  /**
   * Degrees taken from displaySettings; 90 and 270 swap the logical width and height in
   * positionStage.
   */
  private int rotation;
  private ImageView background, heldFrame, logo, wordmark;
  private ImageView still;
  private FrameLayout videoBox;
  private SurfaceView surface; private TextureView texture;
  /**
   * The last frame grabbed from the current video shortly before it ends. beginFrame copies it
   * into heldFrame to cover the switch to the next item.
   */
  private Bitmap transitionFrame;
  private FrameLayout numberBox;
  private TextView heading, status, numberLabel, number, boothLabel, playerMessage;
  private LinearLayout pairBox; private TextView pairCode, pairHint;

  private ExoPlayer player; private SimpleCache cache;
  private DefaultHttpDataSource.Factory httpMedia;
  /**
   * Last size reported by the player; fitVideo uses it to letterbox the video output inside
   * videoBox.
   */
  private VideoSize videoSize = VideoSize.UNKNOWN;
  /**
   * Stream id from the last SoundPool.play call; 0 means no chime stream to stop.
   */
  private SoundPool sounds; private int callStream;
  private ValueAnimator dissolve; private View transitionShade;
  private boolean smoothTransition;
  private Runnable captureFrame;
  /**
   * Holds -1 when no reveal is queued for the current item, otherwise the generation that claimed
   * it. compareAndSet lets only one of the frame-metadata listener and onRenderedFirstFrame queue
   * a reveal.
   */
  private final AtomicLong videoRevealClaim = new AtomicLong(-1);
  /**
   * The list last handed to the player, compared with equals in applyAssets to skip reloading an
   * unchanged playlist.
   */
  private List<MediaItem> playlist = Collections.emptyList();
  /**
   * videoAudio comes from the server. chimeActive is true for about one second after a call sound
   * starts, while the video volume is ducked.
   */
  private boolean videoAudio, chimeActive;
  /**
   * Volatile because poll() reads it on the sync thread.
   */
  private volatile boolean visible;

  /**
   * Maps a sound name from the server to its SoundPool sample id. readySounds holds only the ids
   * whose load completed with status 0.
   */
  private final Map<String, Integer> callSounds = new HashMap<>();
  private final Set<Integer> readySounds = new HashSet<>();
  /**
   * A revision of -1 asks the server for full state. hasSnapshot stays false until the first
   * paired render, so the call already on screen at startup does not chime.
   */
  private boolean paired, hasSnapshot; private int revision = -1; private String callId = "", callSound = "classic";
  private String backgroundPath = "", logoPath = "";
  /**
   * logoX and logoY are percentages from 0 to 100, and logoWidth is a percentage of screen width.
   * The defaults match those in updateLogoPlacement.
   */
  private int logoX = 50, logoY = 95, playerBorderSize = 0, playerBorderColor = CYAN;
  /**
   * NaN means the server sent no absolute left or top, so positionLogo falls back to aligning by
   * logoX and logoY.
   */
  private long logoWidth = 34; private double logoLeft = Double.NaN, logoTop = Double.NaN;
  /**
   * The JSON text of the last applied call style, used only to detect changes.
   */
  private String callStyleSignature = "";
  private String autoMonitor = "enabled";
  /**
   * True once the current item's first video frame or still image has been revealed; reset by
   * beginFrame.
   */
  private boolean currentRendered;
  /**
   * Incremented on every item change. Posted tasks capture it and do nothing if it has moved on.
   */
  private volatile long frameGeneration;
  /**
   * videoExpected is true when the current item is a video rather than an image item. waitingFrame
   * is true from an item change until its first frame is revealed.
   */
  private volatile boolean videoExpected, waitingFrame;
  /**
   * A new playlist held back until the current one wraps to its first item, so the running loop is
   * not cut mid-item.
   */
  private List<MediaItem> pendingPlaylist;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    immersive();
    prefs = PassMonitorService.preferences(this);
    token = prefs.getString("token", "");
    createScreen();
    // One stream at most, and playCallSound stops the previous chime before starting the next.
    sounds = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
    // Only successful loads are recorded, so playCallSound never plays a sample that is still
    // loading or failed.
    sounds.setOnLoadCompleteListener((loaded, id, status) -> { if (status == 0) readySounds.add(id); });
    callSounds.put("classic", sounds.load(this, R.raw.pass_call, 1));
    callSounds.put("wood", sounds.load(this, R.raw.pass_call_wood, 1));
    callSounds.put("bell", sounds.load(this, R.raw.pass_call_bell, 1));
    callSounds.put("pulse", sounds.load(this, R.raw.pass_call_pulse, 1));
    callSounds.put("triple", sounds.load(this, R.raw.pass_call_triple, 1));
    callSounds.put("highlight", sounds.load(this, R.raw.pass_call_highlight, 1));
  }
  /**
   * visible is set before scheduling so the first poll, which runs with no delay, does not return
   * early. watchFrames restarts here because it stops rescheduling itself once visible is false.
   */
  @Override protected void onStart() { super.onStart(); visible = true; PassMonitorService.setDisplayVisible(true); if (player != null) player.play(); polling = sync.scheduleWithFixedDelay(this::poll, 0, 1500, TimeUnit.MILLISECONDS); main.post(watchFrames); }
  @Override protected void onResume() { super.onResume(); PassMonitorService.reconcile(this); }
  /**
   * cancel(false) lets a poll already running finish. A pending last-frame capture is removed so
   * nothing is grabbed while the screen is hidden.
   */
  @Override protected void onStop() { visible = false; PassMonitorService.setDisplayVisible(false); if (polling != null) polling.cancel(false); main.removeCallbacks(watchFrames); if (captureFrame != null) main.removeCallbacks(captureFrame); captureFrame = null; if (player != null) player.pause(); super.onStop(); }
  /**
   * The executors are stopped and all main-thread callbacks are dropped before the player and
   * cache are released, so no queued task touches released objects.
   */
  @Override protected void onDestroy() { sync.shutdownNow(); images.shutdownNow(); main.removeCallbacksAndMessages(null); clearHeldFrame(); transitionFrame = null; if (player != null) player.release(); if (cache != null) cache.release(); if (sounds != null) sounds.release(); super.onDestroy(); }

  /**
   * Immersive mode is reapplied whenever the window regains focus, for example after the options
   * dialog closes.
   */
  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }
  private void immersive() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION); }

  /**
   * Add order sets the stacking: background, wordmark, texts, video box, number box, the full-size
   * logo, and the pairing panel on top. The logo view fills the screen so its image matrix can
   * place the logo anywhere.
   */
  private void createScreen() {
    stage = new FrameLayout(this); stage.setBackgroundColor(NAVY);
    // positionStage later replaces this with an exact, possibly swapped, size.
    screen = new FrameLayout(this); stage.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
    screen.setBackgroundColor(NAVY);

    background = new ImageView(this); background.setScaleType(ImageView.ScaleType.CENTER_CROP);
    screen.addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    wordmark = new ImageView(this); wordmark.setImageResource(R.drawable.pass_wordmark); wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER); wordmark.setContentDescription("Orbis Fila"); screen.addView(wordmark);

    heading = text("Painel de atendimento", Color.WHITE, true); heading.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    heading.setShadowLayer(4, 0, 2, 0xff000000);
    status = text("Conectando…", MUTED, false); status.setBackground(tile(0xeb110e20, 0xff4f485f, 10));
    screen.addView(heading); screen.addView(status);

    // One video box holds both a SurfaceView and a TextureView; the surface is
    // used when the screen is not rotated and the platform is API 26 or newer.
    videoBox = new FrameLayout(this); videoBox.setBackground(tile(0xff070812, 0, 12)); videoBox.setClipToOutline(true);
    surface = new SurfaceView(this); videoBox.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
    texture = new TextureView(this); texture.setVisibility(View.GONE); videoBox.addView(texture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    still = new ImageView(this); still.setBackgroundColor(0xff070812); still.setScaleType(ImageView.ScaleType.FIT_CENTER); still.setVisibility(View.GONE); videoBox.addView(still, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Inside the video box, heldFrame sits above the surface, texture and still. This lets it
    // cover a newly starting item until the dissolve ends, with transitionShade drawn above
    // everything.
    heldFrame = new ImageView(this); heldFrame.setScaleType(ImageView.ScaleType.FIT_CENTER); heldFrame.setBackgroundColor(0xff070812); heldFrame.setVisibility(View.GONE); videoBox.addView(heldFrame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    playerMessage = text("Aguardando programação", MUTED, false); playerMessage.setBackgroundColor(0xe8070812); videoBox.addView(playerMessage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    transitionShade = new View(this); transitionShade.setBackgroundColor(0xff000000); transitionShade.setAlpha(0f); videoBox.addView(transitionShade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    screen.addView(videoBox);

    numberBox = new FrameLayout(this); numberBox.setBackground(tile(0xee110e20, 0, 14));
    numberLabel = text("SENHA CHAMADA", CYAN, true); numberLabel.setLetterSpacing(0.12f);
    number = text("—", LIME, true); number.setFontFeatureSettings("tnum");
    boothLabel = text("", CYAN, true); boothLabel.setVisibility(View.GONE);
    numberBox.addView(numberLabel); numberBox.addView(number); numberBox.addView(boothLabel); screen.addView(numberBox);
    logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.MATRIX); screen.addView(logo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    pairBox = new LinearLayout(this); pairBox.setOrientation(LinearLayout.VERTICAL); pairBox.setGravity(Gravity.CENTER);
    pairBox.setBackground(tile(0xff1c182c, 0xff514863, 14));
    TextView pairTitle = text("Vincule esta TV", Color.WHITE, true); pairTitle.setTextSize(29);
    pairCode = text("—", LIME, true); pairCode.setTextSize(45); pairCode.setLetterSpacing(0.15f);
    pairHint = text("Conectando ao Orbis Fila…", MUTED, false); pairHint.setTextSize(17);
    // Each row gets zero height and weight 1, so the title, code and hint split the panel into
    // equal thirds.
    pairBox.addView(pairTitle, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); pairBox.addView(pairCode, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); pairBox.addView(pairHint, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    screen.addView(pairBox); setContentView(stage);
    // Both listeners return early when the size is unchanged. Otherwise changing layout params
    // inside them would trigger endless relayouts.
    stage.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return; positionStage(); });
    screen.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { int width = right - left, height = bottom - top; if (width == oldRight - oldLeft && height == oldBottom - oldTop) return; position(width, height); });
    // The video box is refitted on every layout pass, because its size changes with position() and
    // with rotation.
    videoBox.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitVideo());
    attachVideoOutput();
    // Start in the pairing state until a sync reports the device as paired.
    setPaired(false);
  }

  /**
   * Sizes the logical screen and rotates it about its centre. For a 1920x1080 stage at rotation
   * 90, the screen becomes 1080 wide and 1920 tall, and after rotating it fills the stage again.
   */
  private void positionStage() { int width = stage.getWidth(), height = stage.getHeight(); if (width <= 0 || height <= 0) return; boolean turned = rotation == 90 || rotation == 270; int designWidth = turned ? height : width, designHeight = turned ? width : height; FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) screen.getLayoutParams(); if (params.width != designWidth || params.height != designHeight) { params.width = designWidth; params.height = designHeight; screen.setLayoutParams(params); } screen.setRotation(rotation); }

  /**
   * Lays every panel out as fractions of the logical screen. For 1920x1080 the video box is
   * 960x540 at left 76, top 243, which centres it in the band from 16% to 79% of the height. In a
   * 1080x1920 portrait screen it is 538x303.
   */
  private void position(int width, int height) {
    if (width <= 0 || height <= 0) return;
    // The box takes half the width at 16:9, limited to 64% of the height. The width is then
    // trimmed back to 16:9 of the final height.
    int videoWidth = (int) (width * .50), videoHeight = Math.min((int) (videoWidth * 9 / 16f), (int) (height * .64)); videoWidth = Math.min(videoWidth, (int) (videoHeight * 16 / 9f));
    int videoLeft = (int) (width * .040), videoTop = (int) ((height * .63 - videoHeight) / 2.0 + height * .16);
    place(wordmark, (int) (width * .038), (int) (height * .025), (int) (width * .22), (int) (height * .11));
    place(heading, (int) (width * .270), (int) (height * .025), (int) (width * .40), (int) (height * .11)); place(status, (int) (width * .740), (int) (height * .048), (int) (width * .22), (int) (height * .066));
    place(videoBox, videoLeft, videoTop, videoWidth, videoHeight); applyPlayerBorder(width);
    place(numberBox, (int) (width * .580), (int) (height * .16), (int) (width * .38), (int) (height * .64));
    place(numberLabel, 0, (int) (height * .055), (int) (width * .38), (int) (height * .09));
    place(number, (int) (width * .005), (int) (height * .12), (int) (width * .37), (int) (height * .46));
    place(boothLabel, 0, (int) (height * .515), (int) (width * .38), (int) (height * .095)); positionLogo(width, height);
    place(pairBox, (int) (width * .210), (int) (height * .24), (int) (width * .580), (int) (height * .54));
    heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * .027f); status.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * .014f);
    numberLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * .021f); boothLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(width * .033f, height * .065f)); playerMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * .023f); sizeNumber();
  }

  /**
   * Uses 13.2% of the width, but shrinks long numbers so they fit half the width. At 1920 wide,
   * "07" gets min(253.4, 960/2.5) = 253.4 px and "1234" gets 960/4.5 = 213.3 px. The max with 2
   * only matters for one-character text such as the dash.
   */
  private void sizeNumber() { int width = screen.getWidth(); if (width <= 0) return; float size = width * .132f, fit = width * .50f / Math.max(2f, number.getText().length() + .5f); number.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(size, fit)); }

  /**
   * Fits the logo into a box logoWidth% of the width wide and logoWidth*0.4% of the height tall,
   * keeping its aspect ratio. At 1920x1080 with width 34, x 50, y 95, a 400x100 logo scales by
   * 1.4688 and draws at about (666, 886). The method does nothing until a drawable with a known
   * size is loaded.
   */
  private void positionLogo(int width, int height) {
    Drawable drawable = logo.getDrawable(); if (drawable == null || width <= 0 || height <= 0) return;
    float boxWidth = (float) (logoWidth / 100.0 * width), boxHeight = (float) (logoWidth * .004 * height);
    int naturalWidth = drawable.getIntrinsicWidth(), naturalHeight = drawable.getIntrinsicHeight(); if (naturalWidth <= 0 || naturalHeight <= 0) return;
    float scale = Math.min(boxWidth / naturalWidth, boxHeight / naturalHeight), left = Double.isNaN(logoLeft) ? (width - boxWidth) * logoX / 100f : (float) (width * logoLeft / 100.0), top = Double.isNaN(logoTop) ? (height - boxHeight) * logoY / 100f : (float) (height * logoTop / 100.0);
    float x = left + (boxWidth - naturalWidth * scale) / 2f, y = top + (boxHeight - naturalHeight * scale) / 2f;
    Matrix matrix = new Matrix(); matrix.setScale(scale, scale); matrix.postTranslate(x, y); logo.setImageMatrix(matrix);
  }

  /**
   * Clamps x and y to 0..100 and the width to at least 8, with no upper limit. Double.compare
   * treats NaN as equal to NaN, so an unchanged missing left or top does not count as a change.
   */
  private void updateLogoPlacement(JSONObject placement) {
    if (placement == null) return;
    int x = Math.max(0, Math.min(100, placement.optInt("x", 50)));
    int y = Math.max(0, Math.min(100, placement.optInt("y", 95)));
    long width = Math.max(8, placement.optLong("width", 34));
    double left = placement.optDouble("left", Double.NaN), top = placement.optDouble("top", Double.NaN);
    if (x == logoX && y == logoY && width == logoWidth && Double.compare(left, logoLeft) == 0 && Double.compare(top, logoTop) == 0) return;
    logoX = x; logoY = y; logoWidth = width; logoLeft = left; logoTop = top; positionLogo(screen.getWidth(), screen.getHeight());
  }

  /**
   * The border size is clamped to 0..40 and is 0 when the object is absent. A colour that
   * parseColor rejects, missing or empty included, falls back to CYAN. The border is only
   * redrawn when the size or colour changes.
   */
  private void updatePlayerBorder(JSONObject border) {
    int size = border == null ? 0 : Math.max(0, Math.min(40, border.optInt("size"))); int color;
    try { color = border == null ? CYAN : Color.parseColor(border.optString("color")); } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) { color = CYAN; }
    if (size == playerBorderSize && color == playerBorderColor) return; playerBorderSize = size; playerBorderColor = color; applyPlayerBorder(screen.getWidth());
  }

  /**
   * Returns the fallback when the style is absent or parseColor rejects the value, an empty one included.
   */
  private static int readColor(JSONObject style, String key, int fallback) { try { return style == null ? fallback : Color.parseColor(style.optString(key)); } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) { return fallback; } }

  /**
   * The style's JSON text serves as a cheap change check. Transparency is clamped to 0..100 and
   * turned into alpha: the default 7 gives round(93 * 2.55) = 237. That alpha replaces the top
   * byte of the background colour, and the booth label copies the label colour.
   */
  private void updateCallStyle(JSONObject style) {
    String signature = style == null ? "" : style.toString(); if (signature.equals(callStyleSignature)) return; callStyleSignature = signature;
    int transparency = style == null ? 7 : Math.max(0, Math.min(100, style.optInt("transparency", 7))); int alpha = Math.round((100 - transparency) * 255f / 100f);
    numberBox.setBackground(tile((alpha << 24) | (readColor(style, "background", NAVY) & 0xffffff), 0, 14));
    numberLabel.setTextColor(readColor(style, "text", CYAN)); boothLabel.setTextColor(numberLabel.getCurrentTextColor()); number.setTextColor(readColor(style, "number", LIME));
  }

  /**
   * Applies server display settings. The screen-on flag and the dissolve switch are set every
   * time, while rotation, the video output and the stored monitor preferences change only when
   * their values differ.
   */
  private void updateDisplaySettings(JSONObject settings) {
    if (settings == null) return;
    if (settings.optBoolean("keepAwake", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    smoothTransition = settings.optBoolean("transition", false);
    // Turning the dissolve off drops any running dissolve and its held frame at once.
    if (!smoothTransition && dissolve != null) clearHeldFrame();
    int nextRotation = settings.optInt("rotation", 0);
    if (nextRotation != rotation) {
      // True when the new rotation would choose the other video view. beginFrame then holds the
      // current picture and resets the reveal state, so the item is revealed again once it renders
      // on the new output.
      boolean changedOutput = useTexture() != (nextRotation != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
      rotation = nextRotation; positionStage();
      if (changedOutput) { if (player != null) beginFrame(player.getCurrentMediaItem()); attachVideoOutput(); }
    }
    String previousMode = autoMonitor; autoMonitor = settings.optString("autoMonitor", "enabled");
    // Leaving the "off" mode restarts a player that is stuck in an error with items loaded, since
    // the automatic retry in onPlayerError is skipped while "off".
    if ("off".equals(previousMode) && !"off".equals(autoMonitor) && player != null && player.getPlayerError() != null && player.getMediaItemCount() > 0) player.prepare();
    boolean autostart = settings.optBoolean("autostart", false);
    // Preferences are written, and the monitor service is reconciled, only when the linked flag,
    // autostart or the monitor mode differs from what is stored.
    if (!prefs.getBoolean("linked", false) || autostart != prefs.getBoolean("autostart", false) || !autoMonitor.equals(prefs.getString("autoMonitor", "enabled"))) { prefs.edit().putBoolean("linked", true).putBoolean("autostart", autostart).putString("autoMonitor", autoMonitor).apply(); if (visible) PassMonitorService.reconcile(this); }
  }

  /**
   * For centre and enter, startTracking on the first press enables onKeyLongPress, and the short
   * press is consumed. Menu opens the options once per press, ignoring repeats.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { if (event.getRepeatCount() == 0) event.startTracking(); return true; } if (keyCode == KeyEvent.KEYCODE_MENU) { if (event.getRepeatCount() == 0) showDisplayOptions(); return true; } return super.onKeyDown(keyCode, event); }
  @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) { showDisplayOptions(); return true; } return super.onKeyLongPress(keyCode, event); }

  /**
   * Shows the overlay permission state. Before opening the system permission screen, it stores
   * pausedUntil one minute ahead. Only in "always" mode does it offer a ten-minute pause that also
   * finishes the activity. If the settings screen cannot be opened, a toast gives the manual path.
   */
  private void showDisplayOptions() {
    android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this).setTitle("Orbis Fila")
      .setMessage(Settings.canDrawOverlays(this) ? "Permissão de sobreposição habilitada." : "Permita a sobreposição para abrir automaticamente quando o Android autorizar.")
      .setPositiveButton("Sobrepor a outros apps", (item, which) -> { prefs.edit().putLong("pausedUntil", System.currentTimeMillis() + 60_000).apply(); try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + getPackageName()))); } catch (RuntimeException failure) { Toast.makeText(this, "Abra Configurações do Android › Acesso especial › Sobrepor a outros apps.", Toast.LENGTH_LONG).show(); } })
      .setNegativeButton("Fechar", null);
    if ("always".equals(autoMonitor)) dialog.setNeutralButton("Sair por 10 min", (item, which) -> { prefs.edit().putLong("pausedUntil", System.currentTimeMillis() + 600_000).apply(); finish(); });
    dialog.show();
  }

  /**
   * The stroke scales with screen width against a 1920-wide reference. Size 10 on a 960-wide
   * screen gives 5 px, and the result is never below 1 px.
   */
  private void applyPlayerBorder(int width) {
    if (playerBorderSize == 0 || width <= 0) { videoBox.setForeground(null); return; }
    GradientDrawable border = new GradientDrawable(); border.setColor(0); border.setCornerRadius(12 * getResources().getDisplayMetrics().density); border.setStroke(Math.max(1, Math.round(playerBorderSize * width / 1920f)), playerBorderColor); videoBox.setForeground(border);
  }

  /**
   * Positions a view absolutely inside its parent FrameLayout using margins, replacing any earlier
   * layout params.
   */
  private static void place(View view, int x, int y, int width, int height) { FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height); lp.leftMargin = x; lp.topMargin = y; view.setLayoutParams(lp); }
  /**
   * Font padding is turned off so the text sits inside the rectangles that position() computes.
   */
  private TextView text(String value, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextColor(color); view.setGravity(Gravity.CENTER); view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); view.setIncludeFontPadding(false); return view; }
  /**
   * Corner radius is in dp, converted with the display density. The stroke is always 2 px, so
   * passing colour 0 makes it invisible.
   */
  private GradientDrawable tile(int fill, int stroke, int radius) { GradientDrawable item = new GradientDrawable(); item.setColor(fill); item.setCornerRadius(radius * getResources().getDisplayMetrics().density); item.setStroke(2, stroke); return item; }

  /**
   * Registers when there is no token, and otherwise syncs. Every result reaches the UI through
   * main.post.
   */
  private void poll() {
    if (!visible) return;
    try {
      if (token.isEmpty()) {
        // Registration sends no bearer. The returned token is saved and the revision reset, so the
        // next poll, 1.5 s later, asks for full state, while the pairing code is shown meanwhile.
        JSONObject registered = json("/api/pass/tv/register", new JSONObject().put("name", Build.MANUFACTURER + " " + Build.MODEL), "");
        token = registered.getString("token"); prefs.edit().putString("token", token).apply(); revision = -1;
        main.post(() -> showCode(registered.optString("code"))); return;
      }
      // The last revision goes out with the request, and the reply's revision, or -1 if missing,
      // is stored before render is posted.
      JSONObject state = json("/api/pass/tv/sync?v=" + BuildConfig.VERSION_NAME + "&revision=" + revision, null, token); revision = state.optInt("revision", -1);
      main.post(() -> render(state));
    } catch (HttpFailure failure) {
      // 401 and 410 discard the token, so the next poll registers again. 402 and 403 keep the
      // token and show an account hint. Any other failure only marks the screen as disconnected.
      if (failure.status == 401 || failure.status == 410) { token = ""; revision = -1; prefs.edit().remove("token").apply(); main.post(() -> showCode("")); }
      else if (failure.status == 402 || failure.status == 403) { revision = -1; main.post(() -> { if (isDestroyed()) return; showCode(""); pairHint.setText("Consulte a situação da conta no painel Orbis."); }); }
      else main.post(this::disconnected);
    } catch (Exception ignored) { main.post(this::disconnected); }
  }

  /**
   * Applies one sync reply in this order: pairing, status, audio, settings, style, number, booth,
   * chime, then assets.
   */
  private void render(JSONObject state) {
    if (isDestroyed()) return;
    if (!state.optBoolean("paired")) { showCode(state.optString("code")); return; }
    setPaired(true); status.setText("●  Fila sincronizada"); status.setTextColor(CYAN); videoAudio = state.optBoolean("videoAudio"); applyVolume();
    updateDisplaySettings(state.optJSONObject("displaySettings"));
    updateCallStyle(state.optJSONObject("callStyle")); callSound = state.optString("callSound", "classic");
    updateLogoPlacement(state.optJSONObject("logoPlacement")); updatePlayerBorder(state.optJSONObject("playerBorder"));
    // A null called value shows a dash. Otherwise the number is zero-padded to two digits, so 7
    // shows as "07" and 123 stays "123".
    number.setText(state.isNull("called") ? "—" : String.format(Locale.ROOT, "%02d", state.optInt("called")));
    // The booth label is shown only when the booth is positive and a number is called.
    int booth = state.optInt("calledBooth", 0); boothLabel.setText(booth > 0 ? "Guichê " + booth : ""); boothLabel.setVisibility(booth > 0 && !state.isNull("called") ? View.VISIBLE : View.GONE); sizeNumber();
    String id = state.optString("callId");
    // The number pulses, and a chime plays, only when the call id changes after the first snapshot
    // and the new id is not empty.
    if (hasSnapshot && !id.isEmpty() && !id.equals(callId)) { number.animate().cancel(); number.setAlpha(.35f); number.animate().alpha(1f).setDuration(300).start(); if (visible) playCallSound(); }
    callId = id; hasSnapshot = true; JSONArray assets = state.optJSONArray("assets");
    if (assets != null) applyAssets(state.optString("theme"), assets);
  }

  private void playCallSound() {
    // Falls back to the classic sound when the chosen one is not loaded.
    Integer selected = callSounds.get(callSound);
    // An unknown sound name makes get return null, which is never in readySounds, so the code
    // falls back to classic.
    if (!readySounds.contains(selected)) selected = callSounds.get("classic");
    if (!readySounds.contains(selected)) return;
    if (callStream != 0) sounds.stop(callStream);
    // Plays at 0.8 volume with priority 1, no loop and normal rate. A result of 0 means it did not
    // start, so the volume is left alone.
    callStream = sounds.play(selected, .8f, .8f, 1, 0, 1);
    if (callStream == 0) return;
    chimeActive = true; applyVolume();
    // Video volume is ducked for one second. Removing the pending restore first means a new chime
    // restarts that second.
    main.removeCallbacks(restoreAudio); main.postDelayed(restoreAudio, 1_000);
  }
  private final Runnable restoreAudio = () -> { chimeActive = false; applyVolume(); };
  /**
   * Muted when video audio is off, 20% while a chime plays, and full volume otherwise.
   */
  private void applyVolume() { if (player != null) player.setVolume(videoAudio ? (chimeActive ? .20f : 1f) : 0f); }

  /**
   * Paired mode shows the panel widgets and hides the pairing box; unpaired mode does the reverse.
   */
  private void setPaired(boolean value) { paired = value; for (View item : new View[]{heading, status, videoBox, numberBox, logo}) item.setVisibility(value ? View.VISIBLE : View.GONE); pairBox.setVisibility(value ? View.GONE : View.VISIBLE); }
  private void showCode(String code) {
    if (isDestroyed()) return;
    // Clears the linked flag and pausedUntil, and lets the monitor service reconcile, when the
    // device drops back to pairing.
    if (prefs.getBoolean("linked", false)) {
      prefs.edit().remove("linked").remove("pausedUntil").apply();
      PassMonitorService.reconcile(this);
    }
    // When leaving the paired state, clears the playlist, the images and the snapshot. A later
    // pairing then reloads everything and does not chime for the first call.
    if (paired) { if (player != null) player.clearMediaItems(); playlist = Collections.emptyList(); pendingPlaylist = null; clearHeldFrame(); still.setVisibility(View.GONE); still.setImageDrawable(null); backgroundPath = ""; logoPath = ""; background.setImageDrawable(null); logo.setImageDrawable(null); screen.setBackgroundColor(NAVY); hasSnapshot = false; currentRendered = false; }
    setPaired(false); pairCode.setText(code.isEmpty() ? "—" : code); pairHint.setText(code.isEmpty() ? "Conectando ao Orbis Fila…" : "No painel Orbis Fila, abra Telas e digite este código.");
  }
  /**
   * The message shown depends on the current state: the status pill when paired, the pairing hint
   * otherwise.
   */
  private void disconnected() { if (isDestroyed()) return; if (paired) { status.setText("●  Sem conexão"); status.setTextColor(0xffffbd7d); } else pairHint.setText("Sem comunicação. Verifique a internet da TV."); }

  /**
   * Builds the playlist from asset entries in order. Entries that are not objects, or whose url
   * fails the path pattern, are skipped.
   */
  private void applyAssets(String theme, JSONArray assets) {
    List<MediaItem> items = new ArrayList<>(); String logoUrl = "", customBackground = "";
    for (int i = 0; i < assets.length(); i++) { JSONObject item = assets.optJSONObject(i); if (item == null) continue; String url = item.optString("url"); if (!url.matches("/api/pass/(asset/[a-f0-9-]{36}|telix-asset/[a-f0-9-]{36}\\?rev=[0-9]+)")) continue;
      // Image durations are clamped to 1..86400 s and converted to ms: 2.5 gives 2500, 0 gives
      // 1000, and a missing value gives 10000. Image items are tagged with media3's externally
      // loaded image MIME type, which beginFrame uses to tell them from videos.
      switch (item.optString("kind")) { case "background": customBackground = url; break; case "image": long ms = Math.round(Math.max(1, Math.min(86_400, item.optDouble("duration", 10))) * 1000); items.add(new MediaItem.Builder().setUri(BuildConfig.PANEL_ORIGIN + url).setMimeType(MimeTypes.APPLICATION_EXTERNALLY_LOADED_IMAGE).setImageDurationMs(ms).build()); break;
        case "video": items.add(MediaItem.fromUri(BuildConfig.PANEL_ORIGIN + url)); break; case "logo": logoUrl = url; break; } }
    screen.setBackgroundColor("saude".equals(theme) ? 0xff0d353a : "grafite".equals(theme) ? 0xff29213b : NAVY);
    // The custom background applies only under the "custom" theme. If several logo assets appear,
    // the last one wins.
    loadImage("custom".equals(theme) ? customBackground : "", true); loadImage(logoUrl, false);
    // An equal playlist cancels any deferred one. A changed list is deferred while something is
    // showing and the player has no error; otherwise it is applied now. An empty list is never
    // deferred.
    if (playlist.equals(items)) { pendingPlaylist = null; return; }
    if (!items.isEmpty() && player != null && (currentRendered || pendingPlaylist != null) && player.getPlayerError() == null) { pendingPlaylist = items; return; }
    applyPlaylist(items);
  }

  /**
   * Records the new path before downloading, so repeated calls with the same path return early and
   * a result for a superseded path is dropped. Results are also dropped if the token changed in
   * between.
   */
  private void loadImage(String path, boolean backgroundImage) {
    if (path.equals(backgroundImage ? backgroundPath : logoPath)) return; if (backgroundImage) backgroundPath = path; else logoPath = path; ImageView view = backgroundImage ? background : logo;
    if (path.isEmpty()) { view.setImageDrawable(null); return; }
    // Reads at most 6 MiB, then halves the sample size until the image fits 1920x1080: 4000x3000
    // needs 4 and decodes to 1000x750. Any failure leaves the bitmap null, which clears the view.
    String owner = token; images.execute(() -> { Bitmap bitmap = null; try { byte[] data = bytes(path, null, owner, 6 * 1024 * 1024); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds); bounds.inSampleSize = 1; while (bounds.outWidth / bounds.inSampleSize > 1920 || bounds.outHeight / bounds.inSampleSize > 1080) bounds.inSampleSize *= 2; bounds.inJustDecodeBounds = false; bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds); } catch (Exception ignored) { }
      Bitmap result = bitmap; main.post(() -> { if (!isDestroyed() && owner.equals(token) && path.equals(backgroundImage ? backgroundPath : logoPath)) { view.setImageBitmap(result); if (!backgroundImage) positionLogo(screen.getWidth(), screen.getHeight()); } }); });
  }

  /**
   * An empty list clears the player and shows the waiting message. Otherwise the player is built
   * once and then reused for every later playlist.
   */
  private void applyPlaylist(List<MediaItem> items) {
    playlist = items; pendingPlaylist = null; if (items.isEmpty()) { if (player != null) player.clearMediaItems(); currentRendered = false; clearHeldFrame(); still.setVisibility(View.GONE); still.setImageDrawable(null); playerMessage.setText("Aguardando programação"); playerMessage.setVisibility(View.VISIBLE); return; }
    if (player == null) {
      // Media is cached on disk with least-recently-used eviction at 256 MiB.
      // FLAG_IGNORE_CACHE_ON_ERROR lets cache read errors fall back to the network.
      cache = new SimpleCache(new File(getCacheDir(), "pass-video"), new LeastRecentlyUsedCacheEvictor(256 * 1024 * 1024), new StandaloneDatabaseProvider(this));
      httpMedia = new DefaultHttpDataSource.Factory().setConnectTimeoutMs(6_000).setReadTimeoutMs(8_000);
      CacheDataSource.Factory source = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(httpMedia).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
      // Images are read through the cached, authorized data source and decoded with a size bound.
      DefaultRenderersFactory renderers = new DefaultRenderersFactory(this) { @Override protected ImageDecoder.Factory getImageDecoderFactory(Context ignored) { return new ExternallyLoadedImageDecoder.Factory(request -> { SettableFuture<Bitmap> future = SettableFuture.create(); images.execute(() -> { if (future.isCancelled()) return; try { future.set(readStill(source, request.uri)); } catch (Exception failure) { future.setException(failure); } }); return future; }); } };
      renderers.setEnableDecoderFallback(true);
      // The external image loader returns an empty future because still images are actually
      // fetched and decoded by the renderer's decoder factory through readStill.
      DefaultMediaSourceFactory media = new DefaultMediaSourceFactory(source).setExternalImageLoader(request -> Futures.immediateFuture(null));
      // Buffers between 15 s and 50 s of media, and starts after 250 ms buffered, or 500 ms after
      // a rebuffer.
      DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(15_000, 50_000, 250, 500).build();
      player = new ExoPlayer.Builder(this, renderers).setLoadControl(loadControl).setMediaSourceFactory(media).build(); attachVideoOutput();
      // The metadata listener fires on the playback thread for each video frame.
      // queueVideoReveal's claim ensures only the first one per item counts.
      ExoPlayer activePlayer = player; activePlayer.setVideoFrameMetadataListener((presentationUs, releaseNs, format, mediaFormat) -> queueVideoReveal(activePlayer, releaseNs));
      // A still is shown only if it still belongs to the current generation, the item is not a
      // video and nothing has been revealed yet. Late bitmaps from earlier items are ignored.
      player.setImageOutput(new ImageOutput() { @Override public void onImageAvailable(long presentationUs, Bitmap bitmap) { long generation = frameGeneration; main.post(() -> { if (!isDestroyed() && paired && player == activePlayer && frameGeneration == generation && !videoExpected && waitingFrame) { still.setImageBitmap(bitmap); still.setVisibility(View.VISIBLE); playerMessage.setVisibility(View.GONE); revealFrame(); } }); } @Override public void onDisabled() { } });
      // The player loops the whole list and preloads 5 s (5,000,000 µs) of upcoming items.
      player.setRepeatMode(Player.REPEAT_MODE_ALL); player.setPreloadConfiguration(new ExoPlayer.PreloadConfiguration(5_000_000)); applyVolume();
      player.addListener(new Player.Listener() {
        // A deferred playlist is swapped in only when playback reaches index 0 through
        // auto-advance or repeat, which is the moment the current loop ends.
        @Override public void onMediaItemTransition(MediaItem item, int reason) { beginFrame(item); if (pendingPlaylist != null && player.getCurrentMediaItemIndex() == 0 && (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT)) { long generation = frameGeneration; main.post(() -> { if (!isDestroyed() && player == activePlayer && frameGeneration == generation && pendingPlaylist != null) applyPlaylist(pendingPlaylist); }); } }
        @Override public void onVideoSizeChanged(VideoSize size) { videoSize = size; fitVideo(); }
        @Override public void onRenderedFirstFrame() { queueVideoReveal(activePlayer, System.nanoTime()); }
        // An error with a deferred playlist applies that list instead. In "off" mode the error is
        // only shown. Otherwise the player retries after 3 s, skipping to the next item when there
        // is more than one.
        @Override public void onPlayerError(PlaybackException error) { if (pendingPlaylist != null) { main.post(() -> { if (!isDestroyed() && player == activePlayer && pendingPlaylist != null) applyPlaylist(pendingPlaylist); }); return; } if ("off".equals(autoMonitor)) { playerMessage.setText("Não foi possível reproduzir a programação."); playerMessage.setVisibility(View.VISIBLE); return; } playerMessage.setText("Tentando retomar os vídeos…"); playerMessage.setVisibility(View.VISIBLE); main.postDelayed(() -> { if (!isDestroyed() && paired && !"off".equals(autoMonitor) && player.getMediaItemCount() != 0 && player.getPlayerError() != null) { if (player.getMediaItemCount() > 1) player.seekToNextMediaItem(); player.prepare(); } }, 3_000); }
      });
    }
    // The bearer header is set on every call because the token changes after re-pairing. The
    // loading message stays hidden when a held frame or rendered item is already on screen.
    // Playback starts only while visible.
    httpMedia.setDefaultRequestProperties(Collections.singletonMap("Authorization", "Bearer " + token)); playerMessage.setText("Carregando programação…"); if (heldFrame.getVisibility() != View.VISIBLE && !currentRendered) playerMessage.setVisibility(View.VISIBLE); player.setMediaItems(items); player.prepare(); player.setPlayWhenReady(visible);
  }
  /**
   * Copies the stream to a temporary file, failing above 80 MiB, then decodes it subsampled to fit
   * 1920x1080. It throws if the decode yields nothing, and always deletes the file.
   */
  private Bitmap readStill(CacheDataSource.Factory source, android.net.Uri uri) throws IOException { File file = File.createTempFile("pass-image-", ".tmp", getCacheDir()); try { try (DataSourceInputStream in = new DataSourceInputStream(source.createDataSource(), new DataSpec(uri)); FileOutputStream out = new FileOutputStream(file)) { byte[] buffer = new byte[32768]; int count; long total = 0; while ((count = in.read(buffer)) != -1) { total += count; if (total > 80 * 1024L * 1024L) throw new IOException("Imagem acima do limite."); out.write(buffer, 0, count); } } BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), options); options.inSampleSize = 1; while (options.outWidth / options.inSampleSize > 1920 || options.outHeight / options.inSampleSize > 1080) options.inSampleSize *= 2; options.inJustDecodeBounds = false; Bitmap frame = BitmapFactory.decodeFile(file.getPath(), options); if (frame == null) throw new IOException("Imagem inválida."); return frame; } finally { file.delete(); } }

  // Shortly before a video item ends, captures its last frame for the dissolve into the next item.
  private final Runnable watchFrames = new Runnable() { @Override public void run() {
    // Returning here also stops the 300 ms loop until onStart posts it again.
    if (!visible) return;
    if (player != null && player.isPlaying() && videoExpected && currentRendered
        && transitionFrame == null && captureFrame == null) {
      long remaining = player.getDuration() - player.getCurrentPosition();
      // Within 1.4 s of the end, one capture is scheduled 100 ms before the end: with 1000 ms
      // left, it runs 900 ms later. The null check on captureFrame prevents scheduling twice.
      if (remaining > 0 && remaining <= 1_400) {
        long generation = frameGeneration;
        // At run time the capture checks that the same item is still playing, so a seek or item
        // change in between cancels it.
        captureFrame = () -> { captureFrame = null; if (visible && generation == frameGeneration && player != null && player.isPlaying()) captureLastFrame(generation); };
        main.postDelayed(captureFrame, Math.max(0, remaining - 100));
      }
    }
    main.postDelayed(this, 300);
  }};

  /**
   * The TextureView is used whenever the screen is rotated or the platform is older than API 26;
   * otherwise the SurfaceView is used.
   */
  private boolean useTexture() { return rotation != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O; }
  private View videoOutput() { return useTexture() ? texture : surface; }
  /**
   * Shows only the chosen view, binds the player to it and refits it. Calling it again after a
   * rotation change moves the video between views.
   */
  private void attachVideoOutput() { texture.setVisibility(useTexture() ? View.VISIBLE : View.GONE); surface.setVisibility(useTexture() ? View.GONE : View.VISIBLE); if (player != null) { if (useTexture()) player.setVideoTextureView(texture); else player.setVideoSurfaceView(surface); } fitVideo(); }
  /**
   * dissolve is cleared before cancel, so the end callback that cancel triggers sees a different
   * animator and leaves the held frame to the caller.
   */
  private void cancelDissolve() { if (dissolve != null) { ValueAnimator previous = dissolve; dissolve = null; previous.cancel(); } transitionShade.setAlpha(0f); }
  private void clearHeldFrame() { cancelDissolve(); heldFrame.setAlpha(1f); heldFrame.setVisibility(View.GONE); heldFrame.setImageDrawable(null); }
  /**
   * Called on every item change. If the outgoing item was shown, its still image or captured last
   * frame goes into heldFrame. The new generation then invalidates queued reveals and captures.
   */
  private void beginFrame(MediaItem item) {
    cancelDissolve(); heldFrame.setAlpha(1f);
    if (currentRendered) { clearHeldFrame(); if (still.getVisibility() == View.VISIBLE && still.getDrawable() != null) { heldFrame.setImageDrawable(still.getDrawable()); heldFrame.setVisibility(View.VISIBLE); } else if (transitionFrame != null) { heldFrame.setImageBitmap(transitionFrame); heldFrame.setVisibility(View.VISIBLE); } }
    // An item counts as a video unless its MIME type is the image marker. A null item, meaning
    // nothing is playing, waits for no frame.
    frameGeneration++; videoRevealClaim.set(-1); videoExpected = item != null && item.localConfiguration != null && !MimeTypes.APPLICATION_EXTERNALLY_LOADED_IMAGE.equals(item.localConfiguration.mimeType); waitingFrame = item != null;
    currentRendered = false; transitionFrame = null; if (captureFrame != null) main.removeCallbacks(captureFrame); captureFrame = null;
  }
  /**
   * Runs on the playback or main thread. The reveal is posted after the delay
   * Dissolve.revealDelayMs gives for the frame's release time. If the item changed before it runs,
   * the claim is released only while it still holds this generation.
   */
  private void queueVideoReveal(ExoPlayer activePlayer, long releaseNs) {
    long generation = frameGeneration;
    if (!videoExpected || !waitingFrame || !videoRevealClaim.compareAndSet(-1, generation)) return;
    main.postDelayed(() -> { if (!isDestroyed() && paired && player == activePlayer && frameGeneration == generation && videoExpected) { still.setVisibility(View.GONE); still.setImageDrawable(null); playerMessage.setVisibility(View.GONE); revealFrame(); } else videoRevealClaim.compareAndSet(generation, -1); }, Dissolve.revealDelayMs(releaseNs, System.nanoTime()));
  }
  /**
   * Marks the item as shown. Without the dissolve setting, or with no held frame, the cover is
   * removed at once. Otherwise a 160 ms linear fade drives the held frame and shade alpha from
   * Dissolve's curves.
   */
  private void revealFrame() {
    waitingFrame = false; currentRendered = true;
    if (!smoothTransition || heldFrame.getVisibility() != View.VISIBLE) { clearHeldFrame(); return; }
    ValueAnimator reveal = ValueAnimator.ofFloat(0f, 1f); dissolve = reveal; reveal.setDuration(Dissolve.DURATION_MS); reveal.setInterpolator(new LinearInterpolator());
    reveal.addUpdateListener(animator -> { float progress = (Float) animator.getAnimatedValue(); heldFrame.setAlpha(Dissolve.outgoing(progress)); transitionShade.setAlpha(Dissolve.shade(progress)); });
    // The end callback clears the held frame only if this animation is still the current one, so a
    // newer dissolve is not cut short.
    reveal.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) { if (dissolve == reveal) { dissolve = null; clearHeldFrame(); } } });
    reveal.start();
  }

  /**
   * Grabs the visible frame with its longest side capped at 1280: a 1920x1080 view gives a
   * 1280x720 bitmap.
   */
  private void captureLastFrame(long generation) {
    View output = videoOutput(); if (output.getWidth() <= 0 || output.getHeight() <= 0) return;
    float scale = Math.min(1f, 1_280f / Math.max(output.getWidth(), output.getHeight()));
    int width = Math.max(1, Math.round(output.getWidth() * scale)), height = Math.max(1, Math.round(output.getHeight() * scale));
    if (!useTexture()) {
      Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // PixelCopy completes later on the main handler. The bitmap is kept only if the same item is
      // still rendered, and is recycled on failure or staleness.
      try { PixelCopy.request(surface, frame, result -> { if (result == PixelCopy.SUCCESS && generation == frameGeneration && currentRendered) transitionFrame = frame; else frame.recycle(); }, main); } catch (RuntimeException ignored) { frame.recycle(); }
      return;
    }
    // The texture copy is synchronous and happens only when its surface is available.
    try { if (texture.isAvailable()) transitionFrame = texture.getBitmap(width, height); } catch (RuntimeException ignored) { }
  }

  /**
   * Letterboxes the output inside the box, taking pixel aspect ratio into account. A 4:3 video in
   * a 960x540 box gets 720x540, and a 16:9 video fills it. Nothing happens until both the box size
   * and the video size are known.
   */
  private void fitVideo() { int boxWidth = videoBox.getWidth(), boxHeight = videoBox.getHeight(); if (boxWidth == 0 || boxHeight == 0 || videoSize.width == 0 || videoSize.height == 0) return; float ratio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height, slotRatio = boxWidth / (float) boxHeight; int width = Math.max(1, Math.round(boxWidth * Math.min(1f, ratio / slotRatio))), height = Math.max(1, Math.round(boxHeight * Math.min(1f, slotRatio / ratio))); View output = videoOutput(); FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) output.getLayoutParams(); if (lp.width != width || lp.height != height || lp.gravity != Gravity.CENTER) output.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER)); }

  /**
   * Parses a UTF-8 response of at most 4 MiB as a JSON object.
   */
  private static JSONObject json(String path, JSONObject body, String bearer) throws Exception { return new JSONObject(new String(bytes(path, body, bearer, 4 * 1024 * 1024), StandardCharsets.UTF_8)); }
  /**
   * Redirects are not followed, so any status outside 2xx, including 3xx, becomes an HttpFailure.
   * A non-null body turns the request into a fixed-length JSON POST. The response body is rejected
   * once it would exceed maxBytes.
   */
  private static byte[] bytes(String path, JSONObject body, String bearer, int maxBytes) throws IOException { HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.PANEL_ORIGIN + path).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5_500); connection.setReadTimeout(6_500); if (!bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer); try { if (body != null) { connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(data.length); try (OutputStream out = connection.getOutputStream()) { out.write(data); } } int status = connection.getResponseCode(); if (status < 200 || status >= 300) throw new HttpFailure(status); try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[16384]; int count; while ((count = in.read(buffer)) != -1) { if (out.size() + count > maxBytes) throw new IOException("Resposta acima do limite."); out.write(buffer, 0, count); } return out.toByteArray(); } } finally { connection.disconnect(); } }
  /**
   * Carries the HTTP status so poll() can choose between re-registering, the account hint and the
   * disconnected state.
   */
  private static final class HttpFailure extends IOException { final int status; HttpFailure(int code) { status = code; } }
}
