package ch.midaro.lenaxguard;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Gathers per-app usage figures from UsageStats events. The aggregation itself
 * lives in {@link UsageMath}.
 */
final class Collector {

    /** Number of days of history. */
    static final int DAYS = 2;

    /**
     * Only an explicit MODE_ALLOWED counts; MODE_DEFAULT is treated as no access.
     */
    static boolean hasAccess(Context ctx) {
        AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Bucket keys carry the package after their last '|'; labels map package to display name.
     */
    static final class Result {
        String from;                                  // first day of the range
        Map<String, long[]> buckets;
        Map<String, String> labels = new HashMap<>();
    }

    static Result collect(Context ctx, int offset) {
        TimeZone tz = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // midnight is timezone-based (see UsageMath.dayStart)
        long start = UsageMath.dayStart(now, offset, tz);

        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        // 3h margin: sessions already open at the window start are seen from their beginning
        UsageEvents evs = usm.queryEvents(start - 3 * 3_600_000L, now);
        List<UsageMath.Ev> all = new ArrayList<>();
        UsageEvents.Event ev = new UsageEvents.Event();
        while (evs.hasNextEvent()) {
            evs.getNextEvent(ev);
            switch (ev.getEventType()) {
                // Foreground and background become UsageMath.FG and BG; all other event types are
                // dropped.
                case UsageEvents.Event.MOVE_TO_FOREGROUND: all.add(new UsageMath.Ev(ev.getTimeStamp(), ev.getPackageName(), UsageMath.FG)); break;
                case UsageEvents.Event.MOVE_TO_BACKGROUND: all.add(new UsageMath.Ev(ev.getTimeStamp(), ev.getPackageName(), UsageMath.BG)); break;
                default: break;
            }
        }
        Result r = new Result();
        r.from = UsageMath.day(start, tz);

        // launchable apps (without home screens) are collected upfront and
        // handed to UsageMath.buckets
        Set<String> apps = launcherApps(ctx, r.labels);
        r.buckets = UsageMath.buckets(all, start, now, apps, tz);

        // only apps with data in the window keep a label
        Set<String> seen = new HashSet<>();
        // The package is the text after the last '|'; a key without '|' is taken whole.
        for (String k : r.buckets.keySet()) seen.add(k.substring(k.lastIndexOf('|') + 1));
        r.labels.keySet().retainAll(seen);
        return r;
    }

    /**
     * Collects the apps with a launcher entry and registers their labels.
     * Home-screen apps and the guard itself are left out.
     */
    static Set<String> launcherApps(Context ctx, Map<String, String> labels) {
        PackageManager pm = ctx.getPackageManager();
        Set<String> out = new HashSet<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : pm.queryIntentActivities(launcher, 0)) {
            String pkg = ri.activityInfo.packageName;
            // Each package is labeled once, however many launcher activities it has; if the lookup
            // fails, the package name stands in as label.
            if (out.add(pkg)) {
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                    labels.put(pkg, String.valueOf(pm.getApplicationLabel(ai)));
                } catch (Exception e) { labels.put(pkg, pkg); }
            }
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Home apps were labeled above; collect prunes those labels because they get no buckets.
        for (ResolveInfo ri : pm.queryIntentActivities(home, 0)) out.remove(ri.activityInfo.packageName);
        out.remove(ctx.getPackageName());
        return out;
    }
}
