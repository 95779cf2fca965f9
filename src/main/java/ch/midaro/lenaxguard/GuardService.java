package ch.midaro.lenaxguard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER (issue 5)
public class GuardService extends Service {
    static void start(Context c) {}
    static String state(Context c) { return "aus"; }
    @Override public IBinder onBind(Intent i) { return null; }
}
