// Stand-in for VolleyPlus (com.android.volley): the queue's response cache, kept in memory. A GET
// reply is kept only while its Cache-Control max-age allows (never with no-cache/no-store);
// clear() empties it.
package com.android.volley;

import java.util.HashMap;
import java.util.Map;

public class Cache {

    static class Entry {
        final byte[] data;
        final String charset;
        final long expiresAt;

        Entry(byte[] data, String charset, long expiresAt) {
            this.data = data;
            this.charset = charset;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    synchronized Entry get(String key) {
        Entry entry = entries.get(key);
        if (entry != null && entry.expiresAt <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    /** Keeps the reply if cacheControl (may be null) gives a positive max-age. */
    synchronized void put(String key, byte[] data, String charset, String cacheControl) {
        if (cacheControl == null) {
            return;
        }
        long maxAge = 0;
        for (String token : cacheControl.split(",")) {
            token = token.trim().toLowerCase();
            if (token.equals("no-cache") || token.equals("no-store")) {
                return;
            }
            if (token.startsWith("max-age=")) {
                try {
                    maxAge = Long.parseLong(token.substring(8));
                } catch (NumberFormatException e) {
                    return;
                }
            }
        }
        if (maxAge > 0) {
            entries.put(key, new Entry(data, charset, System.currentTimeMillis() + maxAge * 1000));
        }
    }

    public synchronized void clear() {
        entries.clear();
    }
}
