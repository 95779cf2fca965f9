package ch.midaro.lenaxguard;

import android.content.Context;

// PLACEHOLDER (issue 4)
final class DnsStats {
    static void count(String base, boolean blocked) {}
    static void save(Context c) {}
    static void clear() {}
    /** Called by Sync.sync: uploads what is pending through Sync.call, where NetRules.mayReport allows. */
    static void send(android.content.Context c) {}
}
