/*
 * Runs a set of small children's games inside one full-screen layout: a menu of game tiles,
 * round-based games (animals, counting, drumming, quiz) and a free tapping game. The owner drives
 * it through hear (speech), tap (tile ids), next, again and tapRandom, and each of these returns a
 * short report string. Speech, face animation, reports and quiz content all go through the Host
 * callbacks. Timed steps such as drum beats, delayed sounds and the next round are posted on one
 * main-thread Handler, which showMenu, start and release clear so nothing from an old screen fires
 * late. After each new round and each scored answer, the state is written to game.json.
 */
package ch.midaro.lenaxguard;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die Spiele-Oberfläche: grosse Kacheln, mit Sprachbefehlen und Antippen.
 */
final class GameView extends FrameLayout {

    private static final String TAG = "LGGame";

    /** Anschluss nach aussen: sprechen, Gesicht, Quiz und Bericht. */
    interface Host {
        void say(String text);

        void face(String script);

        void report(String s);

        /** Quiz: Frage, Antworten, richtiger Index. */
        void quiz(Consumer<Object[]> result);
    }

    private final Host host;
    private final Games games = new Games(new Random());
    /**
     * Every delayed step is posted here so that one removeCallbacksAndMessages(null) cancels all
     * of them when the screen changes.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    private Games.Type type;
    private Games.Round round;
    /**
     * Never reset by showMenu or start, so the star count carries across games for the life of
     * this view.
     */
    private int stars;
    /**
     * Set once a round is scored and reset by nextRound; answer and drumDone check it so a round
     * cannot give a second star.
     */
    private boolean answered;
    private MediaPlayer sound;
    private TextView prompt;
    private TextView starView;
    private int drumTaps;
    private boolean drumListening;
    /**
     * Kept as one instance so drumTap can cancel the pending check with removeCallbacks before
     * posting it again.
     */
    private final Runnable drumCheck = this::drumDone;

    private final float dp;

    GameView(Context ctx, Host host) {
        super(ctx);
        this.host = host;
        this.dp = ctx.getResources().getDisplayMetrics().density;
        setBackgroundColor(0xFF05080D);   // dunkles Spielfeld
        showMenu(false);
    }

    Games.Type type() {
        return type;
    }

    Games.Round round() {
        return round;
    }

    int stars() {
        return stars;
    }

    /** Das Spielmenü: grosse Kacheln mit Bild und Name. */
    void showMenu(boolean speak) {
        stopSound();
        // Drops pending beats, sounds, quiz results and next-round steps from the previous screen.
        h.removeCallbacksAndMessages(null);
        type = null;
        round = null;
        colors = null;
        removeAllViews();

        LinearLayout col = column();
        col.addView(label("Welches Spiel?", 30, 0xFFFFFFFF));

        Games.Type[] all = Games.Type.values();
        // Lays out the types two per row; with an odd count the last row holds one tile, which its
        // weight of 1 stretches to the full row width.
        for (int i = 0; i < all.length; i += 2) {               // zwei pro Zeile
            LinearLayout r = row();
            for (int j = i; j < Math.min(i + 2, all.length); j++) {
                Games.Type t = all[j];
                r.addView(tile(t.icon + "\n" + t.label, 0xFF4E79E0,
                        v -> start(t, true)), weight());
            }
            col.addView(r);
        }
        addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (speak) {
            host.say("Welches Spiel? Tiere, Zählen, Trommeln, Rätsel oder Farben?");
        }
        host.face("state('listen')");
    }

    /** Startet ein Spiel und gibt einen kurzen Bericht zurück. */
    String start(Games.Type t, boolean speak) {
        stopSound();
        h.removeCallbacksAndMessages(null);
        type = t;
        colors = null;
        removeAllViews();
        if (t == Games.Type.COLORS) {
            colors = new TapGameView(getContext());
            // n comes from TapGameView; on multiples of 7 (7, 14, 21 …) the face also switches to
            // the ok state.
            colors.setOnTap(n -> {
                host.face("emotion('laughing', 0.8)");
                if (n % 7 == 0) {
                    host.face("state('ok')");
                }
            });
            addView(colors, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(menuButton(), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));
            // The colour game has no round, so ask, answer and hear's answer matching all do
            // nothing, and saveState stores only type and stars.
            round = null;
            saveState();
            if (speak) host.say("Tipp irgendwo hin.");
            return "Spiel: Farben";
        }
        nextRound();
        return "Spiel: " + t.label;
    }

    /** Neue Farben oder eine neue Runde. */
    String next() {
        // In the menu this only returns the report and leaves the screen unchanged.
        if (type == null) return "Spielmenü";
        if (colors != null) {
            colors.nextPalette();
            return "Spiel: neue Farben";
        }
        nextRound();
        return "Spiel: neue Runde";
    }

