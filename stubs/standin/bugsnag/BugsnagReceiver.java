/*
 * Stand-in for Bugsnag's notify and sessions servers: a local HTTP receiver on 127.0.0.1 (the
 * endpoints that AndroidManifest.xml names) that keeps every payload the SDK posts and summarises
 * each error report by exception class and message, user and breadcrumb names.
 */
package standin.bugsnag;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BugsnagReceiver {
    private final HttpServer server;
    private final List<String> notifyPayloads = new ArrayList<String>();
    private final List<String> sessionPayloads = new ArrayList<String>();

    public BugsnagReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        keep("/notify", notifyPayloads);
        keep("/sessions", sessionPayloads);
    }

    private void keep(String path, final List<String> payloads) {
        // Every request to the path is kept and answered with 202 and no body, whatever its
        // method, headers or API key, while Bugsnag's servers check the Bugsnag-Api-Key header and
        // turn away a request whose key is not valid.
        server.createContext(path, exchange -> {
            String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                payloads.add(payload);
                notifyAll();
            }
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> sessionPayloads() {
        return new ArrayList<String>(sessionPayloads);
    }

    /**
     * Waits up to timeoutMillis for at least count error payloads, then describes each event as
     * "class: message | user id/email/name | breadcrumbs [names]".
     */
    public synchronized List<String> errorReports(int count, long timeoutMillis)
            throws InterruptedException, JSONException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (notifyPayloads.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        List<String> reports = new ArrayList<String>();
        for (String payload : notifyPayloads) {
            JSONArray events = new JSONObject(payload).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                JSONObject exception = event.getJSONArray("exceptions").getJSONObject(0);
                JSONObject user = event.optJSONObject("user");
                JSONArray breadcrumbs = event.optJSONArray("breadcrumbs");
                List<String> names = new ArrayList<String>();
                for (int j = 0; breadcrumbs != null && j < breadcrumbs.length(); j++) {
                    names.add(breadcrumbs.getJSONObject(j).optString("name"));
                }
                reports.add(exception.optString("errorClass") + ": " + exception.optString("message")
                        + " | user " + (user == null ? "{}" : user.optString("id") + "/"
                        + user.optString("email") + "/" + user.optString("name"))
                        + " | breadcrumbs " + names);
            }
        }
        return reports;
    }
}
