package ch.midaro.lenaxguard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Setzt die Regeln als Geräteverwalter am System durch. {@link #apply} gleicht den gewünschten
 * Stand ab und hebt ihn wieder, wenn die Freigabe offen ist. {@link #release} legt ihn ab.
 */
final class Owner {

    static boolean isOwner(Context c) {
        DevicePolicyManager d = dpm(c);
        return d != null && d.isDeviceOwnerApp(c.getPackageName());
    }

    static ComponentName admin(Context c) {
        return new ComponentName(c, AdminReceiver.class);
    }

    private static DevicePolicyManager dpm(Context c) {
        return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** Die Benutzereinschränkungen, ab Android 10 zusätzlich privates DNS und globale unbekannte Quellen. */
    static List<String> restrictions() {
        List<String> out = new ArrayList<>();
        for (String r : RESTRICTIONS) if (r != null && !r.isEmpty()) out.add(r);
        if (Build.VERSION.SDK_INT >= 29) {
            out.add(UserManager.DISALLOW_CONFIG_PRIVATE_DNS);
            out.add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY);
        }
        return out;
    }

    /**
     * Setzt die Durchsetzungen passend zu Kopplung und Freigabe. Der Grundzustand wird nur bei
     * einer Änderung neu gesetzt.
     */
    static synchronized void apply(Context c) {
        if (!isOwner(c)) return;
        // Enforcement needs pairing and a closed release. The VPN is only forced while locked.
        boolean lock = Sync.paired(c) && !Rules.unlocked(c);
        boolean vpn = lock && NetRules.on(c);
        Set<String> blocked = lock ? blockedApps(c) : new HashSet<>();

        // Übergeordnete Durchsetzungen nur neu setzen, wenn sich der Zustand geändert hat.
        String state = lock + "|" + vpn + "|" + new TreeSet<>(blocked);
        SharedPreferences p = Sync.prefs(c);
        DevicePolicyManager d = dpm(c);
        ComponentName admin = admin(c);
        if (!state.equals(p.getString("ownerState", ""))) Log.i("LenaXGuard",
                "Geräteverwalter setzt: " + state);
        try {

            // All of this runs only on a change. ownerState is written at the very end, so an
            // exception midway leaves the old state and the next call tries again.
            if (!state.equals(p.getString("ownerState", ""))) {
                for (String r : restrictions()) {
                    if (lock) d.addUserRestriction(admin, r);
                    else d.clearUserRestriction(admin, r);
                }
                d.setUninstallBlocked(admin, c.getPackageName(), lock);

                // Always-on-VPN
                try {
                    // Lockdown is false, so traffic is not cut while the VPN is down. A failure
                    // here is caught so the rest still runs.
                    d.setAlwaysOnVpnPackage(admin, vpn ? c.getPackageName() : null, false);
                } catch (Exception ignored) { /* Gerät ohne diesen Auftrag */ }

                // früher gesperrte Pakete freigeben, die nicht mehr gesperrt sein sollen
                String prev = p.getString("ownerSuspended", "");
                // An empty string needs its own case, because "".split(",") yields one empty
                // element.
                Set<String> old = new HashSet<>(Arrays.asList(
                        prev.isEmpty() ? new String[0] : prev.split(",")));
                // Packages suspended before but no longer blocked are released before the current
                // set is suspended.
                Set<String> lift = new HashSet<>(old);
                lift.removeAll(blocked);
                if (!lift.isEmpty()) d.setPackagesSuspended(admin,
                        lift.toArray(new String[0]), false);
                if (!blocked.isEmpty()) d.setPackagesSuspended(admin, blocked.toArray(new String[0]), true);

                // Lock-Task: die eigene App und die Kiosk-Pakete
                List<String> allow = new ArrayList<>(
                        Arrays.asList(KIOSK));
                // The own package is always part of the lock-task list.
                allow.add(c.getPackageName());
                d.setLockTaskPackages(admin, allow.toArray(new String[0]));

                // Stored comma-joined, which works because package names contain no commas.
                p.edit().putString("ownerState", state).putString("ownerSuspended",
                        TextUtils.join(",", blocked)).apply();
            }

            // bei jedem Aufruf, nicht nur bei einer Änderung
            if (Build.VERSION.SDK_INT >= 26) {
                boolean want = Lab.networkLogWanted(c);
                if (d.isNetworkLoggingEnabled(admin) != want) {
                    d.setNetworkLoggingEnabled(admin, want);
                    Log.i("LenaXGuard", "Netzwerk-Protokoll " + (want ? "an" : "aus"));
                }
            }
            if (Build.VERSION.SDK_INT >= 29) {
                // Private DNS is only forced while locked. Unlocking does not reset it here.
                if (lock && d.getGlobalPrivateDnsMode(admin)
                        != DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC) {
                    d.setGlobalPrivateDnsModeOpportunistic(admin);
                }
            }
        } catch (Exception e) { Log.w("LenaXGuard", "Geräteverwalter setzen", e); }
    }

    /** Hebt alle Durchsetzungen auf. */
    static synchronized void release(Context c) {
        if (!isOwner(c)) return;
        DevicePolicyManager d = dpm(c);
        ComponentName admin = admin(c);
        try {
            // Clears every restriction regardless of the stored state. The prefs are removed even
            // if calls fail, so the next apply() sets everything again.
            for (String r : restrictions()) d.clearUserRestriction(admin, r);
            d.setUninstallBlocked(admin, c.getPackageName(), false);
            try { d.setAlwaysOnVpnPackage(admin, null, false); } catch (Exception ignored) {}
            String prev = Sync.prefs(c).getString("ownerSuspended", "");
            if (!prev.isEmpty()) d.setPackagesSuspended(admin, prev.split(","), false);
        } catch (Exception ignored) { /* Besitzerstatus schon weg */ }
        Sync.prefs(c).edit().remove("ownerState").remove("ownerSuspended").apply();
    }

    /**
     * Gibt den Besitzerstatus ab: alles wird rückgängig gemacht und
     * {@code clearDeviceOwnerApp} aufgerufen.
     */
    static void giveUp(Context c) {
        if (!isOwner(c)) return;
        // release() has to run first, while the app is still device owner. Afterwards the policy
        // calls would fail.
        release(c);
        try {
            dpm(c).clearDeviceOwnerApp(c.getPackageName());
        } catch (Exception ignored) { /* schon weg oder kein Besitzer */ }
    }

    /** Benutzereinschränkungen, die im gesperrten Zustand gelten. */
    static final String[] RESTRICTIONS = {
            UserManager.DISALLOW_CONFIG_VPN,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.DISALLOW_CONFIG_DATE_TIME,
            UserManager.DISALLOW_APPS_CONTROL,
    };

    /** Pakete, die neben der eigenen App in den Lock-Task-Modus dürfen. */
    static final String[] KIOSK = {
            "ch.midaro.mymemories",
            "ch.midaro.mymemories.sandbox",
    };

    /** Pakete, die der Eltern-Regelsatz sperren will und die hier installiert sind. */
    private static Set<String> blockedApps(Context c) {
        Set<String> out = new HashSet<>();
        Map<String, String> want = Rules.policy(c).mode;
        for (Map.Entry<String, String> e : want.entrySet()) {
            // The own package is never suspended, whatever the rules say.
            if (!"block".equals(e.getValue()) || e.getKey().equals(c.getPackageName())) continue;
            // getApplicationInfo throws for names that are not installed, such as "*", so they are
            // never suspended.
            try { c.getPackageManager().getApplicationInfo(e.getKey(), 0); out.add(e.getKey()); }
            catch (Exception ignored) { /* nicht installiert */ }
        }
        return out;
    }

    /** Kurzer Status ("" wenn nicht Geräteverwalter). */
    static String state(Context c) {
        if (!isOwner(c)) return "";
        if (!Sync.paired(c)) return "Geräteverwalter (nicht verbunden)";
        return Rules.unlocked(c) ? "Geräteverwalter, Eltern-Freigabe offen" : "Geräteverwalter aktiv";
    }
}
