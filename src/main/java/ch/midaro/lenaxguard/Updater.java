/*
 * Looks for a newer app build and installs it. A JSON descriptor is fetched, the APK is downloaded
 * into the app's files directory with retries, and UpdateCheck.verify checks it against the
 * running package's name, version and signer digests. A verified file is recorded in shared
 * preferences, and the code then either posts a notification or commits a PackageInstaller
 * session. The keys updCheckedAt, updReady, updName and updCode link check, ready and install, and
 * each outcome goes through msg into updMsg. The volatile busy flag lets only one check run at a
 * time.
 */
package ch.midaro.lenaxguard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sucht nach einer neuen App-Version, lädt sie herunter, prüft Paketname,
 * Version, Grösse, Prüfsumme und Signatur und startet danach die Installation.
 */
final class Updater {

    /** Mindestabstand zwischen zwei automatischen Prüfungen. */
    static final long CHECK_MS = 3_600_000L;
    static final long DAY = 86_400_000L;
    /**
     * Fixed notification id, so a newer update notice replaces the previous one instead of
     * stacking.
     */
    private static final int NOTE = 2;
    private static volatile boolean busy;

    /** Startet die Prüfung im Hintergrund, höchstens einmal je CHECK_MS. */
    static void checkDaily(Context ctx) {
        // A missing timestamp reads as 0, so the first call always starts a check; check stamps
        // the time before any network work, so a failed check also waits CHECK_MS (one hour).
        if (System.currentTimeMillis() - Sync.prefs(ctx).getLong("updCheckedAt", 0) < CHECK_MS) return;
        new Thread(() -> check(ctx), "update").start();
    }

