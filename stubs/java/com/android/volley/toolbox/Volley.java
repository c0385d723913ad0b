// Stand-in for VolleyPlus (com.android.volley): makes a RequestQueue with its own Cache.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;

public class Volley {

    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(new Cache());
    }
}
