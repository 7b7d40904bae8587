/*
 * Performs one blocking HTTP call on the calling thread and reports the outcome through
 * HttpCallback. The constructor normalises its inputs: an empty method becomes GET and any other
 * method is upper-cased, and an empty content type becomes application/json. run then picks the
 * URL, writes a UTF-8 body only for POST, and reads the whole response. RewardRequest calls run
 * directly from inside its own task rather than handing it to an executor.
 */
package com.tt.pedometer.game;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * One HTTP request. GET puts the params (a JSON object) in the query; POST sends them as the body
 * with the given content type. A 2xx answer goes to onSuccess, anything else to onFailed.
 */
public final class HttpRequest implements Runnable {
    private final String url;
    private final String method;
    private final String params;
    private final String bodyContentType;
    private final HttpCallback callback;

    public HttpRequest(String url, String method, String params, String bodyContentType, HttpCallback callback) {
        this.url = url;
        this.method = TextUtils.isEmpty(method) ? "GET" : method.toUpperCase();
        this.params = params;
        this.bodyContentType = TextUtils.isEmpty(bodyContentType) ? "application/json" : bodyContentType;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            boolean post = "POST".equals(method);
            // Any method other than POST, including PUT or DELETE, carries its params only in the
            // query built by withQuery, and sends no body.
            connection = (HttpURLConnection) new URL(post ? url : withQuery()).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", bodyContentType);
                try (OutputStream out = connection.getOutputStream()) {
                    // A null params becomes an empty body, so a POST with no params still sends
                    // its Content-Type header and zero bytes.
                    out.write((params == null ? "" : params).getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // A 404 or 500 goes to onFailed with the server's code and reason phrase, and the body
            // is never read for such codes.
            if (code < 200 || code >= 300) {
                callback.onFailed(code, connection.getResponseMessage());
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the stream in 4096-byte chunks until read signals the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8, whatever charset the response declares.
            callback.onSuccess(body.toString("UTF-8"));
        } catch (Exception e) {
            // A malformed URL, a refused connection, a timeout after 10 seconds, or query params
            // that are not a JSON object all end here with code -1 and the exception's text.
            callback.onFailed(-1, e.toString());
        } finally {
            // The disconnect runs on every path, including the early return after a failure code.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String withQuery() throws Exception {
        if (TextUtils.isEmpty(params)) {
            return url;
        }
        // Params that are not a JSON object throw here, and run turns that into onFailed(-1, ...).
        JSONObject json = new JSONObject(params);
        // If url already has a query, the new pairs follow an & instead of opening a second query
        // with ?.
        StringBuilder query = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values go through optString, so numbers and nested objects become their text form.
            // URLEncoder then turns spaces into + and escapes reserved characters.
            query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(json.optString(key), "UTF-8"));
            // The separator is added only between pairs, so no trailing & remains.
            if (keys.hasNext()) {
                query.append('&');
            }
        }
        return query.toString();
    }

    /**
     * In onFailed, errorCode is the HTTP status, or -1 when the request threw before or while
     * reading the response.
     */
    public interface HttpCallback {
        void onSuccess(String result);

        void onFailed(int errorCode, String errorMessage);
    }
}
