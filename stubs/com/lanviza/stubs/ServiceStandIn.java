/*
 * STAND-IN for the LanviZa service, which can't be had here. A small HTTP server on loopback,
 * written from the calls the SDK's RestClient and crash senders make. It does the real work:
 * starts and resumes sessions, checks the API key, stores events (gzip JSON or form), screenshots,
 * crash reports, feedback and user data, and keeps them for tests and the example to read.
 */
package com.lanviza.stubs;

import com.lanviza.Strings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceStandIn {

    /** One request the service received: its method, query and form params, raw body, and whether it was refused. */
    public static class Request {
        public final String method;
        public final Map<String, String> params;
        public final byte[] body;
        public boolean failed = false;

        Request(String method, Map<String, String> params, byte[] body) {
            this.method = method;
            this.params = params;
            this.body = body;
        }
    }

    private static final int PROJECT_ID = 7;
    private static final int BUILD_ID = 3;
    private static final int TESTER_ID = 5;
    private static final String SECRET = "s3cret";

    private final String apiKey;
    private final String options;
    private final HttpServer server;
    private final String url;
    private final List<Request> requests = new ArrayList<Request>();
    private final Map<String, List<JSONObject>> eventsBySession = new LinkedHashMap<String, List<JSONObject>>();
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private boolean buildExpired = false;
    private int sessionCount = 0;

    public ServiceStandIn(String apiKey, String options) throws IOException {
        this.apiKey = apiKey;
        this.options = options;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/services/";
        server.createContext("/services/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The endpoint the SDK is pointed at, ending in /services/. */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /** The next count requests of this method (a Strings.REST_METHOD_* constant) get HTTP 500. */
    public synchronized void failNext(String method, int count) {
        failures.put(method, count);
    }

    /** Every later session start of this build is answered with code 101. */
    public synchronized void expireBuild() {
        buildExpired = true;
    }

    /** The key an offline upload starts a session with: tester-project-build-secret. */
    public static String offlineKey() {
        return TESTER_ID + "-" + PROJECT_ID + "-" + BUILD_ID + "-" + SECRET;
    }

    /** The asset JSON an app would ship for this service, as SessionAsset reads it. */
    public String sessionAssetJson() {
        return "{\"project\":" + PROJECT_ID + ",\"build\":" + BUILD_ID + ",\"tester\":" + TESTER_ID
                + ",\"secret\":\"" + SECRET + "\",\"serverEndpoint\":\"" + url + "\"}";
    }

    public synchronized List<String> sessionTokens() {
        return new ArrayList<String>(eventsBySession.keySet());
    }

    public synchronized List<JSONObject> events(String sessionToken) {
        List<JSONObject> events = eventsBySession.get(sessionToken);
        return events == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(events);
    }

    /** The requests of one method, oldest first. */
    public synchronized List<Request> requests(String method) {
        List<Request> out = new ArrayList<Request>();
        for (Request request : requests) {
            if (request.method.equals(method)) {
                out.add(request);
            }
        }
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "{\"status\":\"ok\"}";
        Request request = null;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String method = params.get("method");
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                request = new Request(method, params, body);
                requests.add(request);
                Integer failing = failures.get(method);
                if (failing != null && failing > 0) {
                    failures.put(method, failing - 1);
                    throw new IllegalStateException("failing as told");
                }
                answer = answer(method, params, body, contentType);
            }
        } catch (Exception e) {
            if (request != null) {
                request.failed = true;
            }
            status = 500;
            answer = "{\"status\":\"fail\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String answer(String method, Map<String, String> params, byte[] body, String contentType) throws Exception {
        if (Strings.REST_METHOD_SESSION_START.equals(method)) {
            return startSession(params.get(Strings.TOKEN));
        }
        if (Strings.REST_METHOD_SESSION_RESUME.equals(method)) {
            knownSession(params.get("sessionToken"));
            return new JSONObject().put("status", "ok").put("endpointAddress", url).toString();
        }
        if (Strings.REST_METHOD_ADD_EVENTS.equals(method)) {
            String json;
            if (contentType != null && contentType.startsWith("application/json")) {
                InputStream in = new ByteArrayInputStream(body);
                json = new String(readAll(body.length > 1 && body[0] == 0x1f && (body[1] & 0xff) == 0x8b
                        ? new GZIPInputStream(in) : in), StandardCharsets.UTF_8);
            } else {
                json = params.get("data");
            }
            List<JSONObject> stored = knownSession(params.get("sessionToken"));
            JSONArray events = new JSONObject(json).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                stored.add(events.getJSONObject(i));
            }
            return "{\"status\":\"ok\"}";
        }
        if (Strings.REST_METHOD_ADD_SCREENSHOT.equals(method) || Strings.REST_METHOD_ADD_CRASHREPORT.equals(method)
                || Strings.REST_METHOD_SET_USER_DATA.equals(method)) {
            knownSession(params.get("sessionToken"));
            return "{\"status\":\"ok\"}";
        }
        if (Strings.REST_METHOD_ADD_USER_FEEDBACK.equals(method) || Strings.REST_METHOD_ADD_ANONYMOUS_CRASH.equals(method)) {
            return "{\"status\":\"ok\"}";
        }
        throw new IllegalArgumentException("unknown method " + method);
    }

    private String startSession(String key) throws Exception {
        if (!apiKey.equals(key) && !offlineKey().equals(key)) {
            return "{\"status\":\"fail\",\"code\":1}";
        }
        if (buildExpired) {
            return "{\"status\":\"fail\",\"code\":101}";
        }
        String token = "session-" + (++sessionCount);
        eventsBySession.put(token, new ArrayList<JSONObject>());
        return new JSONObject().put("status", "ok").put("sessionToken", token).put("endpointAddress", url)
                .put("sessionUrl", url + "sessions/" + token).put("options", options)
                .put("project", PROJECT_ID).put("build", BUILD_ID).put("tester", TESTER_ID)
                .put("secret", SECRET).put("serverEndpoint", url).toString();
    }

    private List<JSONObject> knownSession(String token) {
        List<JSONObject> events = eventsBySession.get(token);
        if (events == null) {
            throw new IllegalArgumentException("unknown session " + token);
        }
        return events;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                out.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
