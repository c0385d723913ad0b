// Stand-in for VolleyPlus (com.android.volley): loads an image URL into an ImageView through a
// RequestQueue and a bitmap cache. The default drawable is shown at once; the fetched bitmap
// replaces it on the main thread unless the view has since been given another URL.
package com.android.volley.cache.plus;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.cache.DiskLruBasedCache;
import com.android.volley.error.VolleyError;
import com.android.volley.request.ImageRequest;

import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

    /** What get() started for one view: the bitmap once it is there. */
    public class ImageContainer {
        private Bitmap bitmap;

        ImageContainer(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final RequestQueue requestQueue;
    private final DiskLruBasedCache cache;
    /** The URL each view was last asked to show. */
    private final Map<ImageView, String> viewUrls = new WeakHashMap<>();

    protected ImageLoader(RequestQueue requestQueue, DiskLruBasedCache cache) {
        this.requestQueue = requestQueue;
        this.cache = cache;
    }

    protected ImageContainer get(final String url, final ImageView imageView, int defaultResId,
            int maxWidth, int maxHeight) {
        final String key = "#W" + maxWidth + "#H" + maxHeight + url;
        viewUrls.put(imageView, url);
        Bitmap cached = cache.getBitmap(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return new ImageContainer(cached);
        }
        if (defaultResId != 0) {
            imageView.setImageResource(defaultResId);
        }
        final ImageContainer container = new ImageContainer(null);
        requestQueue.add(new ImageRequest(url, null, null, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                cache.putBitmap(key, response);
                container.bitmap = response;
                if (url.equals(viewUrls.get(imageView))) {
                    imageView.setImageBitmap(response);
                }
            }
        }, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // the default drawable stays
                    }
                }));
        return container;
    }
}
