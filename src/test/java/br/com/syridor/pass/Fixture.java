/*
 * Base of the display tests: the queue server stand-in on the configured loopback origin and its
 * panel operations, a TV paired on it, the display launched as Android would, and waiting on the
 * main looper while the app's own threads work.
 */
package br.com.syridor.pass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import queueserver.QueueServer;

abstract class Fixture {
    private static QueueServer server;
    private static final List<ActivityController<PassActivity>> displays = new ArrayList<>();

    @Before
    public void server() throws IOException {
        startServer();
    }

    /** Destroys the displays a test left running, so that their polls stop. */
    @After
    public void closeDisplays() {
        for (ActivityController<PassActivity> display : displays) {
            if (!display.get().isDestroyed()) display.pause().stop().destroy();
        }
        displays.clear();
    }

    static void startServer() throws IOException {
        if (server == null) server = QueueServer.start(URI.create(BuildConfig.PANEL_ORIGIN).getPort());
    }

    static void stopServer() {
        server.stop();
        server = null;
    }

    static JSONObject post(String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.PANEL_ORIGIN + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static JSONObject panel(String operation, String code, String json) throws Exception {
        return post("/panel/" + operation, new JSONObject(json).put("code", code).toString().getBytes(StandardCharsets.UTF_8));
    }

    static String addAsset(String code, String kind, double seconds, byte[] data) throws Exception {
        return post("/panel/asset?code=" + code + "&kind=" + kind + "&duration=" + seconds, data).getString("url");
    }

    /** Registers and pairs a TV, stores its token where the app keeps it, and returns its code. */
    static String pairedTv() throws Exception {
        JSONObject tv = post("/api/pass/tv/register", "{\"name\":\"test\"}".getBytes(StandardCharsets.UTF_8));
        PassMonitorService.preferences(RuntimeEnvironment.getApplication()).edit().putString("token", tv.getString("token")).commit();
        panel("pair", tv.getString("code"), "{}");
        return tv.getString("code");
    }

    static ActivityController<PassActivity> launch() {
        ActivityController<PassActivity> display = Robolectric.buildActivity(PassActivity.class).setup();
        displays.add(display);
        return display;
    }

    /** Runs the main looper about in real time until the condition holds; fails after 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    static String text(PassActivity display, String view) {
        return ((TextView) field(display, view)).getText().toString();
    }

    /** An MP4 movie header that states the given duration. */
    static byte[] mp4(int durationMs) {
        return ByteBuffer.allocate(28).putInt(28).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0)
            .putInt(0).putInt(0).putInt(1000).putInt(durationMs).array();
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
