// Stand-in for VolleyPlus (com.android.volley): the image loader's bitmap cache. Only its memory
// part is kept here: an LruCache of decoded bitmaps sized as a share of the VM's memory.
package com.android.volley.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class DiskLruBasedCache {

    public static class ImageCacheParams {
        int memCacheSize = 5 * 1024; // KB

        public ImageCacheParams(Context context, String uniqueName) {
        }

        /** Sets the memory cache to this share of the VM's maximum memory. */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final LruCache<String, Bitmap> memoryCache;

    public DiskLruBasedCache(ImageCacheParams params) {
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmap(String key) {
        return memoryCache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }
}
