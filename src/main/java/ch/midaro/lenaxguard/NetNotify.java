package ch.midaro.lenaxguard;

import android.content.Context;

import java.io.File;

// PLACEHOLDER (issue 4)
final class NetNotify {
    static void event(Context c, String area, String base, String act) {}
    static void save(Context c) {}
    static File file(Context c) { return new File(c.getFilesDir(), "net-events.json"); }
    /** Called by Sync.sync: uploads what is pending through Sync.call, where NetRules.mayReport allows. */
    static void send(android.content.Context c) {}
}
