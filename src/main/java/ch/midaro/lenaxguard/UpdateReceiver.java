/*
 * Handles PackageInstaller status broadcasts. A pending user action opens the system confirmation
 * screen, success clears updReady and records a message, and any other status records an abort
 * together with the installer's detail text.
 */
package ch.midaro.lenaxguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public class UpdateReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // A missing status defaults to failure, so it ends up in the abort branch.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) {
        // NEW_TASK is needed because the activity is started from a receiver context rather than
        // from an activity.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          context.startActivity(confirm);
        } catch (Exception e) {
          // If the confirmation screen cannot be opened, Updater.notify is used instead.
          Updater.notify(context, "Update bereit", "LenaX Guard öffnen und «Installieren» antippen.");
        }
      }
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      Sync.prefs(context).edit().remove("updReady").apply();
      Updater.msg(Sync.prefs(context), "Update installiert.");
    } else {
      String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      // Without a detail text the message ends in a plain full stop. Otherwise the detail appears
      // in parentheses.
      Updater.msg(Sync.prefs(context), "Installieren abgebrochen" + (detail == null ? "." : " (" + detail + ")."));
    }
  }
}
