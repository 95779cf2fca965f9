/*
 * The home screen rebuilds its whole column in render, drawing the setup form while the device is
 * unpaired and the protection status once it is paired. The watch task keeps the screen current
 * without a listener. Every GuardService.EVERY_MS it compares the seen() fingerprint with the one
 * stored at the last render and redraws when they differ. onResume starts that loop and onPause
 * ends it. Button handlers record their outcome in msg and call render, so the message shows below
 * the content, and pairing runs on a worker thread before posting back to ui.
 */
package ch.midaro.lenaxguard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Der Startbildschirm. Er erbt Spalte, Texte und Knöpfe von TrustActivity und zeigt ohne
 * Kopplung die Einrichtung, sonst den Schutzstatus und was der Nutzer noch erlauben muss.
 * "fromDesk" (vom Tischmodus geöffnet) bietet den Weg zurück zum Tisch.
 */
public class MainActivity extends TrustActivity {

    /** Die Meldung der letzten Handlung, leer = keine. */
    private String msg = "";
    /** Gezeigt für Kopplung, Zustand des Wächters und Regeln; ändert sich eines, wird neu gezeichnet. */
    private String shown = "";
    /**
     * Reposts itself after each check, so the loop keeps running until onPause removes it; between
     * changes it costs only a string comparison.
     */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (!seen().equals(shown)) render();
            ui.postDelayed(this, GuardService.EVERY_MS);
        }
    };

    /**
     * Restarts the guard on every return to the screen when paired, then draws at once before the
     * first delayed check.
     */
    @Override protected void onResume() {
        super.onResume();
        if (Sync.paired(this)) GuardService.start(this);
        render();
        ui.postDelayed(watch, GuardService.EVERY_MS);
    }

    @Override protected void onPause() {
        // Removed before super.onPause so no redraw is queued for a screen that is no longer in
        // front.
        ui.removeCallbacks(watch);
        super.onPause();
    }

    /**
     * Only the result code is checked; the consent dialog from the status screen, started with
     * request 1, is the only activity this screen starts for a result.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Die VPN-Zustimmung ist erteilt oder abgelehnt; der Filter startet nur mit ihr.
        if (result == RESULT_OK) FilterVpn.start(this);
        render();
    }

    /**
     * Concatenates pairing flag, guard state and the stored rules' text, so a change to any one of
     * them changes the string and triggers render.
     */
    private String seen() { return Sync.paired(this) + GuardService.state(this) + Rules.raw(this); }

    @Override void render() {
        box.removeAllViews();
        // Stored before drawing so the watch loop redraws only for changes that happen after this
        // render.
        shown = seen();
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(Status.mark(this));
        row.addView(mark, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView label = text("  " + Status.label(this), 26, true);
        label.setTextColor(Status.textColor(this));
        row.addView(label);
        box.addView(row);
        if (Sync.paired(this)) renderStatus();
        else renderSetup();
        if (!msg.isEmpty()) {
            TextView t = text(msg, 16, true);
            t.setTextColor(ACCENT);
            box.addView(t);
        }
        // Zurück nur, wo der Tisch aufgehen kann: gekoppelt oder mit Elternsitzung.
        if (getIntent().getBooleanExtra("fromDesk", false)
                && (Sync.paired(this) || Sync.prefs(this).getBoolean("deskParent", false))) box.addView(button("Zurück zum Tisch", v -> {
            // finish() takes the home screen off the back stack, so Back from the desk does not
            // return here.
            startActivity(new Intent(this, DeskActivity.class));
            finish();
        }, false));
    }

    private void renderSetup() {
        SharedPreferences p = Sync.prefs(this);
        box.addView(text("LenaX Guard einrichten", 26, true));
        box.addView(muted("Die Eltern finden den Kopplungs-Code in ihrer Übersicht. Mit ihm wird dieses Gerät Teil der Familie."));
        EditText code = new EditText(this);
        code.setHint("Kopplungs-Code");
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        box.addView(code);
        box.addView(button("Koppeln", v -> {
            String value = code.getText().toString().trim();
            // Empty input stops here, before any network call.
            if (value.isEmpty()) { msg = "Bitte zuerst den Kopplungs-Code eingeben."; render(); return; }
            msg = "Wird gekoppelt ...";
            render();
            // Sync.pair blocks on the network, so it runs off the UI thread; a null result means
            // success, anything else is the message to show.
            new Thread(() -> {
                String error = Sync.pair(this, value);
                ui.post(() -> { msg = error != null ? error : "Gekoppelt. Der Schutz läuft."; render(); });
            }).start();
        }, true));
        box.addView(text("Eltern", 17, true));
        box.addView(muted("Eltern können sich ohne Kopplung am Tisch anmelden und von dort aus einrichten."));
        box.addView(button("Eltern-Anmeldung am Tisch", v -> {
            // The flag is kept so the later "back to the desk" button also appears without
            // pairing.
            p.edit().putBoolean("deskParent", true).apply();
            startActivity(new Intent(this, DeskActivity.class));
        }, false));
        // Nach dem Löschen steht der Grund in wipedNote, sonst zeigt lastMsg die letzte Meldung.
        String wiped = p.getString("wipedNote", ""), last = p.getString("lastMsg", "");
        if (!wiped.isEmpty()) box.addView(muted("Die Daten auf diesem Gerät wurden gelöscht: " + wiped));
        else if (!last.isEmpty()) box.addView(muted(last));
    }

    private void renderStatus() {
        box.addView(muted(GuardService.state(this)));
        if (!Owner.state(this).isEmpty()) box.addView(muted(Owner.state(this)));

        Policy policy = Rules.policy(this);
        if (policy.dailyMax > 0 && Collector.hasAccess(this)) {
            // Die Tagesgrenze samt heutigem Bonus, wie Policy.check sie rechnet.
            long cap = (policy.dailyMax + policy.bonus.getOrDefault(Policy.ALL, 0)) * 60_000L;
            // Clamped at 0, so an overrun shows an empty pie instead of a negative share. With 100
            // of 150 minutes used, the pie fraction is 50/150 ≈ 0.33.
            long left = Math.max(0, cap - GuardService.usedToday(this, "")[1]);
            ImageView pie = new ImageView(this);
            pie.setImageDrawable(new KidArt.Pie((float) left / cap, Status.OK, dp(120)));
            box.addView(pie);
            // Integer division rounds down, so 59,999 ms left shows as 0 Min.
            box.addView(text("Heute noch " + (left / 60_000) + " Min.", 17, true));
        }
        if (NetRules.on(this)) {
            // A negative avgMs or dotPct hides that part of the line, and alwaysOn and lockdown
            // appear only when exactly 1.
            box.addView(muted("Netzfilter " + (FilterVpn.running ? "läuft" : "aus") + " · " + FilterVpn.entries + " Einträge"
                    + (FilterVpn.avgMs >= 0 ? " · Ø " + FilterVpn.avgMs + " ms" : "")
                    + (FilterVpn.dotPct >= 0 ? " · " + FilterVpn.dotPct + " % verschlüsselt" : "")
                    + (FilterVpn.alwaysOn == 1 ? " · immer an" : "")
                    + (FilterVpn.lockdown == 1 ? " · ohne Filter kein Netz" : "")));
            if (!FilterVpn.allowed(this)) box.addView(button("Netzfilter erlauben", v -> {
                // prepare returns null when consent already exists; then there is nothing to ask
                // and the button does nothing.
                Intent consent = VpnService.prepare(this);
                if (consent != null) startActivityForResult(consent, 1);
            }, true));
        }
        if (!Collector.hasAccess(this)) box.addView(button("Nutzungszugriff erlauben", v ->
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)), true));
        // render after install so the button reflects the updater's new state.
        if (Updater.ready(this)) box.addView(button("Installieren", v -> { Updater.install(this); render(); }, true));
        String upd = Sync.prefs(this).getString("updMsg", "");
        if (!upd.isEmpty()) box.addView(muted(upd));

        box.addView(button("Tischmodus", v -> startActivity(new Intent(this, DeskActivity.class)), false));
        box.addView(button("Begleiter Metrux", v -> startActivity(new Intent(this, CompanionActivity.class)), false));
        box.addView(button("Zuletzt gesperrte Seiten", v -> startActivity(new Intent(this, WarnActivity.class)), false));
        if (NetRules.adult(this)) box.addView(button("Zustimmung und Einsicht", v -> startActivity(new Intent(this, TrustActivity.class)), false));

        box.addView(text("Eltern", 17, true));
        if (Rules.unlocked(this)) {
            box.addView(muted("Die Eltern-Freigabe ist offen: Regeln und Sperren ruhen für 15 Minuten."));
            // Owner.apply after locking puts the suspended rules and restrictions back in force.
            box.addView(button("Freigabe beenden", v -> { Rules.lock(this); Owner.apply(this); msg = ""; render(); }, false));
            if (Owner.isOwner(this)) box.addView(button("Geräteverwalter abgeben", v -> {
                Owner.giveUp(this);
                msg = "Der Geräteverwalter ist abgegeben. Die App kann jetzt deinstalliert werden.";
                render();
            }, false));
        } else if (Rules.hasPin(this)) {
            EditText pin = new EditText(this);
            pin.setHint("Eltern-PIN");
            pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            box.addView(pin);
            box.addView(button("Freigeben (15 Minuten)", v -> {
                // tryPin returns null on success and the error text otherwise; device restrictions
                // are reapplied only on success.
                String wrong = Rules.tryPin(this, pin.getText().toString().trim());
                if (wrong == null) Owner.apply(this);
                msg = wrong != null ? wrong : "Offen für 15 Minuten.";
                render();
            }, false));
        }
    }
}
