// PLACEHOLDER (issue 6): the companion endpoints of the guard-server stand-in.
package stubs;

import org.json.JSONObject;

public final class CompanionServer {
    private CompanionServer() {}

    /** Answers GET/POST API paths under /companion for one device; state is that device's stored JSON. */
    public static JSONObject handle(String method, String path, JSONObject body, JSONObject state) throws Exception {
        return new JSONObject();
    }
}
