// Stand-in for VolleyPlus (com.android.volley), which no registry serves: the error a request
// hands to its Response.ErrorListener (HTTP status, I/O or parse failure), always with a message.
package com.android.volley.error;

public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }
}
