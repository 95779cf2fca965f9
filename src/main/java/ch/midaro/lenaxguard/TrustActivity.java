/*
 * Shows one screen that switches between three views: consent, an access log and an abuse report.
 * The choice is held in show, and each render rebuilds every view inside box. Calls to Sync run on
 * background threads, and their results are posted to the main-looper handler. The fields are only
 * changed and render only called on the UI thread. note holds a status line shown below whichever
 * view is active.
 */
package ch.midaro.lenaxguard;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrustActivity extends Activity {
    /**
     * The accent colour is shared by primary button fills, secondary button text and the status
     * note.
     */
    static final int ACCENT = Color.rgb(31, 111, 139);
    final Handler ui = new Handler(Looper.getMainLooper());
    LinearLayout box;
    /**
     * An empty note means no status line is shown.
     */
    private String show = "", note = "";
    /** The abuse form's text and contact, kept across renders until the report is sent. */
    private String report = "", reportFrom = "";
    /** True while a consent choice is being saved; further taps wait for it. */
    private boolean saving;
    /**
     * A null access list means it is still loading. A failed load is stored as an empty array so
     * the list view can still be built.
     */
    private JSONArray access;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(246, 247, 249));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(28), dp(20), dp(28));
        FrameLayout centered = new FrameLayout(this);
        // The content column is capped at 640 dp and centred on wider screens.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels, dp(640));
        centered.addView(box, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        scroll.addView(centered);
        setContentView(scroll);
        // Any value other than "access" or "abuse" ends up in the consent view through the default
        // branch of render.
        show = getIntent().getStringExtra("show") == null ? "consent" : getIntent().getStringExtra("show");
        render();
        // render runs first so the loading placeholder is visible while the fetch runs.
        if (show.equals("access")) loadAccess();
    }

    void render() {
        // Each render discards all views, so anything that must survive a rerender has to live in
        // fields rather than in widgets.
        box.removeAllViews();
        switch (show) {
            case "access": renderAccess(); break;
            case "abuse": renderAbuse(); break;
            default: renderConsent(); break;
        }
        if (!note.isEmpty()) {
            TextView t = text(note, 16, true);
            t.setTextColor(ACCENT);
            box.addView(t);
        }
        // The close button is always added last, below any status note.
        box.addView(button("Zurück", v -> finish(), false));
    }

    private void renderConsent() {
        String current = NetRules.consent(this);
        box.addView(text("Zustimmung", 26, true));
        box.addView(muted("Dieses Gerät ist in LenaX Guard als Erwachsenen-Profil eingerichtet. Der Schutz läuft so oder so: gefährliche Seiten werden gesperrt, Fragwürdiges gewarnt."));
        box.addView(text("Wenn du zustimmst, sieht der Admin zusätzlich:", 17, true));
        box.addView(muted("· welche Apps wie lange liefen\n· welche Seiten angefragt und gesperrt wurden (nur die Hauptadresse, nie Inhalte)\n· Warnungen und Ausnahmen\n· was der Begleiter gehört hat, falls er eingeschaltet ist"));
        box.addView(muted("Du siehst hier jederzeit, wer was angesehen hat, und kannst die Zustimmung zurückziehen. Ohne Zustimmung bleiben diese Daten auf dem Gerät."));
        // Only "yes" and "no" are recognized. Any other value, including null, is reported as
        // still open.
        box.addView(text("Stand: " + ("yes".equals(current) ? "zugestimmt" : "no".equals(current) ? "nicht zugestimmt" : "noch offen"), 17, true));
        // While undecided, both buttons appear. After agreeing, only the withdraw button remains,
        // and after refusing, only the agree button.
        if (!"yes".equals(current)) box.addView(button("Ich stimme zu", v -> decide(true), true));
        if (!"no".equals(current)) box.addView(button("yes".equals(current) ? "Zustimmung zurückziehen" : "Nicht zustimmen", v -> decide(false), false));
        box.addView(button("Wer hat was angesehen", v -> {
            // Clearing note keeps a stale message from carrying into the new view. A previously
            // loaded list stays visible until the reload replaces it.
            show = "access"; note = ""; render(); loadAccess();
        }, false));
        box.addView(button("Missbrauch melden", v -> {
            show = "abuse"; note = ""; render();
        }, false));
    }

    private void decide(boolean accept) {
        if (saving) return;
        saving = true;
        // The pending message is drawn before the thread starts, so there is feedback during the
        // network call.
        note = "Wird gespeichert ...";
        render();
        new Thread(() -> {
            // A non-null result is shown as the error message, and null is treated as success.
            String error = Sync.consent(this, accept);
            // The result is posted back because render touches views, which must happen on the
            // main thread.
            ui.post(() -> {
                saving = false;
                note = error != null ? error : accept ? "Danke. Du kannst die Zustimmung hier jederzeit zurückziehen." : "Gespeichert. Der Schutz läuft weiter, deine Nutzung bleibt auf dem Gerät.";
                render();
            });
        }).start();
    }

    private void renderAccess() {
        box.addView(text("Wer hat was angesehen", 26, true));
        box.addView(muted("Jeder Blick der Eltern oder des Admins auf die Daten dieses Geräts wird festgehalten. Löschen kann ihn niemand ausser Beispiel AG."));
        // Returning early still lets render append the note and the close button after the
        // placeholder.
        if (access == null) { box.addView(muted("Wird geladen ...")); return; }
        if (access.length() == 0) box.addView(muted("Noch niemand hat etwas angesehen."));
        SimpleDateFormat day = new SimpleDateFormat("d.M.yyyy, HH:mm", new Locale("de", "CH"));
        for (int i = 0; i < access.length(); i++) {
            JSONObject entry = access.optJSONObject(i);
            if (entry == null) continue;
            // The stored time is in seconds and is multiplied by 1000 for Date. Missing fields
            // give a time of zero and empty names.
            TextView row = text(day.format(new Date(entry.optLong("t") * 1000)) + " · " + entry.optString("who") + "\n" + entry.optString("what"), 16, false);
            row.setPadding(0, dp(8), 0, dp(8));
            box.addView(row);
        }
    }

    private void loadAccess() {
        new Thread(() -> {
            JSONArray loaded = Sync.access(this);
            ui.post(() -> {
                access = loaded != null ? loaded : new JSONArray();
                // On failure, the view shows both the "nobody has looked yet" text and the
                // connection message.
                if (loaded == null) note = "Keine Verbindung zum Server.";
                render();
            });
        }).start();
    }

    private void renderAbuse() {
        box.addView(text("Missbrauch melden", 26, true));
        box.addView(muted("LenaX Guard ist zum Schutz gedacht. Wirst du gegen deinen Willen überwacht? Schreib es uns. Die Meldung geht direkt an Beispiel AG, nicht an die Eltern oder den Admin. In einer akuten Notlage: Polizei 117."));
        EditText what = new EditText(this);
        what.setMinLines(4);
        what.setGravity(Gravity.TOP | Gravity.START);
        what.setHint("Was ist passiert?");
        what.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        what.setText(report);
        box.addView(what);
        EditText contact = new EditText(this);
        contact.setHint("Kontakt für Rückfragen (freiwillig)");
        contact.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        contact.setText(reportFrom);
        box.addView(contact);
        box.addView(button("Meldung senden", v -> {
            // Both inputs are read and kept before render, because render removes these fields
            // together with their contents; a failed report comes back filled in.
            String text = report = what.getText().toString().trim();
            String from = reportFrom = contact.getText().toString().trim();
            note = "Wird gesendet ...";
            render();
            new Thread(() -> {
                String error = Sync.abuse(this, text, from);
                ui.post(() -> {
                    if (error == null) report = reportFrom = "";
                    note = error != null ? error : "Danke. Die Meldung ist bei Beispiel AG angekommen.";
                    render();
                });
            }).start();
        }, true));
    }

    int dp(int value) {
        // Example: with a density of 2.625, dp(20) is 52.5, which rounds to 53 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int size, boolean strong) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        t.setTextColor(Color.rgb(27, 31, 36));
        if (strong) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Top padding only, so stacked texts are spaced without adding a gap below the last one.
        t.setPadding(0, dp(10), 0, 0);
        return t;
    }

    TextView muted(String value) {
        TextView t = text(value, 16, false);
        t.setTextColor(Color.rgb(74, 83, 92));
        return t;
    }

    Button button(String value, View.OnClickListener click, boolean primary) {
        Button b = new Button(this);
        b.setText(value);
        // Turning off all-caps keeps the labels in their mixed case.
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(10));
        shape.setColor(primary ? ACCENT : Color.WHITE);
        // Secondary buttons have a white fill, so a thin grey border marks their outline.
        if (!primary) shape.setStroke(dp(1), Color.rgb(201, 208, 216));
        b.setBackground(shape);
        b.setTextColor(primary ? Color.WHITE : ACCENT);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        b.setMinHeight(dp(48));
        p.topMargin = dp(10);
        b.setLayoutParams(p);
        b.setOnClickListener(click);
        return b;
    }
}
