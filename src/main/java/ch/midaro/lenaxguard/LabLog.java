package ch.midaro.lenaxguard;

import java.io.File;

// PLACEHOLDER (issue 4)
final class LabLog {
    static void save(File f) {}
    static void resetForTest() {}
    /** Called by Sync.sync: uploads what is pending through Sync.call, where NetRules.mayReport allows. */
    static void send(android.content.Context c) {}
}
