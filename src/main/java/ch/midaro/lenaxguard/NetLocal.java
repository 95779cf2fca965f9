package ch.midaro.lenaxguard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// PLACEHOLDER (issue 4)
final class NetLocal {
    static volatile long stamp;
    static final Map<String, Long> PROCEED = new ConcurrentHashMap<>();
    static final Map<String, Long> EXCEPT = new ConcurrentHashMap<>();
    static void proceed(String base) {}
    static void except(String base, long until) {}
    static long until(String option, long now) { return 0; }
}
