package ch.midaro.lenaxguard;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Die Warteschlange des Labors: im Speicher, dann als Zeilen in lab-queue.jsonl, bis die Synchronisation sie sendet. */
final class LabLog {

    /** Haelt der Speicher mehr, fallen die aeltesten weg. */
    static final int MAX = 5000;
    private static final List<String> QUEUE = new ArrayList<>();

    static synchronized void add(JSONObject entry) {
        if (QUEUE.size() >= MAX) QUEUE.remove(0);
        QUEUE.add(entry.toString());
    }

    /** Haengt die Warteschlange an die Datei an und leert sie. */
    static synchronized void save(File f) {
        if (QUEUE.isEmpty()) return;
        StringBuilder b = new StringBuilder();
        for (String line : QUEUE) b.append(line).append('\n');
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
            QUEUE.clear();
        } catch (Exception ignore) {}
    }

    static synchronized void clear() {
        QUEUE.clear();
    }

    /** Called by Sync.sync: uploads what is pending through Sync.call while the lab is on (Lab.on includes NetRules.mayReport). */
    static void send(Context c) {
        File f = Lab.file(c);
        List<String> lines;
        synchronized (LabLog.class) {
            save(f);
            try { lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8); }
            catch (Exception e) { return; }
        }
        if (lines.isEmpty() || !Lab.on(c)) return;
        try {
            JSONArray a = new JSONArray();
            for (String line : lines) a.put(new JSONObject(line));
            Sync.call(c, "POST", "/lab", new JSONObject().put("entries", a));
        } catch (Exception e) {
            return;
        }
        // Lines appended while sending stay in the file.
        synchronized (LabLog.class) {
            try {
                List<String> now = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                Files.write(f.toPath(), new ArrayList<>(now.subList(Math.min(lines.size(), now.size()), now.size())),
                        StandardCharsets.UTF_8);
            } catch (Exception ignore) {}
        }
    }
}
