/*
 * Sends every API call as a POST through a new AsyncHttpClient, with handlers switched to
 * synchronous mode. Most calls post form parameters. Event batches are sent as gzipped JSON, with
 * the build and session token in the query string, and fall back to form fields if anything
 * throws. One screenshot call posts raw JPEG bytes with its parameters in the URL.
 */
package com.lanviza.net;

import com.lanviza.Strings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Rest client used to hit the REST API.
 * Rest client will be inited with an endpoint (base URL of the API), and each request
 * passes the method as a query parameter: endpoint?method=methodName
 */
public class RestClient {

    /**
     * Must carry no query string of its own, because "?method=" is appended to it directly.
     */
    public final String endpoint;
    public static final int API_VERSION = 2;

    private static final String BUILD_PARAM = "build";
    private static final String SESSION_TOKEN_PARAM = "sessionToken";
    private static final String DATA_PARAM = "data";

    public static final int REASON_EXPIRED = 101;
    public static final int REASON_MUTED = 100;
    public static final int REASON_SESSION_NOT_STARTED = 119;

    public RestClient(String endpoint) {
        this.endpoint = endpoint;
    }

    private String getRestEndpoint(String method) {
        return endpoint + "?method=" + method;
    }

    /**
     * Values are joined without URL encoding, so build and token must not contain '&', '=' or
     * spaces; e.g. method m, build b1, token t9 gives endpoint?method=m&build=b1&sessionToken=t9.
     */
    private String getRestEndpoint(String method, String build, String token) {
        return endpoint + "?" + "method" + "=" + method + "&" +
                BUILD_PARAM + "=" + build + "&" + SESSION_TOKEN_PARAM + "=" + token;
    }

    public void post(String resource, RequestParams params, AsyncHttpResponseHandler responseHandler) {
       post(resource, params, responseHandler, null);
    }

    /**
     * Uses a new client per request. A null timeout keeps the client's default.
     * Every handler runs in synchronous mode, its callbacks on the request's thread: the library
     * reaches a handler only through a weak reference while its callbacks wait in the caller's
     * looper, so a garbage collection in between would drop them.
     */
    public void post(String resource, RequestParams params, AsyncHttpResponseHandler responseHandler, Integer timeout) {
       AsyncHttpClient client = new AsyncHttpClient();
       if (timeout != null) {
           client.setTimeout(timeout);
       }
       responseHandler.setUseSynchronousMode(true);
       client.post(getRestEndpoint(resource), params, responseHandler);
    }

    /**
     * Same synchronous handling as post(), with no context and the library's default timeout.
     */
    private void postJson(String endpoint, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
       AsyncHttpClient client = new AsyncHttpClient();
       responseHandler.setUseSynchronousMode(true);
       client.post(null, endpoint, entity, "application/json", responseHandler);
    }

    public void startSession(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Session start gets 30000 ms; the other calls keep the client default.
        post(Strings.REST_METHOD_SESSION_START, params, responseHandler, 30000);
    }

    public void resumeSession(RequestParams params, AsyncHttpResponseHandler responseHandler) {
       post(Strings.REST_METHOD_SESSION_RESUME, params, responseHandler);
    }

    public void addEvents(String buildToken, String sessionToken, String json, AsyncHttpResponseHandler responseHandler) {
        String endpoint = getRestEndpoint(Strings.REST_METHOD_ADD_EVENTS, buildToken, sessionToken);
        try {
            // convert to bytes, to handle utf-8 to server.
            byte[] bytes = json.getBytes("UTF-8");
            // The body is the gzip output labelled application/json; this code sets no
            // Content-Encoding header.
            byte[] compressedBytes = compress(bytes);
            HttpEntity compressedDataEntity = new ByteArrayEntity(compressedBytes);
            postJson(endpoint, compressedDataEntity, responseHandler);

        } catch (Throwable t) {
            // revert to posting json form
            RequestParams params = new RequestParams();
            // Reached if encoding, compression or the compressed post throws; build and token move
            // from the URL into form fields, and the raw JSON is sent uncompressed.
            params.put(BUILD_PARAM, buildToken);
            params.put(SESSION_TOKEN_PARAM, sessionToken);
            params.put(DATA_PARAM, json);
            post(Strings.REST_METHOD_ADD_EVENTS, params, responseHandler);
        }
    }

    /**
     * Gzips the whole array. close() must come before toByteArray() because it writes the gzip
     * trailer. Even empty input gives a non-empty header and trailer.
     */
    private byte[] compress(byte[] contentBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(contentBytes.length);
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(contentBytes);
        gzip.close();
        byte[] compressedBytes = out.toByteArray();
        out.close();
        return compressedBytes;
    }

    public void addCrashReport(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        post(Strings.REST_METHOD_ADD_CRASHREPORT, params, responseHandler);
    }

    public void addAnonymousCrashReport(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        post(Strings.REST_METHOD_ADD_ANONYMOUS_CRASH, params, responseHandler);
    }

    /**
     * Wraps the log and token as form fields for the same crash report method.
     */
    public void addCrashReportForSession(String errorLog, String sessionToken, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();
        params.put(SESSION_TOKEN_PARAM, sessionToken);
        params.put(DATA_PARAM, errorLog);
        addCrashReport(params, responseHandler);
    }

    public void addScreenshot(final RequestParams params, AsyncHttpResponseHandler responseHandler) {
        post(Strings.REST_METHOD_ADD_SCREENSHOT, params, responseHandler);
    }

    /**
     * Posts the bytes as an image/jpeg body. Parameters go into the URL, in the order the map
     * iterates them, with no encoding.
     */
    public void addScreenshot(final Map<String, String> params, final byte[] data, AsyncHttpResponseHandler responseHandler) {
        StringBuilder endpoint = new StringBuilder();
        endpoint.append(getRestEndpoint(Strings.REST_METHOD_ADD_SCREENSHOT));

        HttpEntity byteEntity = new ByteArrayEntity(data);
        Iterator<String> iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // e.g. a map {"a":"1"} adds "&a=1" after the method parameter.
            endpoint.append('&').append(key).append('=').append(params.get(key));
        }
        AsyncHttpClient client = new AsyncHttpClient();
        responseHandler.setUseSynchronousMode(true);
        client.post(null, endpoint.toString(), byteEntity, "image/jpeg", responseHandler);
    }

    public void addUserFeedback(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        post(Strings.REST_METHOD_ADD_USER_FEEDBACK, params, responseHandler);
    }

    public void addAudioRecording(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        post(Strings.REST_METHOD_ADD_AUDIO_RECORDING, params, responseHandler);
    }

    public void createTester(RequestParams params, AsyncHttpResponseHandler responseHandler) {
       post(Strings.REST_METHOD_CREATE_TESTER, params, responseHandler);
    }

    public void verifyTester(RequestParams params, AsyncHttpResponseHandler responseHandler) {
       post(Strings.REST_METHOD_VERIFY_TESTER, params, responseHandler);
    }

    public void setUserData(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        post(Strings.REST_METHOD_SET_USER_DATA, params,  responseHandler);
    }
}
