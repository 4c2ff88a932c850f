/*
 * Fetches an image URL on a new background thread, buffers the whole body in memory, decodes it to
 * a Bitmap and hands the outcome to the listener through a Handler on the main looper, so every
 * listener callback runs on the main thread. Each call to download starts its own thread; it ends
 * in onComplete or, when any Exception is caught, in onError, with any onProgressChange calls
 * posted before that.
 */
package com.gartevia.studios.painaway.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads an image off the main thread and reports back on the main thread.
 */
public class ShareImageDownloader {

    private final OnImageLoaderListener listener;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ShareImageDownloader(OnImageLoaderListener listener) {
        this.listener = listener;
    }

    public interface OnImageLoaderListener {
        void onError(ImageError error);

        void onProgressChange(int percent);

        void onComplete(Bitmap result);
    }

    public static class ImageError extends Exception {
        ImageError(String message) {
            super(message);
        }
    }

    /**
     * Progress is reported only with displayProgress and a known content length.
     */
    public void download(final String imageUrl, final boolean displayProgress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URLConnection connection = new URL(imageUrl).openConnection();
                    // This is -1 when the server sends no length, and progress is then skipped.
                    int length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        if (displayProgress && length > 0) {
                            // Multiplied as a long so large downloads do not overflow int; for
                            // example 4096 bytes of 16384 gives 409600 / 16384 = 25.
                            final int percent = (int) (out.size() * 100L / length);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgressChange(percent);
                                }
                            });
                        }
                    }
                    in.close();
                    byte[] bytes = out.toByteArray();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // decodeByteArray gives null for bytes it cannot decode; throwing here routes
                    // that case to onError through the catch below.
                    if (bitmap == null) throw new ImageError("Not an image: " + imageUrl);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(bitmap);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Other exceptions are wrapped, so the listener only ever receives an
                            // ImageError, whose message is the caught exception's toString.
                            listener.onError(e instanceof ImageError ? (ImageError) e : new ImageError(String.valueOf(e)));
                        }
                    });
                }
            }
        }).start();
    }
}