    /** Darf blockieren (Download + Prüfsumme) — nur im Hintergrund rufen. */
    static String check(Context ctx) {
        // Test and set happen under the class lock so two threads can never both pass; the losing
        // caller gets a message without updMsg being changed.
        synchronized (Updater.class) {
            if (busy) return "Läuft bereits.";
            busy = true;
        }
        SharedPreferences sp = Sync.prefs(ctx);
        try {
            sp.edit().putLong("updCheckedAt", System.currentTimeMillis()).apply();
            // The descriptor is capped at 65536 bytes; get throws once more arrives, and the outer
            // catch reports it.
            JSONObject info = new JSONObject(new String(get("https://updates.example/app/version.json", 65536), "UTF-8"));
            int code = info.optInt("versionCode");
            String name = info.optString("versionName");
            // optInt yields 0 for a missing versionCode, so a descriptor without one is treated as
            // up to date.
            if (code <= BuildConfig.VERSION_CODE)
                return msg(sp, "Aktuell (Version " + BuildConfig.VERSION_NAME + ").");
            String url = info.optString("url");
            // A missing url yields an empty string and is rejected here like any non-https
            // address.
            if (!url.startsWith("https://")) return reject(ctx, null, "unsichere Adresse");

            File dir = new File(ctx.getFilesDir(), "update");
            dir.mkdirs();
            // Earlier downloads are removed first, so at most the APK about to be written is left
            // in the folder.
            for (File f : dir.listFiles()) f.delete();
            File apk = new File(dir, "LenaXGuard-" + code + ".apk");
            // Up to three attempts with pauses of 1.5 s and then 3 s; the third IOException is
            // rethrown to the outer catch. The size limit 64L << 20 is 64 MiB.
            for (int tries = 1; ; tries++) {
                try {
                    download(url, apk, 64L << 20);
                    break;
                } catch (IOException e) {
                    if (tries >= 3) throw e;
                    Thread.sleep(1500L * tries);
                }
            }

            PackageManager pm = ctx.getPackageManager();
            // getPackageArchiveInfo gives null for a file it cannot parse; verify then receives a
            // null package name and version -1.
            PackageInfo got = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo mine = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            String problem = UpdateCheck.verify(BuildConfig.VERSION_CODE, code, info.optLong("size"),
                    info.optString("sha256"), apk,
                    got == null ? null : got.packageName,
                    got == null ? -1 : got.versionCode,
                    ctx.getPackageName(), cert(got), cert(mine));
            // An empty result means every check passed; otherwise reject deletes the file and
            // reports the reason.
            if (!problem.isEmpty()) return reject(ctx, apk, problem);

            // These keys let ready and install work later from preferences alone, even in another
            // process run.
            sp.edit().putString("updReady", apk.getPath()).putString("updName", name).putInt("updCode", code).apply();
            // Ohne Geräteinhaber-Rechte und ohne Installationserlaubnis nur benachrichtigen.
            if (!Owner.isOwner(ctx) && Build.VERSION.SDK_INT >= 26
                    && !ctx.getPackageManager().canRequestPackageInstalls()) {
                notify(ctx, "Version " + name + " ist bereit", "Antippen und «Installieren» bestätigen.");
                return msg(sp, "Version " + name + " ist geprüft und bereit.");
            }
            return install(ctx);
        } catch (Exception e) {
            Log.w("LenaXGuard", "Update-Prüfung", e);
            return msg(sp, "Update-Prüfung ging nicht (" + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()) + ").");
        } finally {
            // Runs on every path, including the early returns, so a failed check never blocks
            // later ones.
            busy = false;
        }
    }

    /**
     * Treats an entry as stale when its version is not newer than the running build, for example
     * right after it was installed, or when the file is gone. In that case it deletes the file and
     * resets the message.
     */
    static boolean ready(Context ctx) {
        SharedPreferences sp = Sync.prefs(ctx);
        String path = sp.getString("updReady", "");
        if (path.isEmpty()) return false;
        if (sp.getInt("updCode", 0) <= BuildConfig.VERSION_CODE || !new File(path).isFile()) {
            new File(path).delete();
            sp.edit().remove("updReady").putString("updMsg", "Aktuell (Version " + BuildConfig.VERSION_NAME + ").").apply();
            return false;
        }
        return true;
    }

    static String install(Context ctx) {
        SharedPreferences sp = Sync.prefs(ctx);
        File apk = new File(sp.getString("updReady", ""));
        // With no updReady entry the path is empty, which is not a file, so this branch also
        // covers "nothing downloaded".
        if (!apk.isFile()) return msg(sp, "Kein Update bereit.");
        try {
            PackageInstaller inst = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams p =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Restricts the session to this app's own package name.
            p.setAppPackageName(ctx.getPackageName());
            // From API 31 the session asks to skip the confirmation dialog; the platform decides
            // whether that is granted.
            if (Build.VERSION.SDK_INT >= 31) p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            int id = inst.createSession(p);
            // Die Sitzung wird auch bei einem Fehler geschlossen.
            try (PackageInstaller.Session s = inst.openSession(id)) {
                try (OutputStream out = s.openWrite("base.apk", 0, apk.length());
                     InputStream in = new FileInputStream(apk)) {
                    byte[] b = new byte[65536];
                    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    s.fsync(out);
                }
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                // The installer adds its status extras to this intent, which requires it to be
                // mutable on API 31 and later.
                if (Build.VERSION.SDK_INT >= 31) flag |= PendingIntent.FLAG_MUTABLE;
                // The session id doubles as request code, so each session gets its own
                // PendingIntent; the result is delivered to UpdateReceiver.
                s.commit(PendingIntent.getBroadcast(ctx, id,
                        new Intent(ctx, UpdateReceiver.class), flag).getIntentSender());
            }
            return msg(sp, Owner.isOwner(ctx) ? "Wird installiert ..."
                    : "Bitte im Android-Dialog «Installieren» bestätigen.");
        } catch (Exception e) {
            return msg(sp, "Installieren ging nicht (" + e.getClass().getSimpleName() + ").");
        }
    }

    private static String reject(Context ctx, File apk, String why) {
        if (apk != null) apk.delete();
        Sync.prefs(ctx).edit().remove("updReady").apply();
        return msg(Sync.prefs(ctx), "Update abgelehnt: " + why + ".");
    }

    static String msg(SharedPreferences sp, String m) {
        sp.edit().putString("updMsg", m).apply();
        return m;
    }

    /**
     * Joins the SHA-256 of every signer certificate, in array order, each followed by ';'. It
     * returns null when there are no signatures or hashing fails.
     */
    private static String cert(PackageInfo p) {
        if (p == null || p.signatures == null || p.signatures.length == 0) return null;
        try {
            StringBuilder all = new StringBuilder();
            for (Signature s : p.signatures)
                all.append(UpdateCheck.sha256(s.toByteArray())).append(';');
            return all.toString();
        } catch (Exception e) {
            return null;
        }
    }

    static void notify(Context ctx, String title, String text) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        PendingIntent open = PendingIntent.getActivity(ctx, 1,
                new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // API 26 and later need a channel; the "guard" channel is used here.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, "guard") : new Notification.Builder(ctx);
        nm.notify(NOTE, b.setSmallIcon(R.drawable.ic_note).setContentTitle(title)
                .setContentText(text).setContentIntent(open).setAutoCancel(true).build());
    }

    /**
     * Öffnet die Verbindung; bricht sie mit einem Protokollfehler oder
     * vorzeitigem Ende ab, folgt ein zweiter Anlauf. Alles ausser HTTP 200
     * gilt als Fehler.
     */
    private static HttpURLConnection open(String url) throws Exception {
        IOException last = null;
        // Only ProtocolException and EOFException lead to a second attempt. A non-200 reply throws
        // a plain IOException that is not caught here, so it propagates at once. If the loop ends,
        // last holds the second failure.
        for (int tries = 1; tries <= 2; tries++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "LenaXGuard/" + BuildConfig.VERSION_NAME
                    + " (Android " + Build.VERSION.RELEASE + ")");
            c.setRequestProperty("Connection", "close");
            c.setUseCaches(false);
            try {
                int code = c.getResponseCode();
                if (code != 200) { c.disconnect(); throw new IOException("HTTP " + code); }
                return c;
            } catch (ProtocolException | EOFException eof) {
                c.disconnect();
                last = eof;
            }
        }
        throw last;
    }

    private static byte[] get(String url, int max) throws Exception {
        HttpURLConnection c = open(url);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
                // The limit is checked after each chunk. With max 65536, the read that brings the
                // total to 65537 or more throws.
                if (b.size() > max) throw new IOException("zu gross");
            }
        }
        return b.toByteArray();
    }

    private static void download(String url, File to, long max) throws Exception {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            // On overflow or a read error a partial file remains; the next attempt truncates it,
            // because FileOutputStream opens the file fresh.
            for (long total = 0, n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, (int) n);
                if ((total += n) > max) throw new IOException("zu gross");
            }
        }
    }
}
