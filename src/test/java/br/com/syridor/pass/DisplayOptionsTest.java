/*
 * Tests the dialogs a paired display opens from remote keys. The menu key offers the overlay
 * permission, with a toast giving the manual path when the settings screen cannot open. A long
 * centre press in "always" mode offers a ten-minute pause. `pairedDisplay` posts the requested
 * monitor mode, launches the display and waits until the display has saved the linked flag.
 */
package br.com.syridor.pass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisplayOptionsTest extends Fixture {
    private static PassActivity pairedDisplay(String autoMonitor) throws Exception {
        String code = Fixture.pairedTv();
        Fixture.panel("screen", code, "{\"displaySettings\": {\"autoMonitor\": \"" + autoMonitor + "\"}}");
        PassActivity display = Fixture.launch().get();
        // The linked flag is the sign that the display has fetched and applied the screen
        // configuration.
        await(() -> PassMonitorService.preferences(display).getBoolean("linked", false));
        return display;
    }

    @Test
    public void menuKeyOffersTheOverlayPermission() throws Exception {
        PassActivity display = pairedDisplay("enabled");
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permita a sobreposição para abrir automaticamente quando o Android autorizar.",
            shadowOf(dialog).getMessage().toString());
        // In "enabled" mode the neutral (pause) button is hidden.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        long before = System.currentTimeMillis();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Accepting first pauses the display for at least a minute, then opens the overlay
        // permission screen for this app's package.
        assertTrue(PassMonitorService.preferences(display).getLong("pausedUntil", 0) >= before + 60_000);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:br.com.syridor.pass", opened.getDataString());
    }

    @Test
    public void overlaySettingsThatCannotOpenShowTheManualPath() throws Exception {
        PassActivity display = pairedDisplay("enabled");
        // With checkActivities on, Robolectric rejects an intent that no activity resolves.
        // Opening the overlay settings therefore fails, and the toast path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Abra Configurações do Android › Acesso especial › Sobrepor a outros apps.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longCentrePressInAlwaysModeOffersATenMinutePause() throws Exception {
        PassActivity display = pairedDisplay("always");
        long down = SystemClock.uptimeMillis();
        // Android reports a held key as a repeated ACTION_DOWN. The second event, 500 ms later
        // with repeat count 1 and FLAG_LONG_PRESS, is what triggers the long press.
        display.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        display.dispatchKeyEvent(new KeyEvent(down, down + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0,
            KeyEvent.FLAG_LONG_PRESS));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sair por 10 min", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        long before = System.currentTimeMillis();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        // The neutral button pauses for at least 600 000 ms (10 min) and closes the display.
        assertTrue(PassMonitorService.preferences(display).getLong("pausedUntil", 0) >= before + 600_000);
        assertTrue(display.isFinishing());
    }
}
