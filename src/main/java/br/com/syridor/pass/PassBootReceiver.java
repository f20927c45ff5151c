/*
 * After boot completes, opens the display if autostart is on and canOpen passes, then holds the
 * broadcast open with goAsync to retry once five seconds later if the display is still not
 * visible.
 */
package br.com.syridor.pass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class PassBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !shouldOpen(context)) return;
        PassMonitorService.openDisplay(context);
        PendingResult result = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (!PassMonitorService.isDisplayVisible() && shouldOpen(context)) {
                    PassMonitorService.openDisplay(context);
                }
            } finally {
                // finish must run even if the retry throws, or the pending broadcast is never
                // released.
                result.finish();
            }
        }, 5_000);
    }

    private boolean shouldOpen(Context context) {
        return PassMonitorService.preferences(context).getBoolean("autostart", false)
            && PassMonitorService.canOpen(context);
    }
}