    /** Fragt die aktuelle Runde erneut oder tippt bei den Farben zufällig. */
    String again() {
        if (type == null) {
            showMenu(true);
            return "Spielmenü wiederholt";
        }
        if (colors != null) {
            colors.tapRandom();
            return "Spiel: Tipp";
        }
        if (round != null) ask();
        return "Spiel: Frage wiederholt";
    }

    void tapRandom() {
        if (colors != null) colors.tapRandom();
        else if (round != null && round.type == Games.Type.DRUM) drumTap();
    }

    // ---- Die Spiele -----------------------------------------------------------

    private void nextRound() {
        answered = false;
        drumTaps = 0;
        // Clearing answered and drumTaps first makes a fresh round scoreable even if the last one
        // was solved.
        switch (type) {
            case ANIMALS:
                show(games.animals());
                break;
            case COUNT:
                show(games.count());
                break;
            case DRUM:
                show(games.drum());
                break;
            case QUIZ:
                showWaiting();
                // The result may arrive on another thread, so it is posted to the main handler
                // before views are touched; if the player has left the quiz in the meantime, the
                // result is dropped.
                host.quiz(r -> h.post(() -> {
                    if (type != Games.Type.QUIZ) return;   // Spiel inzwischen verlassen
                    show(r == null ? games.quiz(null, null, 0)
                            : games.quiz((String) r[0], (String[]) r[1], (Integer) r[2]));
                }));
                break;
        }
    }

    private void showWaiting() {
        removeAllViews();
        LinearLayout col = column();
        col.addView(label("Ich denke mir ein Rätsel aus ...", 26, 0xFFB8E8DC));
        addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        host.face("state('think')");
    }

