package ch.midaro.lenaxguard;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Der Sperrbildschirm für Apps. Er erbt Aufbau, Knöpfe und Vorlesen von WarnActivity; die Extras
 * "kind" (das Urteil von Policy.check) und "pkg" wählen das Bild. «Fragen» schickt die Bitte um
 * mehr Zeit an die Eltern und wartet auf ihre Antwort.
 */
public class BlockActivity extends WarnActivity {

    static final long POLL_MS = 5000;

    private String kind = "", pkg = "";
    /** Die Bitte an die Eltern: "" keine, sonst "open", "yes" oder "no". */
    private String asked = "", askId;

    @Override void read(Intent intent) {
        String k = intent.getStringExtra("kind"), p = intent.getStringExtra("pkg");
        // Eine laufende Bitte für dieselbe App bleibt stehen.
        if (!String.valueOf(p).equals(pkg)) { asked = ""; askId = null; }
        kind = k == null ? "block" : k;
        pkg = p == null ? "" : p;
        note = "";
        render();
    }

    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Das Bild: die Antwort der Eltern, sonst das Urteil. */
    KidArt.Scene scene() {
        switch (asked) {
            case "open": return KidArt.waiting();
            case "yes": return KidArt.yes();
            case "no": return KidArt.denied();
        }
        switch (kind) {
            case "limit": case "daily": return KidArt.timeUp();
            case "bedtime": return KidArt.bedtime();
            case "settings": return KidArt.settings();
            default: return KidArt.blocked();
        }
    }

    private void render() {
        box.removeAllViews();
        KidArt.Scene scene = scene();
        showScene(scene);

        TextView headline = text(scene.say, 24, true);
        headline.setGravity(Gravity.CENTER);
        box.addView(headline);
        if (!pkg.isEmpty()) {
            TextView app = text(label(), 18, false);
            app.setGravity(Gravity.CENTER);
            app.setTextColor(Color.rgb(0xB9, 0xD3, 0xDD));
            box.addView(app);
        }
        // Mehr Zeit hilft nur bei gesperrten Apps und abgelaufener Zeit (Policy.bonus).
        if ("yes".equals(asked)) {
            box.addView(button("Weiter", 0, v -> {
                Intent open = getPackageManager().getLaunchIntentForPackage(pkg);
                if (open != null) startActivity(open);
                finish();
            }, true));
        } else if (asked.isEmpty() && !pkg.isEmpty()
                && (kind.equals("block") || kind.equals("limit") || kind.equals("daily"))) {
            box.addView(button("Fragen", R.drawable.kid_ask, v -> ask(), true));
        }
        if (Rules.hasPin(this)) box.addView(button("Eltern-PIN", R.drawable.ic_kid_key, v -> pinDialog(), false));
        box.addView(button("Zur Startseite", R.drawable.ic_kid_home, v -> goHome(), false));
        if (!note.isEmpty()) box.addView(info(note));
    }

    private String label() {
        try { return String.valueOf(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0))); }
        catch (Exception e) { return pkg; }
    }

    /** Fragt die Eltern um mehr Zeit und wartet auf die Antwort. */
    private void ask() {
        asked = "open";
        note = "";
        render();
        String app = pkg;
        // Nach der Tagesgrenze hilft nur Bonus auf alle Apps ("*", Policy.ALL).
        String what = kind.equals("daily") ? Policy.ALL : app;
        new Thread(() -> {
            String id = Sync.askMore(this, what);
            ui.post(() -> {
                if (!app.equals(pkg)) return;
                if (id == null) { asked = ""; note = "Keine Verbindung. Später nochmals fragen."; render(); return; }
                askId = id;
                ui.postDelayed(this::poll, POLL_MS);
            });
        }).start();
    }

    /** Holt die Antwort; solange sie offen ist oder die Verbindung fehlt, wird weiter gefragt. */
    private void poll() {
        String id = askId;
        if (id == null || isFinishing()) return;
        new Thread(() -> {
            String answer = Sync.asked(this, id);
            ui.post(() -> {
                if (!id.equals(askId)) return;
                if ("yes".equals(answer) || "no".equals(answer)) { asked = answer; askId = null; render(); }
                else ui.postDelayed(this::poll, POLL_MS);
            });
        }).start();
    }

    private void pinDialog() {
        box.removeAllViews();
        box.addView(text("Eltern-PIN", 22, true));
        box.addView(info("Mit der PIN sind alle Apps für 15 Minuten offen."));
        EditText pin = pinField();
        box.addView(button("Freigeben", 0, v -> {
            String wrong = Rules.tryPin(this, pin.getText().toString().trim());
            if (wrong != null) { note = wrong; render(); return; }
            Owner.apply(this);
            Toast.makeText(this, "Offen für 15 Minuten.", Toast.LENGTH_LONG).show();
            finish();
        }, true));
        box.addView(button("Abbrechen", 0, v -> render(), false));
    }

    private Button button(String value, int icon, View.OnClickListener click, boolean primary) {
        Button button = button(value, click, primary);
        if (icon != 0) {
            button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            button.setCompoundDrawablePadding(dp(10));
            button.setPadding(dp(18), 0, dp(18), 0);
        }
        return button;
    }
}
