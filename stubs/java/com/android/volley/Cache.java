// Stand-in for VolleyPlus (com.android.volley): the queue's response cache. No reply is kept here
// (the stub server answers no-cache), so clear() has nothing to empty.
package com.android.volley;

public class Cache {

    public void clear() {
    }
}