    /** Zeichnet eine Runde und stellt die Frage. */
    private void show(Games.Round r) {
        round = r;
        removeAllViews();
        LinearLayout col = column();

        // Die Frage, gross.
        prompt = label(r.prompt, 28, 0xFFFFFFFF);
        col.addView(prompt);

        // Das Bild der Aufgabe.
        switch (r.type) {
            case COUNT:
                col.addView(new DotsView(getContext(), r.dots),
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                break;
            case ANIMALS:
                col.addView(tile("🔊\nnochmal hören", 0xFF21AD90, v -> playSound(r.sound)),
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(110)));
                break;
            case DRUM:
                Button drum = tile("🥁\nhier trommeln", 0xFFFFC84A, null);
                // Reacts on finger-down rather than on release so fast drumming counts every beat;
                // returning true consumes the touch, and performClick keeps the click reported for
                // accessibility.
                drum.setOnTouchListener((v, e) -> {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        drumTap();
                        v.performClick();
                    }
                    return true;
                });
                col.addView(drum, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                break;
        }

        // Die zwei Antwortfelder.
        if (r.options.length == 2) {
            LinearLayout row = row();
            for (int i = 0; i < 2; i++) {
                int idx = i;
                // A null or empty icon gives a label with only the option text and no blank first
                // line.
                String face = r.icons[i] == null || r.icons[i].isEmpty() ? "" : r.icons[i] + "\n";
                row.addView(tile(face + r.options[i], 0xFF4E79E0, v -> answer(idx, "Tipp")), weight());
            }
            // Count and animal answers get a fixed 150 dp height, while quiz answers take the
            // space left under the prompt through weight 1.
            col.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    r.type == Games.Type.COUNT || r.type == Games.Type.ANIMALS ? px(150) : 0,
                    r.type == Games.Type.QUIZ ? 1 : 0));
        }

        starView = label("⭐ " + stars, 22, 0xFFFFC84A);
        addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(starView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP));
        addView(menuButton(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP));
        saveState();
        ask();
    }

    /** Speichert den Spielstand in game.json. */
    private void saveState() {
        try {
            JSONObject o = new JSONObject()
                    .put("type", type.key).put("stars", stars);
            if (round != null) {
                // Stores the whole round, including the answered flag, so the file describes the
                // question on screen at the moment of writing.
                o.put("prompt", round.prompt)
                        .put("right", round.right)
                        .put("dots", round.dots)
                        .put("beats", round.beats)
                        .put("sound", round.sound)
                        .put("options", new JSONArray(Arrays.asList(round.options)))
                        .put("answered", answered);
            }
            File f = new File(getContext().getFilesDir(), "companion");
            f.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(new File(f, "game.json"))) {
                fos.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "Spielstand: " + e);
        }
    }

    private void ask() {
        if (round == null) return;
        host.face("state('listen')");
        switch (round.type) {
            case ANIMALS:
                host.say(round.prompt);
                // The animal sound starts 1.8 s after the spoken prompt so the two do not overlap.
                h.postDelayed(() -> playSound(round.sound), 1800);
                break;
            case DRUM:
                drumListening = false;
                drumTaps = 0;
                host.say(round.prompt);   // erst sagen, DANN klatschen
                // Beats are spaced 550 ms apart after a 2.2 s lead for the prompt; with 3 beats
                // they fall at 2200, 2750 and 3300 ms, and listening opens at 3850 ms.
                for (int i = 0; i < round.beats; i++) {
                    h.postDelayed(() -> {
                        Earcons.tap(0.3);
                        host.face("word()");
                    }, 2200 + i * 550L);
                }
                h.postDelayed(() -> {
                    // Taps before this point still make a sound but are not counted, so the
                    // player's taps are not mixed up with the demo beats.
                    drumListening = true;
                    prompt.setText("Jetzt du!");
                    host.face("state('listen')");
                }, 2200 + round.beats * 550L);
                break;
            default:
                // Two-option rounds read both choices aloud; this relies on options holding at
                // least two entries.
                host.say(round.prompt + " " + round.options[0] + " oder " + round.options[1] + "?");
                break;
        }
    }

    // ---- Sprachbefehle und Tippfelder ----------------------------------------------

    /** Erkennt einen Befehl in dem, was gesagt wurde. Gibt einen Bericht zurück. */
    String hear(String t) {
        // In the menu, a recognised game name starts that game, and anything else returns null.
        if (type == null) {
            Games.Type g = Games.pick(t);
            return g == null ? null : start(g, true);
        }
        // Drum rounds are answered only by tapping, so spoken words are not matched there.
        if (round != null && !answered && round.type != Games.Type.DRUM) {
            int hit = Games.match(round, t);
            if (hit >= 0) return answer(hit, "Wort");
        }
        Games.Type g = Games.pick(t);
        // Naming a different game switches to it; naming the current game returns null rather than
        // restarting.
        if (g != null && g != type) return start(g, true);
        return null;
    }

    private static final int[] PALETTE = {
            0xFF21AD90, 0xFFFFC84A, 0xFFFF7A59, 0xFF4FD1E8, 0xFFB57BFF
    };
    private TapGameView colors;

    /** Antippen per Kennung. Gibt einen Bericht zurück. */
    String tap(String id) {
        if ("game_menu".equals(id)) {
            showMenu(true);
            return "Spielmenü";
        }
        if ("game_beat".equals(id)) {
            drumTap();
            return "getrommelt";
        }
        if (id.startsWith("game_ans_")) {
            // The id suffix after "game_ans_" (9 characters) is parsed as the option index, so
            // "game_ans_1" answers option 1; a non-numeric suffix makes parseInt throw.
            String r = answer(Integer.parseInt(id.substring(9)), "Tipp");
            return r == null ? "keine Frage offen" : r;
        }
        for (Games.Type t : Games.Type.values()) {
            if (id.equals("game_" + t.key)) {
                return start(t, true);
            }
        }
        return "unbekannt: " + id;
    }

    private String answer(int idx, String how) {
        // A null result tells tap that no question is open.
        if (round == null || answered) {
            return null;   // nichts offen
        }
        if (idx == round.right) {
            answered = true;
            stars++;
            if (starView != null) {
                starView.setText("⭐ " + stars);
            }
            saveState();
            host.face("emotion('joy', 0.9)");
            Earcons.ok();
            host.say(round.praise);
            if (round.type == Games.Type.ANIMALS) {
                // The animal sound is played again after the praise, and the next round follows
                // after 4.2 s.
                h.postDelayed(() -> playSound(round.sound), 1500);
            }
            h.postDelayed(this::nextRound, 4200);
            String r = "richtig (" + how + "): " + round.options[idx] + ", ⭐ " + stars;
            host.report(r);
            return r;
        }
        // Falsch: noch eine Chance.
        host.face("state('unsure')");
        host.say(round.type == Games.Type.ANIMALS ? "Hmm, hör nochmal gut hin." : "Hmm, schau nochmal.");
        if (round.type == Games.Type.ANIMALS) {
            h.postDelayed(() -> playSound(round.sound), 1600);
        }
        String r = "noch nicht (" + how + "): " + round.options[idx];
        host.report(r);
        return r;
    }

    /** Auf das Trommelfeld klopfen. */
    private void drumTap() {
        // Sound and face react to every tap, even while the demo beats are still playing.
        Earcons.tap(0.7);
        host.face("emotion('laughing', 0.6)");
        if (!drumListening || answered) return;
        drumTaps++;
        h.removeCallbacks(drumCheck);
        // Erst warten, bis fertig getrommelt ist, dann werten.
        h.postDelayed(drumCheck, 2000);
    }

    private void drumDone() {
        if (round == null || answered) return;
        // Games.drumOk decides whether the count matches; on failure the message picks "too few"
        // versus "too many" by comparing against round.beats.
        if (Games.drumOk(round, drumTaps)) {
            answered = true;
            stars++;
            if (starView != null) starView.setText("⭐ " + stars);
            saveState();
            host.face("emotion('joy', 0.9)");
            Earcons.ok();
            host.say(round.praise);
            h.postDelayed(this::nextRound, 3200);
            host.report("richtig getrommelt: " + drumTaps + " Mal, ⭐ " + stars);
        } else {
            host.say(drumTaps < round.beats ? "Fast! Noch einmal, hör zu." : "Viel getrommelt! Noch einmal, hör zu.");
            host.report("noch nicht getrommelt: " + drumTaps + " statt " + round.beats);
            // ask resets drumTaps and drumListening and plays the beats again before taps count.
            h.postDelayed(this::ask, 1800);
        }
    }

    // ---- Ton ---------------------------------------------------------------------------

    void playSound(String s) {
        if (s == null) {
            return;
        }
        // Only one MediaPlayer exists at a time; the previous one is released before a new sound
        // starts.
        stopSound();
        // Reads the asset companion/sounds/<name>.mp3; a missing or unreadable file is only
        // logged.
        try (AssetFileDescriptor fd = getContext().getAssets().openFd("companion/sounds/" + s + ".mp3")) {
            sound = new MediaPlayer();
            sound.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Releases the player as soon as the sound ends, so a finished sound does not hold the
            // player open.
            sound.setOnCompletionListener(mp -> stopSound());
            sound.prepare();
            sound.start();
        } catch (Exception e) {
            Log.w(TAG, "Ton " + s + ": " + e);
        }
    }

    void stopSound() {
        if (sound != null) {
            try {
                sound.release();
            } catch (Exception ignored) {
            }
            sound = null;
        }
    }

    /**
     * For the owner to call when the view goes away, so no sound keeps playing and no posted step
     * runs afterwards.
     */
    void release() {
        stopSound();
        h.removeCallbacksAndMessages(null);
    }

    // ---- Eigene Zeichnung: die Zahlpunkte -----------------

    private static final class DotsView extends View {
        private final int count;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DotsView(Context ctx, int count) {
            super(ctx);
            this.count = count;
            setContentDescription(count + " Punkte");
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), hgt = getHeight();
            // The radius is capped by height and by width per dot; for w=1000, h=400 and 3 dots,
            // r=min(120, 128.2)=120.
            float r = Math.min(hgt * 0.30f, w / (count * 2.6f));
            // The leftover width is split into count+1 equal gaps; in the example
            // gap=(1000-720)/4=70, giving centres at 190, 500 and 810.
            float gap = (w - count * 2 * r) / (count + 1);
            for (int i = 0; i < count; i++) {
                // Cycles through PALETTE, so the sixth dot reuses the first colour.
                paint.setColor(PALETTE[i % PALETTE.length]);
                c.drawCircle(gap + r + i * (2 * r + gap), hgt / 2f, r, paint);
            }
        }
    }

    // ---- Aufbau-Helfer -------------------------------------------------------------------

    private int px(int d) {
        // Converts dp to pixels with truncation; 110 dp at density 2.75 gives 302.5, stored as
        // 302.
        return (int) (d * dp);
    }

    private LinearLayout column() {
        LinearLayout c = new LinearLayout(getContext());
        c.setOrientation(LinearLayout.VERTICAL);
        // The top padding leaves room for the menu button and star counter, which sit over the
        // column's top corners.
        c.setPadding(px(20), px(56), px(20), px(150));
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        return c;
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(getContext());
        r.setOrientation(LinearLayout.HORIZONTAL);
        return r;
    }

    private LinearLayout.LayoutParams weight() {
        // A zero width with weight 1 shares the row equally among the tiles in it.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        p.setMargins(px(8), px(8), px(8), px(8));
        return p;
    }

    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(getContext());
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setPadding(px(12), px(8), px(12), px(8));
        return t;
    }

    /**
     * A null listener is allowed for the drum tile, which handles touches itself.
     */
    private Button tile(String txt, int color, View.OnClickListener on) {
        Button b = new Button(getContext());
        b.setText(txt);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        b.setTextColor(0xFFFFFFFF);
        b.setMinHeight(px(110));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF192D43);
        bg.setStroke(px(3), color);
        bg.setCornerRadius(px(22));
        b.setBackground(bg);
        if (on != null) {
            b.setOnClickListener(on);
        }
        return b;
    }

    private Button menuButton() {
        // Reuses the tile style but shrinks text, height and padding to fit as a corner button.
        Button b = tile("☰ Spiele", 0xFF4E79E0, v -> showMenu(true));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setMinHeight(px(48));
        b.setPadding(px(14), 0, px(14), 0);
        return b;
    }
}
