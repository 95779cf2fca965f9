package ch.midaro.lenaxguard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Der Aufnahmedienst des Labors; nur Wipe haelt ihn an, und fuer ihn wird nichts mehr geschrieben. */
public class LabShots extends Service {
    static void stop(Context c) { c.stopService(new Intent(c, LabShots.class)); }
    @Override public IBinder onBind(Intent i) { return null; }
}
