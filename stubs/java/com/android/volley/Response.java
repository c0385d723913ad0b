// Stand-in for VolleyPlus (com.android.volley): the callbacks a request delivers to on the main
// thread, the parsed result or a VolleyError.
package com.android.volley;

import com.android.volley.error.VolleyError;

public final class Response {

    private Response() {
    }

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
