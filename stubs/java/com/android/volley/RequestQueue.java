// Stand-in for VolleyPlus (com.android.volley), which no registry serves: runs each added request
// on a background thread over java.net.HttpURLConnection (so the JVM's http.proxyHost/proxyPort
// apply), 10 s timeouts and no retries, and delivers the parsed result or a VolleyError on the
// main thread. cancelAll(tag) drops the pending deliveries of the requests with that tag.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {

    private static final int TIMEOUT_MS = 10000;

    /** Worker threads shared by all queues; daemon threads that end when idle. */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "volley-stand-in");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Cache cache;
    private final Set<Request<?>> current = new HashSet<>();

    public RequestQueue(Cache cache) {
        this.cache = cache;
    }

    public Cache getCache() {
        return cache;
    }

    /**
     * Work begins as soon as a request is added, with no start() call and no cache lookup, unlike
     * Volley, whose queue dispatches only after start() and first serves cacheable requests from
     * its cache.
     */
    public <T> Request<T> add(final Request<T> request) {
        synchronized (current) {
            current.add(request);
        }
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
        return request;
    }

    /**
     * A null tag here cancels every untagged request, whereas Volley's cancelAll throws
     * IllegalArgumentException for a null tag.
     */
    public void cancelAll(Object tag) {
        List<Request<?>> matching = new ArrayList<>();
        synchronized (current) {
            for (Request<?> request : current) {
                if (request.getTag() == tag) {
                    matching.add(request);
                }
            }
        }
        for (Request<?> request : matching) {
            request.cancel();
        }
    }

    private <T> void perform(final Request<T> request) {
        if (request.isCanceled()) {
            finish(request);
            return;
        }
        T result = null;
        VolleyError error = null;
        try {
            result = fetchAndParse(request);
            if (result == null) {
                error = new VolleyError("Empty response from " + request.getUrl());
            }
        } catch (VolleyError e) {
            error = e;
        } catch (IOException e) {
            error = new VolleyError("Network error: " + e, e);
        } catch (Exception e) {
            error = new VolleyError("Parse error: " + e, e);
        }
        final T delivered = result;
        final VolleyError failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finish(request);
                if (request.isCanceled()) {
                    return;
                }
                if (failure != null) {
                    request.deliverError(failure);
                } else {
                    request.deliverResponse(delivered);
                }
            }
        });
    }

    private void finish(Request<?> request) {
        synchronized (current) {
            current.remove(request);
        }
    }

    private <T> T fetchAndParse(Request<T> request) throws Exception {
        String url = request.getUrl();
        boolean isGet = request.getMethod() == Request.Method.GET;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (isGet) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new VolleyError("HTTP " + status + " from " + url);
            }
            byte[] data = readAll(connection.getInputStream());
            return request.parseResponse(data, charsetOf(connection.getContentType()));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The charset named in a Content-Type header; UTF-8 when none is named. */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }
}
