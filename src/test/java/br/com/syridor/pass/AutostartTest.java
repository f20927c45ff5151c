/*
 * Checks how PassMonitorService brings the display back on its own: a boot broadcast opening
 * PassActivity, the conditions `canOpen` requires, `reconcile` starting or stopping the monitor,
 * and the running monitor reopening a hidden display. Every test begins from the state `linkedTv`
 * writes: a linked TV with a token, autostart on, monitor mode "always", overlay permission
 * granted, an interactive screen and the display marked hidden. Time moves only when the test
 * idles Robolectric's main looper. `openedDisplays` reads how many activity starts happened since
 * its last call.
 */
package br.com.syridor.pass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AutostartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private SharedPreferences preferences;

    @Before
    public void linkedTv() {
        // These are the same preferences the service reads. `commit` writes synchronously, so
        // every value is in place before the test body runs.
        preferences = PassMonitorService.preferences(app);
        preferences.edit().putBoolean("linked", true).putString("token", "t").putBoolean("autostart", true)
            .putString("autoMonitor", "always").commit();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        // Display visibility is set through a static call, so it is reset here to make every test
        // start with the display counted as hidden.
        PassMonitorService.setDisplayVisible(false);
    }

    private int openedDisplays() {
        int count = 0;
        // `getNextStartedActivity` removes each intent it returns. The loop therefore counts only
        // starts made since the previous call, and stops at the first null.
        for (Intent started; (started = shadowApp.getNextStartedActivity()) != null; count++) {
            assertEquals(PassActivity.class.getName(), started.getComponent().getClassName());
            // Activities started from a receiver or a service need FLAG_ACTIVITY_NEW_TASK, so
            // every automatic open must carry it.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        return count;
    }

    @Test
    public void bootOpensTheDisplayAndRetriesOnceWhileItIsHidden() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, openedDisplays());
        // Five seconds after boot the display is still hidden, so exactly one retry is expected,
        // and no more.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, openedDisplays());
        // The second boot's immediate open is left queued. The display is then marked visible
        // before the 5 s retry, so the single count below is that immediate open, with no retry.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        PassMonitorService.setDisplayVisible(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, openedDisplays());
        // With autostart off, a boot opens nothing, neither at once nor after the retry delay.
        preferences.edit().putBoolean("autostart", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, openedDisplays());
    }

    @Test
    public void canOpenNeedsLinkTokenPermissionAndNoPause() {
        assertTrue(PassMonitorService.canOpen(app));
        // Each step breaks one condition from a passing baseline and undoes the previous one, so
        // each assertFalse isolates a single cause. Here it is a pause running one minute ahead of
        // now.
        preferences.edit().putLong("pausedUntil", System.currentTimeMillis() + 60_000).commit();
        assertFalse(PassMonitorService.canOpen(app));
        preferences.edit().remove("pausedUntil").putString("token", "").commit();
        assertFalse(PassMonitorService.canOpen(app));
        preferences.edit().putString("token", "t").remove("linked").commit();
        assertFalse(PassMonitorService.canOpen(app));
        preferences.edit().putBoolean("linked", true).commit();
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PassMonitorService.canOpen(app));
    }

    @Test
    public void reconcileRunsTheMonitorOnlyInAlwaysMode() {
        // In "always" mode, reconcile starts the service.
        PassMonitorService.reconcile(app);
        assertNotNull(shadowApp.getNextStartedService());
        // In "enabled" mode, reconcile starts nothing and stops the running monitor instead.
        preferences.edit().putString("autoMonitor", "enabled").commit();
        PassMonitorService.reconcile(app);
        assertNull(shadowApp.getNextStartedService());
        assertEquals(PassMonitorService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void monitorReopensTheHiddenDisplayWithItsSpacing() {
        PassMonitorService.setDisplayVisible(true);
        // The service is created and given one start command with flags 0 and start id 1. It must
        // promote itself to the foreground with a notification.
        ServiceController<PassMonitorService> monitor = Robolectric.buildService(PassMonitorService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(monitor.get()).getLastForegroundNotification());
        // While the display is visible, 20 s of monitoring open nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        PassMonitorService.setDisplayVisible(false);
        // After hiding, the reopen comes later than 3 s but no later than 5.5 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, openedDisplays());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2_500));
        assertEquals(1, openedDisplays());
        // The next reopen keeps its spacing. None comes within the following 10 s, and one comes
        // within 2.5 s after that.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, openedDisplays());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2_500));
        assertEquals(1, openedDisplays());
        // With the screen non-interactive, no reopen happens over 15 s.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(0, openedDisplays());
        // Leaving "always" mode makes the running service stop itself within 2.5 s.
        preferences.edit().putString("autoMonitor", "enabled").commit();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2_500));
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
    }
}
