package ch.midaro.lenaxguard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Tischmodus: die Web-App als geführte Oberfläche. Google-Anmeldung öffnet den
 * Systembrowser (PKCE); die Rückkehr nimmt handleAuth entgegen und lässt die
 * Web-App die Sitzung beim Anmeldedienst anlegen.
 */
public class DeskActivity extends Activity {
    private WebView web;
    /**
     * Set only when this activity started lock task, so applyLock never stops a pin it did not
     * start.
     */
    private boolean pinned;

    private static final String SSO_CLIENT = "lenaxguard-app";
    private static final String SSO_REDIRECT = "lenaxguard://auth";

    /** Seiten der eigenen Website bekommen einen Heim-Knopf zurück in den Tischmodus. */
    private static final String HOME_BUTTON =
        "(function(){if(document.getElementById('lg-home')||!window.LGDesk)return;"
        + "var b=document.createElement('button');b.id='lg-home';"
        + "b.setAttribute('aria-label','Zum Startbildschirm');"
        + "b.innerHTML='<svg viewBox=\"0 0 24 24\" width=\"30\" height=\"30\" fill=\"none\" "
        + "stroke=\"#fff\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\">"
        + "<path d=\"M3 11l9-7 9 7\"/><path d=\"M5 10v10h14V10\"/><path d=\"M10 20v-6h4v6\"/></svg>';"
        + "b.style.cssText='position:fixed;left:16px;bottom:16px;z-index:2147483647;width:64px;"
        + "height:64px;border-radius:50%;border:0;background:#21AD90;"
        + "box-shadow:0 6px 18px rgba(0,0,0,.35);display:flex;align-items:center;"
        + "justify-content:center;padding:0';"
        + "b.onclick=function(){window.LGDesk.home()};document.body.appendChild(b);})()";
    private KidArt.Speaker speaker;
    /**
     * Written on the UI thread in onPageStarted and read by bridge methods, which WebView calls on
     * its own background thread.
     */
    private volatile String host = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // With neither a pairing nor parent mode there is nothing to show, so setup opens instead.
        if (!Sync.paired(this) && !parentMode()) {
            openSetup();
            finish();
            return;
        }
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(14, 42, 34));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start audio or video without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Appends a desk marker and the app version to the user agent, so every request carries
        // them.
        s.setUserAgentString(s.getUserAgentString() + " LenaXGuardDesk/" + BuildConfig.VERSION_NAME);
        web.addJavascriptInterface(new Bridge(), "LGDesk");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // host follows each page start, so bridge checks reflect the page now loading.
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) { host = hostOf(url); }
            @Override public void onPageFinished(WebView v, String url) {
                // The home button goes only on same-site pages that are not the desk start page,
                // identified by desk=1.
                if (!url.contains("desk=1") && sameSite(hostOf(url))) {
                    v.evaluateJavascript(HOME_BUTTON, null);
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return leave(r.getUrl());
            }
            // The older string overload routes through the same leave logic as the newer request
            // overload.
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return leave(Uri.parse(url));
            }
        });
        setContentView(web);
        web.loadUrl("https://www.desk.example/ai/lenax-guard/?desk=1");
        // Handles an auth return delivered with the launching intent.
        handleAuth(getIntent());
    }

    /** Elternsitzung: ohne Kopplung, wenn die Einstellung deskParent gesetzt ist. */
    private boolean parentMode() { return !Sync.paired(this) && Sync.prefs(this).getBoolean("deskParent", false); }

    /** Google-Anmeldung im Systembrowser statt in der WebView, mit PKCE. */
    private void googleInBrowser(Uri startUrl) {
        String verifier = randomToken(48);
        String ssoState = randomToken(16);
        String raw = startUrl.toString();
        String api = raw.substring(0, raw.indexOf(GOOGLE_START)) + "/tb-login/v1/";
        // Persisted rather than held in fields, so handleAuth can still read them if the activity
        // is recreated while the browser is open.
        Sync.prefs(this).edit()
            .putString("ssoState", ssoState).putString("ssoVerifier", verifier).putString("ssoApi", api)
            .apply();
        // Only the challenge leaves the device here; the verifier is sent later from handleAuth.
        Uri url = Uri.parse(api + "google/start").buildUpon()
            .appendQueryParameter("sso_client", SSO_CLIENT)
            .appendQueryParameter("sso_state", ssoState)
            .appendQueryParameter("sso_challenge", challenge(verifier))
            .build();
        try {
            startActivity(browserIntent(url));
            Toast.makeText(this, "Google-Anmeldung im Browser. Danach geht es von selbst zurück in die App.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Kein Browser gefunden. Bitte mit E-Mail anmelden.", Toast.LENGTH_LONG).show();
        }
    }

    /** Bevorzugt einen bekannten Browser, sonst den Standard-Handler. */
    private Intent browserIntent(Uri url) {
        // Packages are tried in order, and the first one installed wins.
        for (String pkg : new String[]{"com.android.chrome", "com.chrome.beta", "org.mozilla.firefox", "com.microsoft.emmx"}) {
            Intent i = new Intent(Intent.ACTION_VIEW, url).setPackage(pkg);
            if (i.resolveActivity(getPackageManager()) != null) return i;
        }
        return new Intent(Intent.ACTION_VIEW, url);
    }

    /** Rückkehr des Browsers: lenaxguard://auth?code&state. Code mit Verifier an sso/session schicken. */
    private void handleAuth(Intent intent) {
        Uri in = intent == null ? null : intent.getData();
        if (in == null || web == null || !SSO_REDIRECT.equals(in.getScheme() + "://" + in.getHost())) return;
        String code = in.getQueryParameter("code");
        String state = in.getQueryParameter("state");
        SharedPreferences prefs = Sync.prefs(this);
        String expectedState = prefs.getString("ssoState", "");
        String verifier = prefs.getString("ssoVerifier", "");
        String api = prefs.getString("ssoApi", "");
        // The stored values are cleared before validation, so each state works once and a repeated
        // or stale return fails.
        prefs.edit().remove("ssoState").remove("ssoVerifier").remove("ssoApi").apply();
        // An empty expected state means no sign-in was started here.
        if (code == null || state == null || expectedState.isEmpty() || !expectedState.equals(state)) {
            Toast.makeText(this, "Anmeldung abgelaufen. Bitte nochmals versuchen.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String body = "client_id=" + enc(SSO_CLIENT) + "&redirect_uri=" + enc(SSO_REDIRECT)
                + "&code=" + enc(code) + "&code_verifier=" + enc(verifier)
                + "&return=" + enc("https://www.desk.example/ai/lenax-guard/?desk=1");
            // Posting from the WebView makes the service's response load there, not in the app.
            web.postUrl(api + "sso/session", body.getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(this, "Anmeldung fehlgeschlagen.", Toast.LENGTH_LONG).show();
        }
    }

    private static String enc(String s) throws UnsupportedEncodingException { return URLEncoder.encode(s, "UTF-8"); }

    /**
     * Base64url without padding: 48 bytes give 64 characters, within PKCE's verifier length range,
     * and 16 bytes give 22.
     */
    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * S256 challenge: SHA-256 of the ASCII verifier, base64url-encoded without padding, always 43
     * characters.
     */
    private static String challenge(String verifier) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII"));
            return Base64.encodeToString(d, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static final String GOOGLE_START = "/tb-login/v1/google/start";

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // The "home" extra reloads the start page before any auth data is handled.
        if (web != null && i.getBooleanExtra("home", false)) web.loadUrl("https://www.desk.example/ai/lenax-guard/?desk=1");
        handleAuth(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, because pairing or parent mode may have changed while
        // away.
        if (!Sync.paired(this) && !parentMode()) { openSetup(); finish(); return; }
        if (Sync.paired(this)) {
            // contentVisible is raised only for a paired device; onPause lowers it.
            Desk.contentVisible = true;
            GuardService.start(this);
            applyLock();
        }
        // Lets the page refresh itself if it defines deskReload.
        if (web != null) web.evaluateJavascript("window.deskReload&&window.deskReload()", null);
    }

    private void applyLock() {
        boolean shouldLock = Desk.locked(this);
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            int mode = am.getLockTaskModeState();
            // Pins only when no lock task is active at all, and unpins only a pin this activity
            // set. An exception skips the pinned update for that step.
            if (shouldLock && mode == ActivityManager.LOCK_TASK_MODE_NONE) {
                startLockTask();
                pinned = true;
            } else if (!shouldLock && pinned) {
                stopLockTask();
                pinned = false;
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        Desk.contentVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (speaker != null) speaker.close();
        super.onDestroy();
    }

    private boolean leave(Uri url) {
        String h = url.getHost() == null ? "" : url.getHost();
        // Google-Anmeldung ohne Kopplung im Systembrowser
        String path = url.getPath() == null ? "" : url.getPath();
        // When paired, the Google start path gets no special handling and falls through to the
        // normal rules.
        if (path.contains(GOOGLE_START) && !Sync.paired(this)) {
            googleInBrowser(url);
            return true;
        }
        // Returning false lets the WebView load same-site pages itself.
        if (sameSite(h)) return false;
        if (Desk.locked(this)) {
            Toast.makeText(this, "Sicherung an: Diese Seite geht hier nicht auf.", Toast.LENGTH_SHORT).show();
            return true;
        }
        // Every other URL goes to an external app; the WebView never loads it, even if no app can
        // open it.
        try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (Exception ignored) {}
        return true;
    }

    private static String hostOf(String url) {
        try { Uri u = Uri.parse(url); return u.getHost() == null ? "" : u.getHost(); }
        catch (Exception e) { return ""; }
    }

    private static boolean sameSite(String h) {
        String site = hostOf("https://www.desk.example/ai/lenax-guard/?desk=1");
        return h.equals(site) || h.equals(site.replaceFirst("^www\\.", "")) || ("www." + h).equals(site);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Back is consumed on both down and up, but acts only on an uncancelled up, so one press
        // acts once.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && web != null) {
            if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) back();
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    private void back() {
        // The page's deskBack gets the first chance. The callback receives the JSON result, so
        // "true" means the page handled it.
        web.evaluateJavascript("(function(){try{return window.deskBack?!!window.deskBack():false}catch(e){return false}})()",
            result -> {
                if ("true".equals(result)) return;
                if (web.canGoBack()) { web.goBack(); return; }
                // When nothing can go back: if locked, the app stays in front with a notice; if
                // unlocked, the task moves to the background.
                if (Desk.locked(DeskActivity.this)) {
                    Toast.makeText(this, "Sicherung an: Die App bleibt offen.", Toast.LENGTH_SHORT).show();
                } else {
                    moveTaskToBack(true);
                }
            });
    }

    private void openSetup() {
        // The fromDesk extra tells MainActivity that the desk sent the user there.
        startActivity(new Intent(this, MainActivity.class).putExtra("fromDesk", true));
    }

    private final class Bridge {
        @JavascriptInterface public String token() {
            // A page from another host gets an empty string instead of the token.
            if (!sameSite(host)) return "";
            return Secret.token(DeskActivity.this);
        }

        /**
         * Carries no host check. It reports the lock rule and the open-until timestamp, or "{}" if
         * building the JSON fails.
         */
        @JavascriptInterface public String info() {
            try {
                return new JSONObject()
                        .put("app", true)
                        .put("version", BuildConfig.VERSION_NAME)
                        .put("lock", Desk.lockRule(DeskActivity.this))
                        .put("unlockedUntil", Desk.openUntil(DeskActivity.this))
                        .toString();
            } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface public void open(String target) {
            if (!sameSite(host)) return;
            runOnUiThread(() -> {
                // Unknown targets are ignored.
                switch (target) {
                    case "companion":
                        startActivity(new Intent(DeskActivity.this, CompanionActivity.class));
                        break;
                    case "games":
                        startActivity(new Intent(DeskActivity.this, CompanionActivity.class).putExtra("open", "games"));
                        break;
                    case "setup":
                        // Einrichtung für zehn Minuten freigeben
                        Desk.unlock(DeskActivity.this, 10);
                        applyLock();
                        openSetup();
                        break;
                }
            });
        }

        /** Liest Text mit der Sprachausgabe der App vor, höchstens 400 Zeichen. */
        @JavascriptInterface public void say(String text) {
            if (!sameSite(host) || text == null) return;
            // Text is cut to the first 400 characters. The speaker is created lazily on the UI
            // thread and closed in onDestroy.
            final String t = text.length() > 400 ? text.substring(0, 400) : text;
            runOnUiThread(() -> {
                if (speaker == null) speaker = new KidArt.Speaker(DeskActivity.this);
                speaker.say(t);
            });
        }

        /** Elternsitzung beenden: Cookies löschen, zurück zur Einrichtung. */
        @JavascriptInterface public void parentExit() {
            if (!sameSite(host)) return;
            // The preference is cleared right away on the bridge thread; cookie removal and
            // finishing happen on the UI thread.
            Sync.prefs(DeskActivity.this).edit().putBoolean("deskParent", false).apply();
            runOnUiThread(() -> {
                CookieManager.getInstance().removeAllCookies(null);
                openSetup();
                finish();
            });
        }

        @JavascriptInterface public void home() {
            if (!sameSite(host)) return;
            runOnUiThread(() -> web.loadUrl("https://www.desk.example/ai/lenax-guard/?desk=1"));
        }

        @JavascriptInterface public void unlock(int minutes) {
            if (!sameSite(host)) return;
            // Minutes are clamped to 1–120, so 0 becomes 1 and 500 becomes 120; applyLock then
            // releases the pin on the UI thread.
            Desk.unlock(DeskActivity.this, Math.max(1, Math.min(120, minutes)));
            runOnUiThread(DeskActivity.this::applyLock);
        }
    }
}
