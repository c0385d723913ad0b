/*
 * Each download call starts its own thread, reads the whole response into memory and decodes it.
 * Progress, the decoded Bitmap and errors are posted through one main-looper Handler to the
 * listener given at construction. writeToDisk checks the path on the caller's thread and reports
 * those failures at once. It then compresses on a new thread and posts the outcome. ImageError
 * carries either a message or the details of a caught exception.
 */
package com.renvomex.jinlebao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image on a background thread and decodes it; the listener is called on the main
 * thread. writeToDisk saves a Bitmap to a file, also off the main thread.
 */
public class BasicImageDownloader {

    private final OnImageLoaderListener mImageLoaderListener;
    /**
     * Because this handler is shared, listener callbacks run on the main thread. Posts from one
     * worker thread keep their order, so progress updates arrive before onComplete.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public BasicImageDownloader(OnImageLoaderListener listener) {
        this.mImageLoaderListener = listener;
    }

    public interface OnImageLoaderListener {
        void onError(ImageError error);

        void onProgressChange(int percent);

        void onComplete(Bitmap result);
    }

    public interface OnBitmapSaveListener {
        void onBitmapSaved();

        void onBitmapSaveError(ImageError error);
    }

    /**
     * Fetches url and reports the decoded Bitmap. With displayProgress, the percentage read is
     * reported whenever it grows (only when the server sends the length).
     */
    public void download(final String imageUrl, final boolean displayProgress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    // A 15-second limit applies to connecting and to each read. A timeout surfaces
                    // as an IOException and is reported through onError.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // Any status other than 200 is reported together with its code. This includes
                    // redirects that were not followed.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        postError(new ImageError("HTTP " + connection.getResponseCode() + " for "
                                + imageUrl));
                        return;
                    }
                    // The length is -1 when the server does not send it, and progress is then
                    // skipped.
                    int length = connection.getContentLength();
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    long total = 0;
                    // Because this starts at -1, the first chunk is always reported, even at 0%.
                    int lastPercent = -1;
                    while ((read = is.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        total += read;
                        if (displayProgress && length > 0) {
                            // total is a long, so total * 100 cannot overflow. For example, 4096
                            // of 16384 bytes gives 25.
                            final int percent = (int) (total * 100 / length);
                            // Posting only when the value changes limits progress messages to at
                            // most 101.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                // percent is a fresh final copy on each pass, so each Runnable
                                // reports its own value.
                                MAIN_HANDLER.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mImageLoaderListener.onProgressChange(percent);
                                    }
                                });
                            }
                        }
                    }
                    is.close();
                    byte[] bytes = out.toByteArray();
                    // decodeByteArray returns null for bytes that are not an image, so that case
                    // is checked here instead of being caught.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        postError(new ImageError("downloaded file could not be decoded as bitmap"));
                        return;
                    }
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            mImageLoaderListener.onComplete(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // This also covers a malformed URL, because MalformedURLException is an
                    // IOException.
                    postError(new ImageError(e));
                } finally {
                    if (connection != null) {
                        // The connection is released on every path, including the early returns
                        // for a bad status or an undecodable body.
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Routing every download error through here keeps onError on the main thread.
     */
    private void postError(final ImageError error) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                mImageLoaderListener.onError(error);
            }
        });
    }

    /**
     * Writes image to imageFile in the given format. An existing file is kept (and reported as an
     * error) unless shouldOverwrite is true. Missing parent folders are created.
     */
    public static void writeToDisk(final File imageFile, final Bitmap image,
            final OnBitmapSaveListener listener, final Bitmap.CompressFormat format,
            final boolean shouldOverwrite) {
        // These checks run on the caller's thread, so their errors reach the listener directly and
        // before this method returns. The success result arrives later through MAIN_HANDLER.
        if (imageFile.isDirectory()) {
            listener.onBitmapSaveError(new ImageError("the specified path points to a directory, "
                    + "should be a file"));
            return;
        }
        if (imageFile.exists()) {
            if (!shouldOverwrite) {
                listener.onBitmapSaveError(new ImageError("file already exists, "
                        + "write operation cancelled"));
                return;
            } else if (!imageFile.delete()) {
                listener.onBitmapSaveError(new ImageError("could not delete existing file, "
                        + "most likely the write permission was denied"));
                return;
            }
        }
        File parent = imageFile.getParentFile();
        // getParentFile is null for a bare relative file name, and no folder is needed then.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            listener.onBitmapSaveError(new ImageError("could not create parent directory"));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageError error = null;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imageFile);
                    // A false result records an error, but the stream is still flushed and closed.
                    if (!image.compress(format, 100, fos)) {
                        error = new ImageError("bitmap could not be compressed");
                    }
                    fos.flush();
                } catch (IOException e) {
                    error = new ImageError(e);
                } finally {
                    if (fos != null) {
                        try {
                            // A failure while closing is ignored, so a compress that has already
                            // succeeded is still reported as saved.
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // The result is copied into a final local so the posted Runnable can read it.
                final ImageError result = error;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onBitmapSaved();
                        } else {
                            listener.onBitmapSaveError(result);
                        }
                    }
                });
            }
        }).start();
    }

    public static final class ImageError extends Throwable {

        public ImageError(String message) {
            super(message);
        }

        public ImageError(Throwable error) {
            // This takes the wrapped exception's message and cause rather than the exception
            // itself. Copying its stack trace makes logs point at where it was first thrown.
            super(error.getMessage(), error.getCause());
            this.setStackTrace(error.getStackTrace());
        }

        /** Always -1: the callers only log it; the message tells the failures apart. */
        public int getErrorCode() {
            return -1;
        }
    }
}
