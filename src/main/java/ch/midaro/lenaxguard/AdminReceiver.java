package ch.midaro.lenaxguard;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.NetworkEvent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Der Geräteverwalter-Empfänger, den Owner.admin nennt. Als Geräteinhaber setzt die App die
 * Regeln über Owner durch und gibt Androids Netzwerk-Protokoll an das Labor weiter.
 */
public class AdminReceiver extends DeviceAdminReceiver {
    @Override public void onEnabled(Context c, Intent i) { Owner.apply(c); }

    @Override public void onDisabled(Context c, Intent i) { Owner.release(c); }

    @Override public void onNetworkLogsAvailable(Context c, Intent i, long batch, int count) {
        List<NetworkEvent> events = getManager(c).retrieveNetworkLogs(getWho(c), batch);
        if (events != null) Lab.networkLogs(c, events);
    }
}
