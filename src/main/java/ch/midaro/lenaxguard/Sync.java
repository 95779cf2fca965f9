package ch.midaro.lenaxguard;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

// PLACEHOLDER (issue 3): the signatures below are the agreed contract between the helpers.
final class Sync {
    /** The app's one SharedPreferences file. */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("lenaxguard", Context.MODE_PRIVATE); }
    static boolean paired(Context c) { return !Secret.token(c).isEmpty(); }

    /** JSON request to BuildConfig.API + path with the token; IOException without connection or on refusal (its message is the server's German text). */
    static JSONObject call(Context c, String method, String path, JSONObject body) throws IOException { throw new IOException("todo"); }
    /** Downloads BuildConfig.API + path into the file; true when the file changed. */
    static boolean download(Context c, String path, File to) throws IOException { throw new IOException("todo"); }

    /** Pairs with the parents' code: null on success, else the German message. */
    static String pair(Context c, String code) { return "todo"; }
    /** One full sync (what SyncJob runs): null on success, else the German message. */
    static String sync(Context c) { return "todo"; }
    /** The child asks for more time for an app: the request id, or null without connection. */
    static String askMore(Context c, String pkg) { return null; }
    /** The parents' answer: "open", "yes" or "no"; null without connection. On "yes" the new rules (bonus) are stored. */
    static String asked(Context c, String id) { return null; }

    static JSONObject companion(Context c, String method, String path, JSONObject body) throws Exception { return call(c, method, path, body); }
    static String consent(Context c, boolean accept) { return "todo"; }
    static JSONArray access(Context c) { return null; }
    static String abuse(Context c, String text, String from) { return "todo"; }
    static String exception(Context c, String kind, String target, String duration) { return "todo"; }
}
