// Stand-in for VolleyPlus (com.android.volley): fetches an image URL, decodes it with
// BitmapFactory (scaled down to maxWidth/maxHeight when they are not 0, as the scale type asks)
// and hands the Bitmap on on the main thread.
package com.android.volley.request;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

public class ImageRequest extends Request<Bitmap> {

    private final Response.Listener<Bitmap> listener;
    private final int maxWidth;
    private final int maxHeight;
    private final ScaleType scaleType;
    private final Bitmap.Config decodeConfig;

    /** resources and contentResolver serve local (resource/content) URIs in the library; unused here. */
    public ImageRequest(String url, Resources resources, ContentResolver contentResolver,
            Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ScaleType scaleType,
            Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.scaleType = scaleType;
        this.decodeConfig = decodeConfig;
    }

    @Override
    protected Bitmap parseResponse(byte[] data, String charset) throws Exception {
        // Volley runs this decode inside a class-wide lock, so only one image decodes at a time,
        // and turns an OutOfMemoryError into a ParseError; this stub has no lock and lets that
        // error through.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = decodeConfig;
        Bitmap bitmap;
        if (maxWidth == 0 && maxHeight == 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;
            int width = resized(maxWidth, maxHeight, actualWidth, actualHeight);
            int height = resized(maxHeight, maxWidth, actualHeight, actualWidth);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize(actualWidth, actualHeight, width, height);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap != null && width > 0 && height > 0
                    && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
        }
        if (bitmap == null) {
            throw new VolleyError("Could not decode an image from " + getUrl());
        }
        return bitmap;
    }

    /** The size along the primary side, keeping the aspect ratio (covering the box for CENTER_CROP). */
    private int resized(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }
        // Volley's ImageRequest has a FIT_XY case at this point that fills the box, returning
        // maxPrimary (or actualPrimary when maxPrimary is 0) with no regard to the aspect ratio;
        // this stub has no such case, so FIT_XY keeps the ratio like CENTER_INSIDE.
        if (actualPrimary <= 0 || actualSecondary <= 0) {
            return maxPrimary;
        }
        if (maxPrimary == 0) {
            return (int) (actualPrimary * ((double) maxSecondary / actualSecondary));
        }
        if (maxSecondary == 0) {
            return maxPrimary;
        }
        double ratio = (double) actualSecondary / actualPrimary;
        int resized = maxPrimary;
        if (scaleType == ScaleType.CENTER_CROP) {
            if (resized * ratio < maxSecondary) {
                resized = (int) (maxSecondary / ratio);
            }
        } else if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }

    /** The largest power of two that keeps the decoded image at least the desired size. */
    private static int sampleSize(int actualWidth, int actualHeight, int width, int height) {
        if (width <= 0 || height <= 0) {
            return 1;
        }
        double ratio = Math.min((double) actualWidth / width, (double) actualHeight / height);
        int sample = 1;
        while (sample * 2 <= ratio) {
            sample *= 2;
        }
        return sample;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
