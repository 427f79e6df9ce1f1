/*
 * Queues REST calls onto one shared daemon thread and runs each as an HTTP request built from
 * Settings. sendRequest checks the method and target and enqueues; execute builds URL, headers and
 * body, reads the answer, and responseType picks how Variant parses it. The callback runs on that
 * background thread, once per queued request, with a result code and the parsed body.
 */
package com.belrito.rest;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends REST requests to the server named by Settings. Requests of every manager run one after
 * another, in the order sent, on one background thread.
 */
public class Manager {
    private static final String TAG = "Manager";

    /**
     * Static, so every Manager shares this thread and requests never run in parallel; daemon so a
     * pending queue does not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "rest-requests");
            t.setDaemon(true);
            return t;
        }
    });

    private final Settings settings;

    public Manager(Settings settings) {
        this.settings = settings;
    }

    /**
     * Method codes: 1 GET, 3 POST, 4 PUT, 5 DELETE. Returns false without calling back for an
     * unknown method, a null path or no domain; otherwise the callback always gets a Variant.
     */
    public boolean sendRequest(final String path, final Map<String, String> headers, final String body,
                               Object unused, int method, final IResultCallback callback) {
        // Codes 0 and 2, or any other unlisted value, map to null and make the call return false.
        final String verb = method == 1 ? "GET" : method == 3 ? "POST" : method == 4 ? "PUT"
                : method == 5 ? "DELETE" : null;
        if (verb == null || path == null || settings.getDomain() == null || settings.getDomain().isEmpty()) {
            return false;
        }
        // Only the task is queued here; the caller gets true before any network work is done.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(verb, path, headers, body, callback);
            }
        });
        return true;
    }

    private void execute(String verb, String path, Map<String, String> headers, String body,
                         IResultCallback callback) {
        int code;
        Variant data = new Variant();
        HttpURLConnection c = null;
        try {
            // Services is an optional base path, e.g. "ums" or "/ums/".
            String base = settings.getServices() == null ? "" : settings.getServices().replaceAll("^/*|/*$", "");
            URL url = new URL((settings.getSslEnabled() ? "https://" : "http://") + settings.getDomain()
                    + (base.isEmpty() ? "" : "/" + base) + path);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(verb);
            c.setConnectTimeout(settings.getRequestTimeout());
            c.setReadTimeout(settings.getRequestTimeout());
            if (settings.getUserAgent() != null) {
                c.setRequestProperty("User-Agent", settings.getUserAgent());
            }
            // Basic auth is added only with a non-empty user name; a null password is sent as
            // empty.
            if (settings.getUserName() != null && !settings.getUserName().isEmpty()) {
                String auth = settings.getUserName() + ":" + (settings.getPassword() == null ? "" : settings.getPassword());
                c.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            // Caller headers are set after User-Agent and Authorization, so a header of the same
            // name replaces them.
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            if (body != null) {
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = c.getResponseCode();
            // Error bodies are parsed too, so a server's status description reaches the callback.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            // getErrorStream may return null when there is no body; the loop then reads nothing
            // and parse gives a null variant.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            data = Variant.parse(text.toString("UTF-8"), responseType(c.getContentType()));
            // Example: 403 gives the authentication code, 404 or 302 the server error code, 200
            // success; the parsed body is delivered in every case.
            code = status == 401 || status == 403 ? IResultCallback.CODE_AUTHENTICATION_ERROR
                    : status >= 300 ? IResultCallback.CODE_SERVER_ERROR : IResultCallback.CODE_SUCESS;
        } catch (SocketTimeoutException e) {
            // This catch must come before the general one, since a timeout is also an Exception
            // and would otherwise be reported as a network error.
            code = IResultCallback.CODE_TIMEOUT;
        } catch (Exception e) {
            Log.e(TAG, verb + " " + path, e);
            code = IResultCallback.CODE_NETWORK_ERROR;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        // Reached after every outcome; on failure data is still the empty variant made at the
        // start.
        callback.onRequestFinished(code, data);
    }

    private int responseType(String contentType) {
        int type = settings.getResponseType();
        if (type == Settings.RESPONSE_TYPE_BY_CONTENT_TYPE) {
            String ct = contentType == null ? "" : contentType.toLowerCase();
            // Example: "application/json; charset=utf-8" gives JSON, "text/xml" XML, a missing
            // header plain string; a fixed type in Settings skips this check.
            type = ct.contains("json") ? Settings.RESPONSE_TYPE_JSON
                    : ct.contains("xml") ? Settings.RESPONSE_TYPE_XML : Settings.RESPONSE_TYPE_STRING;
        }
        return type;
    }
}
