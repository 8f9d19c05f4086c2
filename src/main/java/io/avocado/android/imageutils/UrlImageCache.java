package io.avocado.android.imageutils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * In-memory cache of downloaded images keyed by URL, shared by the whole app. Holds up to an
 * eighth of the heap, dropping the least recently used images first.
 */
public class UrlImageCache extends LruCache<String, BitmapDrawable> {

    private static UrlImageCache sInstance;

    public static synchronized UrlImageCache getInstance() {
        if (sInstance == null) {
            int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
            sInstance = new UrlImageCache(maxBytes);
        }
        return sInstance;
    }

    private UrlImageCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String url, BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        return bitmap == null ? 1 : Math.max(1, bitmap.getRowBytes() * bitmap.getHeight());
    }
}
