// Stand-in for VolleyPlus (com.android.volley): the error that Request.getParams() may declare.
package com.android.volley.error;

public class AuthFailureError extends VolleyError {

    public AuthFailureError(String message) {
        super(message);
    }
}
