package ch.midaro.lenaxguard;

import android.content.Context;

// PLACEHOLDER (issue 4)
final class ListStore {
    static long stamp(Context c) { return 0; }
    static String key(Context c) { return ""; }
    static void load(Context c, NetPolicy p) {}
    /** Called by Sync.sync: downloads the lists of the switched-on areas through Sync.download. */
    static void fetch(Context c) {}
}
