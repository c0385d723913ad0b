// Stand-in for VolleyPlus (com.android.volley), which no registry serves: the base of a request.
// It holds the method, URL, tag and params; RequestQueue sends GET params in the query and POST
// params form-encoded (UTF-8) in the body, then asks the subclass to parse the reply body.
package com.android.volley;

import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    private Object tag;
    private volatile boolean canceled;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** The params to send; null sends none. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    /** Extra request headers. */
    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /** The URL to fetch: for GET, the params are appended as the query. */
    public String getUrl() throws AuthFailureError {
        if (method != Method.GET) {
            return url;
        }
        String query = encodeParams(getParams());
        if (query.isEmpty()) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    /** The POST body, or null when there are no params. */
    public byte[] getBody() throws AuthFailureError {
        if (method != Method.POST) {
            return null;
        }
        String body = encodeParams(getParams());
        try {
            return body.isEmpty() ? null : body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** k=v pairs joined by '&', UTF-8 URL-encoded; entries whose value is null are dropped. */
    private static String encodeParams(Map<String, String> params) {
        StringBuilder encoded = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return encoded.toString();
    }

    /** Turns the reply body into the result; runs on the worker thread. */
    protected abstract T parseResponse(byte[] data, String charset) throws Exception;

    /** Hands the result on; runs on the main thread. */
    protected abstract void deliverResponse(T response);

    /** Hands an error on; runs on the main thread. */
    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
