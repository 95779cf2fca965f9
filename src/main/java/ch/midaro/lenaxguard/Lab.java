package ch.midaro.lenaxguard;

import android.content.Context;

import java.io.File;

// PLACEHOLDER (issue 4)
final class Lab {
    static void dns(Context c, DnsPacket p, String what) {}
    static File file(Context c) { return new File(c.getFilesDir(), "lab-queue.jsonl"); }
    static boolean networkLogWanted(Context c) { return false; }
}
