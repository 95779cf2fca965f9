/*
 * Checks the desk's parent sign-in end to end against a local server. The signed-out desk page
 * offers a start link, which the WebView hands to an external browser. The server then redirects
 * back into the app's lenaxguard scheme with a code. The app posts that code and its verifier
 * through the WebView to the session endpoint. PostingWebView captures the post so the test can
 * replay it over HttpsURLConnection, check the session cookie and the signed-in page, and confirm
 * that replays and a wrong verifier get 403.
 */
package ch.midaro.lenaxguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.GuardServer;

/** The desk's parents' Google sign-in against the stand-ins of the desk web app and its sign-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeskTest.PostingWebView.class)
public class DeskTest {
    /**
     * The desk page's address, which the session endpoint redirects to after sign-in.
     */
    static final String DESK = "https://www.desk.example/ai/lenax-guard/?desk=1";

    /** Records what the app posts through the WebView (Robolectric's shadow drops it). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The last posted URL and body, kept static so the test can read them after the activity
         * posted.
         */
        static String url, body;
        @Implementation protected void postUrl(String u, byte[] data) { url = u; body = new String(data, StandardCharsets.UTF_8); }
    }

    static HttpsURLConnection http(String url, String cookie, String post) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so each 302 and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (post != null) {
            c.setDoOutput(true);
            // Form encoding, as the captured WebView post is replayed unchanged.
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    static String page(String cookie) throws Exception {
        // Fetches the desk page, signed in when the cookie carries the session.
        return new String(http(DESK, cookie, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void parentsSignInWithGoogleInTheBrowserAndComeBackSignedIn() throws Exception {
        GuardServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Clears the stored secret and sets the prefs to the parent desk mode before the activity
        // starts.
        Secret.clear(app);
        Sync.prefs(app).edit().clear().putBoolean("deskParent", true).commit();
        ActivityController<DeskActivity> desk = Robolectric.buildActivity(DeskActivity.class).setup();
        // The desk's only WebView, found by walking the view tree.
        WebView web = SyncTest.views(desk.get().getWindow().getDecorView(), WebView.class).get(0);

        String signedOut = page(null);
        assertFalse(signedOut.contains("Abmelden"));
        Matcher link = Pattern.compile("href=\"([^\"]*google/start)\"").matcher(signedOut);
        assertTrue(signedOut, link.find());
        // Returning true means the WebView does not load the start link itself; the app starts an
        // activity for the browser instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(new URL(DESK), link.group(1)).toString()));
        String browser = shadowOf(app).getNextStartedActivity().getDataString();
        HttpsURLConnection start = http(browser, null, null);
        // The start endpoint answers with a redirect into the app that carries a code.
        assertEquals(302, start.getResponseCode());
        String location = start.getHeaderField("Location");
        assertTrue(location, location.startsWith("lenaxguard://auth?code="));

        // Delivering that redirect as a new intent makes the desk post the code to the session
        // endpoint.
        desk.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
        assertEquals("https://www.desk.example/ai/tb-login/v1/sso/session", PostingWebView.url);
        String body = PostingWebView.body;
        // A 302 to the desk means the server found SHA-256 of the posted verifier equal to the challenge sent.
        HttpsURLConnection session = http(PostingWebView.url, null, body);
        assertEquals(302, session.getResponseCode());
        assertEquals(DESK, session.getHeaderField("Location"));
        // Keeps only the cookie's name=value part, without its attributes.
        String cookie = session.getHeaderField("Set-Cookie").split(";")[0];
        String signedIn = page(cookie);
        assertTrue(signedIn, signedIn.contains("Die Eltern sind angemeldet.") && signedIn.contains("LGDesk.parentExit()"));
        assertFalse(signedIn.contains("google/start"));

        // The same body sent a second time is refused with 403.
        assertEquals(403, http(PostingWebView.url, null, body).getResponseCode());
        String code = Uri.parse(location).getQueryParameter("code");
        // A second start yields a fresh code, which is put in place of the first one in the body.
        String fresh = Uri.parse(http(browser, null, null).getHeaderField("Location")).getQueryParameter("code");
        String other = body.replace("&code=" + code, "&code=" + fresh);
        // The fresh code with a changed verifier is refused, and so is the same fresh code
        // afterwards with the original verifier.
        assertEquals(403, http(PostingWebView.url, null, other.replace("code_verifier=", "code_verifier=x")).getResponseCode());
        assertEquals(403, http(PostingWebView.url, null, other).getResponseCode());
    }
}
