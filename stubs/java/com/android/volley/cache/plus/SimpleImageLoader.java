// Stand-in for VolleyPlus (com.android.volley): the image loader the app uses, with its own
// request queue, a memory bitmap cache, a maximum image size and a default drawable.
package com.android.volley.cache.plus;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.cache.DiskLruBasedCache;
import com.android.volley.toolbox.Volley;

public class SimpleImageLoader extends ImageLoader {

    private int maxImageWidth;
    private int maxImageHeight;
    private int defaultResId;

    public SimpleImageLoader(Context context, DiskLruBasedCache.ImageCacheParams cacheParams) {
        super(Volley.newRequestQueue(context), new DiskLruBasedCache(cacheParams));
    }

    public void setMaxImageSize(int size) {
        maxImageWidth = size;
        maxImageHeight = size;
    }

    public void setDefaultDrawable(int resId) {
        defaultResId = resId;
    }

    public ImageContainer get(String url, ImageView imageView) {
        return get(url, imageView, defaultResId, maxImageWidth, maxImageHeight);
    }
}
