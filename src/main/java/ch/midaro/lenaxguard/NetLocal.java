package ch.midaro.lenaxguard;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Die eigenen Ausnahmen des Geraets, von jeder NetPolicy geteilt: Domain -> Ablauf (ms), 0 = dauerhaft. */
final class NetLocal {

    /** Aendert sich mit jeder Ausnahme, damit FilterVpn.reload es merkt. */
    static volatile long stamp;
    /** «Trotzdem öffnen» im Warnbildschirm, eine Stunde. */
    static final Map<String, Long> PROCEED = new ConcurrentHashMap<>();
    /** Ausnahmen der Eltern mit PIN. */
    static final Map<String, Long> EXCEPT = new ConcurrentHashMap<>();

    private static final long HOUR = 3600000L;

    static synchronized void proceed(String base) {
        PROCEED.put(base, System.currentTimeMillis() + HOUR);
        stamp++;
    }

    static synchronized void except(String base, long until) {
        EXCEPT.put(base, until);
        stamp++;
    }

    /** Ende einer Ausnahme: «hour» eine Stunde, «today» bis Mitternacht, «forever» 0 (dauerhaft). */
    static long until(String option, long now) {
        if ("forever".equals(option)) return 0;
        if (!"today".equals(option)) return now + HOUR;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }
}
