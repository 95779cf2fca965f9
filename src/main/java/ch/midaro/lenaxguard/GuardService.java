package ch.midaro.lenaxguard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Der Wächter im Vordergrund: prüft alle paar Sekunden Geräteverwalter, Netzfilter, die App im
 * Vordergrund und den Tischmodus. Sein Zustand steht in der Benachrichtigung und in state().
 */
public class GuardService extends Service {

    static final long EVERY_MS = 3000;
    private static final int NOTE = 1;
    /**
     * running while the service lives; checked once its first check ran.
     */
    private static volatile boolean running, checked;
    private final Handler loop = new Handler(Looper.getMainLooper());
    private final Runnable tick = () -> { check(); next(); };
    /** Seit wann der Tischmodus nicht mehr sichtbar ist (uptime), 0 = sichtbar. */
    private long awaySince;
    private String shown = "";

    static void start(Context c) {
        try { c.startForegroundService(new Intent(c, GuardService.class)); }
        catch (Exception e) { Log.w("LenaXGuard", "Wächter starten", e); }
    }

    /** Der Zustand als Text; Status liest ihn an seinen Anfängen und Stichworten. */
    static String state(Context c) {
        if (!running) return "aus – der Wächter läuft nicht";
        if (!checked) return "startet …";
        if (NetRules.on(c) && !FilterVpn.running) return "Netzfilter aus – bitte den Netzfilter erlauben";
        if (Rules.policy(c).isRestrictive() && !Collector.hasAccess(c))
            return "keine App-Regeln – Nutzungszugriff fehlt";
        return "aktiv";
    }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        checked = false;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("guard", "Schutz", NotificationManager.IMPORTANCE_LOW));
        loop.post(tick);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Jeder startForegroundService-Aufruf verlangt startForeground, auch bei laufendem Dienst.
        startForeground(NOTE, note(state(this)));
        return START_STICKY;
    }

    @Override public void onDestroy() {
        loop.removeCallbacks(tick);
        running = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private void next() {
        if (running) loop.postDelayed(tick, EVERY_MS);
    }

    private Notification note(String text) {
        shown = text;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "guard").setSmallIcon(R.drawable.ic_guard)
                .setContentTitle("LenaX Guard").setContentText(text).setContentIntent(open)
                .setOngoing(true).build();
    }

    /** Eine Runde; jede Durchsetzung für sich, damit ein Fehler die anderen nicht aufhält. */
    void check() {
        try { Owner.apply(this); } catch (Exception e) { Log.w("LenaXGuard", "Geräteverwalter", e); }
        if (NetRules.on(this)) { if (!FilterVpn.running) FilterVpn.start(this); }
        else if (FilterVpn.running) FilterVpn.stopNow(this);
        try { apps(); } catch (Exception e) { Log.w("LenaXGuard", "App-Regeln", e); }
        desk();
        Updater.checkDaily(this);
        checked = true;
        String s = state(this);
        if (!s.equals(shown)) getSystemService(NotificationManager.class).notify(NOTE, note(s));
    }

    /** Prüft die App im Vordergrund und öffnet bei einer Sperre den Sperrbildschirm. */
    private void apps() {
        if (!Collector.hasAccess(this)) return;
        String pkg = foreground();
        if (pkg == null) return;
        Policy p = Rules.policy(this);
        boolean exempt = pkg.equals(getPackageName()) || home(pkg) || Rules.unlocked(this);
        long[] used = exempt || !p.isRestrictive() ? new long[2] : usedToday(this, pkg);
        Calendar now = Calendar.getInstance();
        Policy.Verdict v = p.check(pkg, Rules.isSettings(pkg),
                now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), used[0], used[1], exempt);
        if (!v.block) return;
        Log.i("LenaXGuard", "Gesperrt (" + v.kind + "): " + pkg);
        startActivity(new Intent(this, BlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("kind", v.kind).putExtra("pkg", pkg));
    }

    /** Das zuletzt nach vorn gekommene Programm, null wenn es schon wieder im Hintergrund ist. */
    private String foreground() {
        long now = System.currentTimeMillis();
        UsageEvents evs = getSystemService(UsageStatsManager.class).queryEvents(
                UsageMath.dayStart(now, 0, TimeZone.getDefault()) - 3 * 3_600_000L, now);
        UsageEvents.Event ev = new UsageEvents.Event();
        String pkg = null;
        while (evs.hasNextEvent()) {
            evs.getNextEvent(ev);
            if (ev.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) pkg = ev.getPackageName();
            else if (ev.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND
                    && ev.getPackageName().equals(pkg)) pkg = null;
        }
        return pkg;
    }

    private boolean home(String pkg) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo ri : getPackageManager().queryIntentActivities(home, 0))
            if (pkg.equals(ri.activityInfo.packageName)) return true;
        return false;
    }

    /** Heutige Nutzung: {dieses Programm, alle zusammen} in ms. */
    static long[] usedToday(Context c, String pkg) {
        long[] out = new long[2];
        Collector.Result r = Collector.collect(c, 0);
        for (Map.Entry<String, long[]> e : r.buckets.entrySet()) {
            out[1] += e.getValue()[0];
            if (e.getKey().endsWith("|" + pkg)) out[0] += e.getValue()[0];
        }
        return out;
    }

    /** Holt den gesperrten Tischmodus zurück, wenn er länger als Desk.AWAY_MS weg ist. */
    private void desk() {
        if (!Desk.locked(this) || Desk.contentVisible) { awaySince = 0; return; }
        long now = SystemClock.uptimeMillis();
        if (awaySince == 0) awaySince = now;
        if (now - awaySince < Desk.AWAY_MS) return;
        awaySince = 0;
        startActivity(new Intent(this, DeskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
