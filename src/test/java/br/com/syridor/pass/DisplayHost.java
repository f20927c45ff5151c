/*
 * Starts the display in its host, Robolectric, against the server at BuildConfig.PANEL_ORIGIN:
 * builds PassActivity with the real manifest and resources, starts and resumes it, runs the main
 * looper in real time for display.seconds (default 120) and prints the visible texts whenever they
 * change. Run it with the README's command; the default test run leaves it out.
 */
package br.com.syridor.pass;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DisplayHost {
    @Test
    public void run() throws InterruptedException {
        ActivityController<PassActivity> display = Robolectric.buildActivity(PassActivity.class).setup();
        long end = System.currentTimeMillis() + Long.getLong("display.seconds", 120) * 1000;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            StringBuilder texts = new StringBuilder();
            collect(display.get().getWindow().getDecorView(), texts);
            if (!texts.toString().equals(shown)) System.out.println(shown = texts.toString());
        }
        display.pause().stop().destroy();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(texts.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
