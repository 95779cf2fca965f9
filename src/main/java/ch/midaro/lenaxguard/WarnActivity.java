/*
 * Shows a card for a blocked or warned site, or a list of recent block and warn events when the
 * intent has no site. read() copies the intent extras into fields, and render() clears the card
 * and rebuilds it from those fields. Taps change the fields or the note and call render() again.
 * Children get a picture with speech, and adults get a plain mark. On a warning, the site can be
 * opened for one hour. With a parent PIN, an exception is stored locally at once, then reported
 * from a background thread whose result is posted back to the main thread.
 */
package ch.midaro.lenaxguard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WarnActivity extends Activity {

  static final int ACCENT = Color.rgb(0x1F, 0x6F, 0x8B);

  /**
   * The pinDialog worker thread posts its result through this handler, because views may only be
   * changed on the main thread.
   */
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Created on the first speak() and closed in onDestroy().
   */
  private KidArt.Speaker speaker;
  /**
   * The card's vertical container; every screen empties and refills it.
   */
  LinearLayout box;
  private String base = "";
  private String area = "";
  private String act = "";
  /**
   * Shown last on the card and kept across re-renders until read() clears it.
   */
  String note = "";
  /**
   * The last text handed to the speaker, so re-rendering the same scene stays silent.
   */
  private String spoken = "";

  @Override protected void onCreate(Bundle instanceState) {
    super.onCreate(instanceState);
    ScrollView scrollView = new ScrollView(this);
    scrollView.setBackgroundColor(Color.rgb(0x14, 0x2B, 0x36));
    scrollView.setFillViewport(true);
    box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER_HORIZONTAL);
    box.setPadding(dp(28), dp(48), dp(28), dp(28));
    FrameLayout frame = new FrameLayout(this);
    // The card is capped at 560dp, but never wider than the screen: at density 3 that cap is
    // 1680px, so a 1080px-wide screen gives 1080.
    int cardWidth = Math.min(getResources().getDisplayMetrics().widthPixels, dp(560));
    frame.addView(box, new FrameLayout.LayoutParams(
        cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    scrollView.addView(frame);
    setContentView(scrollView);
    // Must run after box exists, since render() fills it.
    read(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    read(intent);
  }

  /**
   * Missing extras become empty strings, and an empty base selects the event list. Clearing spoken
   * means a new intent speaks its scene again even if the text is the same.
   */
  void read(Intent intent) {
    base = intent.getStringExtra("base") == null ? "" : intent.getStringExtra("base");
    area = intent.getStringExtra("area") == null ? "" : intent.getStringExtra("area");
    act = intent.getStringExtra("act") == null ? "" : intent.getStringExtra("act");
    note = "";
    spoken = "";
    render();
  }

  @Override protected void onDestroy() {
    if (speaker != null) speaker.close();
    super.onDestroy();
  }

  void speak(String text, boolean force) {
    // Gesprochen wird nur, was neu steht oder was das Kind per Knopf anfordert.
    if (!force && text.equals(spoken)) return;
    // Recorded before speaking, so a forced replay also counts as the latest spoken text.
    spoken = text;
    if (speaker == null) speaker = new KidArt.Speaker(this);
    speaker.say(text);
  }

  /** The scene's picture with its «Vorlesen» button; the text is spoken once. */
  void showScene(KidArt.Scene scene) {
    DisplayMetrics display = getResources().getDisplayMetrics();
    // The picture fits the card width minus its 56dp padding, and at most 30% of the screen
    // height. At 1080x2400px, density 3: min(1080, 1680) - 168 = 912 against 720, so 720.
    int width = Math.min(Math.min(display.widthPixels, dp(560)) - dp(56),
        (int) (display.heightPixels * 0.3));
    box.addView(KidArt.picture(this, scene.image, 300, width));
    ImageButton button = new ImageButton(this);
    button.setImageResource(R.drawable.ic_kid_speaker);
    button.setContentDescription("Vorlesen");
    GradientDrawable buttonBackground = new GradientDrawable();
    buttonBackground.setShape(GradientDrawable.OVAL);
    buttonBackground.setColor(ACCENT);
    button.setBackground(buttonBackground);
    button.setOnClickListener(v -> speak(scene.say, true));
    LinearLayout.LayoutParams buttonLayout =
        new LinearLayout.LayoutParams(dp(64), dp(64));
    buttonLayout.topMargin = dp(14);
    box.addView(button, buttonLayout);
    // Not forced, so a re-render after a note change does not repeat the speech.
    speak(scene.say, false);
  }

  private void render() {
    box.removeAllViews();
    if (base.isEmpty()) {
      renderList();
      return;
    }
    // "warn" offers the one-hour opening and "block" shows "Gesperrt". Any other act shows
    // "Hinweis" with no open buttons.
    boolean warn = "warn".equals(act);

    if (NetRules.adult(this)) {
      ImageView mark = new ImageView(this);
      mark.setImageResource(R.drawable.ic_mark_warn);
      box.addView(mark, new LinearLayout.LayoutParams(dp(96), dp(96)));
    } else {
      showScene(warn ? KidArt.siteWarn() : KidArt.siteBlocked());
    }
    TextView headline = text(warn ? "Achtung" : "block".equals(act) ? "Gesperrt" : "Hinweis",
        26, true);
    headline.setGravity(Gravity.CENTER);
    box.addView(headline);

    TextView host = text(NetRules.shown(base), 20, false);
    host.setGravity(Gravity.CENTER);
    box.addView(host);

    TextView reason = text(NetRules.areaWhy(area, base)
        + (warn ? " Möchtest du die Seite wirklich öffnen?" : ""), 17, false);
    reason.setGravity(Gravity.CENTER);
    reason.setTextColor(Color.rgb(0xB9, 0xD3, 0xDD));
    box.addView(reason);

    // The site is treated as open when it has a stored exception or an unexpired proceed, and then
    // the open buttons are replaced by a hint.
    boolean open = NetLocal.EXCEPT.containsKey(base) || isProceeded();
    if (open) {
      box.addView(info("Offen. Falls die Seite noch nicht lädt: eine Minute warten und neu laden."));
    } else if (warn) {
      box.addView(button("Zurück, lieber nicht", v -> goHome(), true));
      box.addView(button("Trotzdem öffnen (1 Stunde)", v -> {
        // Nur dieses eine Ziel wird offen, und nur für eine Stunde.
        NetLocal.proceed(base);
        // Logged as "proceed"; renderList maps such entries back to "warn".
        NetNotify.event(this, area, base, "proceed");
        note = "Offen für eine Stunde. Falls die Seite noch nicht lädt: eine Minute warten und neu laden.";
        // isProceeded() is now true, so the re-rendered card shows the "Offen" hint instead of the
        // buttons.
        render();
      }, false));
    }

    // Ausnahme auf Knopfdruck, nach PIN. Ohne PIN nur über die Übersicht.
    if (Rules.hasPin(this)) {
      // pinDialog replaces the whole card, and "Abbrechen" returns to it through render().
      box.addView(button("Eltern: Ausnahme mit PIN", v -> pinDialog(), false));
    } else {
      box.addView(info(NetRules.adult(this)
          ? "Ausnahmen richtet der Admin in der Übersicht ein."
          : "Frag deine Eltern: Sie können in der Übersicht eine Ausnahme erlauben."));
    }
    Button home = button("Zur Startseite", v -> goHome(), false);
    if (!NetRules.adult(this)) {
      home.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_kid_home, 0, 0, 0);
      home.setCompoundDrawablePadding(dp(10));
      home.setPadding(dp(18), 0, dp(18), 0);
    }
    box.addView(home);
    // The note goes last, below the home button.
    if (!note.isEmpty()) box.addView(info(note));
  }

  private boolean isProceeded() {
    // PROCEED holds an expiry time in epoch milliseconds per site. If the entry is missing or the
    // time has passed, the result is false.
    Long until = NetLocal.PROCEED.get(base);
    return until != null && until > System.currentTimeMillis();
  }

  private void renderList() {
    box.addView(text("Zuletzt gesperrt oder gewarnt", 24, true));
    // Reloads the event file on each list render before reading the recent entries.
    NetEvents.load(NetNotify.file(this));
    List<NetEvents.Recent> entries = NetEvents.recent();
    // No early return, so the close button is still added below the hint.
    if (entries.isEmpty()) {
      box.addView(info("Noch nichts. Gesperrte Seiten erscheinen hier."));
    }
    // Day and month without leading zeros, then 24-hour time.
    SimpleDateFormat time = new SimpleDateFormat("d.M. HH:mm", new Locale("de", "CH"));
    for (NetEvents.Recent entry : entries) {
      Button row = button(entry.base + " · " + NetRules.areaLabel(entry.area)
          + " · " + time.format(new Date(entry.t)), v -> {
          // Antippen zeigt die Seite noch einmal und bietet ihre Freigabe.
          base = entry.base;
          area = entry.area;
          // A proceed entry reopens as a warning, so it offers opening again. The intent is left
          // untouched and any note is kept.
          act = "proceed".equals(entry.act) ? "warn" : entry.act;
          render();
        }, false);
      row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      box.addView(row);
    }
    box.addView(button("Schliessen", v -> finish(), true));
  }

  private void pinDialog() {
    box.removeAllViews();
    box.addView(text("Ausnahme für " + base, 22, true));
    box.addView(info("Eltern-PIN eingeben und wählen, wie lange die Seite offen sein soll."));
    EditText pin = pinField();
    // Each pair is a key passed to NetLocal.until and Sync.exception, followed by the button
    // label.
    String[][] options = {{"hour", "1 Stunde"}, {"today", "Heute"}, {"forever", "Dauerhaft"}};
    for (String[] option : options) {
      box.addView(button(option[1], v -> {
        // A null result means the PIN was accepted; otherwise the message is shown on the site
        // card, which also drops the typed PIN.
        String wrong = Rules.tryPin(this, pin.getText().toString().trim());
        if (wrong != null) {
          note = wrong;
          render();
          return;
        }
        // Die Ausnahme gilt sofort. Im Hintergrund geht sie an die Übersicht.
        NetLocal.except(base, NetLocal.until(option[0], System.currentTimeMillis()));
        // The lowercased label fills the sentence, so "1 Stunde" reads "Erlaubt: 1 stunde".
        note = "Erlaubt: " + option[1].toLowerCase(Locale.ROOT) + ". Wird an die Übersicht gemeldet ...";
        render();
        // Copied so the report names the site that was granted, even if a new intent changes base
        // before the thread ends.
        String target = base;
        new Thread(() -> {
          String result = Sync.exception(this, "site", target, option[0]);
          ui.post(() -> {
            // A null result means the exception was recorded; otherwise the returned message
            // replaces the pending note.
            note = result == null ? "Erlaubt und in der Übersicht eingetragen." : result;
            // Skips rebuilding views when the activity is already closing.
            if (!isFinishing()) render();
          });
        }).start();
      }, option[0].equals("hour")));
    }
    box.addView(button("Abbrechen", v -> render(), false));
  }

  /** The PIN field of both PIN dialogs, added to the card. */
  EditText pinField() {
    EditText pin = new EditText(this);
    // Digits only, masked like a password.
    pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
    pin.setGravity(Gravity.CENTER);
    pin.setTextColor(Color.WHITE);
    pin.setContentDescription("Eltern-PIN");
    // Added to the card here, so the option buttons added afterwards appear below it.
    box.addView(pin);
    return pin;
  }

  void goHome() {
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(home);
    finish();
  }

  int dp(int value) {
    // Rounds to whole pixels: dp(28) at density 2.75 gives 77.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  TextView text(String value, int sp, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(Color.WHITE);
    if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
    // The top padding spaces stacked texts apart, since the card adds no gaps of its own.
    view.setPadding(0, dp(10), 0, 0);
    return view;
  }

  TextView info(String value) {
    TextView view = text(value, 16, false);
    view.setTextColor(Color.rgb(0xFF, 0xD9, 0x8A));
    view.setGravity(Gravity.CENTER);
    return view;
  }

  Button button(String value, View.OnClickListener click, boolean primary) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(dp(12));
    background.setColor(primary ? ACCENT : Color.rgb(0x33, 0x50, 0x5F));
    // Only secondary buttons get the darker fill and a 1dp outline.
    if (!primary) background.setStroke(dp(1), Color.rgb(0x4A, 0x64, 0x75));
    button.setBackground(background);
    button.setTextColor(Color.WHITE);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    button.setMinHeight(dp(52));
    layout.topMargin = dp(12);
    button.setLayoutParams(layout);
    button.setOnClickListener(click);
    return button;
  }
}
