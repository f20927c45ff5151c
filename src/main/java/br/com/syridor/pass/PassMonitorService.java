/*
 * Keeps an optional foreground service polling every 2.5 seconds to reopen PassActivity after the
 * display has stayed hidden, and holds static helpers shared with the boot receiver. Preferences
 * in "pass-display" decide whether the service runs (isEnabled, applied by reconcile) and whether
 * the display may open now (canOpen).
 */
package br.com.syridor.pass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

public final class PassMonitorService extends Service {
    private static final String CHANNEL = "pass-monitor";
    /**
     * Static, so the visibility state is shared process-wide through setDisplayVisible and
     * isDisplayVisible rather than tied to one service instance.
     */
    private static boolean displayVisible;
    private static long hiddenAt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::checkDisplay;
    private long lastAttempt;

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("pass-display", MODE_PRIVATE);
    }

    static void setDisplayVisible(boolean visible) {
        displayVisible = visible;
        // Only a hide updates hiddenAt, on the elapsedRealtime clock that checkDisplay compares
        // against.
        if (!visible) hiddenAt = SystemClock.elapsedRealtime();
    }

    static boolean isDisplayVisible() {
        return displayVisible;
    }

    static boolean hasPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context);
    }

    static boolean canOpen(Context context) {
        SharedPreferences preferences = preferences(context);
        return preferences.getBoolean("linked", false)
            && !preferences.getString("token", "").isEmpty()
            && hasPermission(context)
            && System.currentTimeMillis() >= preferences.getLong("pausedUntil", 0);
    }

    static void openDisplay(Context context) {
        try {
            // NEW_TASK is needed because callers pass non-activity contexts; start failures are
            // swallowed.
            context.startActivity(new Intent(context, PassActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (RuntimeException ignored) {
        }
    }

    private static boolean isEnabled(Context context) {
        SharedPreferences preferences = preferences(context);
        // The default "enabled" does not equal "always", so the monitor runs only when autoMonitor
        // is explicitly "always".
        return "always".equals(preferences.getString("autoMonitor", "enabled"))
            && preferences.getBoolean("linked", false)
            && !preferences.getString("token", "").isEmpty()
            && hasPermission(context);
    }

    static void reconcile(Context context) {
        Intent service = new Intent(context, PassMonitorService.class);
        if (!isEnabled(context)) {
            context.stopService(service);
            return;
        }
        try {
            // On API 26 and later the service must call startForeground soon after this, which
            // onStartCommand does first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (RuntimeException ignored) {
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Monitor de atendimento", NotificationManager.IMPORTANCE_LOW)
            );
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(122, builder.setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true)
            .setContentTitle("Call Display").setContentText("Retorno automático da tela de chamada ativo").build());
        // Removing before posting keeps repeated start commands from running parallel check loops.
        handler.removeCallbacks(check);
        handler.post(check);
        return START_STICKY;
    }

    private void checkDisplay() {
        if (!isEnabled(this)) {
            stopSelf();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: hidden at 10,000 ms and last attempt at 2,000 ms, a check at 14,000 ms passes
        // both gaps and opens; at 13,000 ms it waits.
        if (!displayVisible
            && now - hiddenAt >= 4_000
            && now - lastAttempt >= 12_000
            && canOpen(this)
            && getSystemService(PowerManager.class).isInteractive()) {
            // Recorded before opening, so even a failed attempt waits 12 seconds before the next.
            lastAttempt = now;
            openDisplay(this);
        }
        // Rescheduled on every enabled pass; the loop ends only through stopSelf or the removal in
        // onDestroy.
        handler.postDelayed(check, 2_500);
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
