package ch.midaro.lenaxguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Autostart after reboot. The foreground {@link GuardService} comes up first;
 * the periodic sync job follows.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // Service before job, as the class comment states; the activity start may be refused from
        // a receiver, hence the swallowed exception.
        GuardService.start(ctx);
        SyncJob.schedule(ctx);
        // a desk that was running before the reboot wakes again
        if (Desk.locked(ctx)) {
            try { ctx.startActivity(new Intent(ctx, DeskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception ignored) {}
        }
    }
}
