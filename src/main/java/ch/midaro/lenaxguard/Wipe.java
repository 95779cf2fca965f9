package ch.midaro.lenaxguard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Löscht die Daten der App auf dem Gerät.
 */
final class Wipe {

  /** Dateien und Ordner im internen Speicher, die gelöscht werden. */
  static final String[] FILES = { "knowledge", "companion", "dns-stats.json",
      "lab-queue.jsonl", "net-events.json", "update" };

  /** Einstellungen, die beim Löschen stehen bleiben. */
  static final String[] KEEP_PREFS = { "listsStamp", "apkCodeTried" };

  private Wipe() {}

  /**
   * Synchronized so two wipes never interleave. Owner and running services are released first,
   * before their files go. Each stop is tried on its own, and a failure does not stop the wipe.
   */
  static synchronized void all(Context context, String reason) {
    Log.i("LenaXGuard", "Daten auf dem Gerät löschen: " + reason);
    // Zuerst Besitz freigeben und Dienste stoppen.
    try {
      Owner.release(context);
    } catch (Exception error) {
    }
    try {
      context.stopService(new Intent(context, GuardService.class));
    } catch (Exception error) {
    }
    try {
      LabShots.stop(context);
    } catch (Exception error) {
    }
    try {
      FilterVpn.stopNow(context);
    } catch (Exception error) {
    }
    // Danach Zustand und Dateien löschen.
    Secret.clear(context);
    LabLog.clear();
    DnsStats.clear();
    NetEvents.clear();
    File files = context.getFilesDir();
    for (String name : FILES) delete(new File(files, name));
    // Nach fünf Sekunden nochmals löschen und den Rest protokollieren.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      for (String name : FILES) delete(new File(context.getFilesDir(), name));
      Log.i("LenaXGuard", "Nachkontrolle, übrig: " + leftovers(context));
    }, 5000);
    // Die Bibliothek extern und intern.
    File external = context.getExternalFilesDir(null);
    if (external != null) delete(new File(external, "library"));
    delete(new File(files, "library"));
    // An empty keep list removes every key.
    clearPrefs(context.getSharedPreferences("companion_library", Context.MODE_PRIVATE), new String[0]);
    // Die eigenen Einstellungen, ausser KEEP_PREFS.
    clearPrefs(Sync.prefs(context), KEEP_PREFS);
    // Grund und Zeitpunkt des Löschens festhalten.
    Sync.prefs(context).edit()
        .putString("lastMsg", reason)
        .putString("wipedNote", reason)
        .putLong("wipedAt", System.currentTimeMillis())
        .apply();
    Log.i("LenaXGuard", "Gelöscht, übrig: " + leftovers(context));
  }

  /**
   * Keys are kept only on exact match. commit() writes synchronously, so the writes and checks
   * that follow see the cleared state.
   */
  static void clearPrefs(SharedPreferences prefs, String[] keepers) {
    SharedPreferences.Editor edit = prefs.edit();
    for (String key : prefs.getAll().keySet()) {
      boolean keep = false;
      for (String keeper : keepers) {
        if (keeper.equals(key)) keep = true;
      }
      if (!keep) edit.remove(key);
    }
    edit.commit();
  }

  /**
   * Children go first because a non-empty directory cannot be deleted. Null or missing counts as
   * done, and so does a file that is gone despite a false delete().
   */
  static boolean delete(File file) {
    if (file == null || !file.exists()) return true;
    File[] inside = file.isDirectory() ? file.listFiles() : null;
    if (inside != null) for (File child : inside) delete(child);
    return file.delete() || !file.exists();
  }

  /** Was nach dem Löschen noch auf dem Gerät liegt. */
  static List<String> leftovers(Context context) {
    // Names each file, the token, the "rules" preference or the external library that still
    // exists.
    List<String> left = new ArrayList<>();
    for (String name : FILES) {
      if (new File(context.getFilesDir(), name).exists()) left.add(name);
    }
    if (!Secret.token(context).isEmpty()) left.add("token");
    if (Sync.prefs(context).contains("rules")) left.add("rules");
    File external = context.getExternalFilesDir(null);
    if (external != null && new File(external, "library").exists()) left.add("library");
    return left;
  }
}
