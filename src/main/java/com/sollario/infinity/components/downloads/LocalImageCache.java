package com.sollario.infinity.components.downloads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Image cache for thumbnails already on disk: the loader is handed file:// urls, which Volley's
 * network stack cannot fetch, so a miss decodes the file named in the cache key.
 */
public class LocalImageCache implements ImageLoader.ImageCache {
    /**
     * sizeOf is not overridden, so the limit is 20 bitmaps, not bytes.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(20);

    @Override
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = cache.get(key);
        try {
            int start = key.indexOf("file:");
            if (bitmap == null && start >= 0) {
                // Decoded at full size; the requested width and height in the key are not applied.
                bitmap = BitmapFactory.decodeFile(Uri.parse(key.substring(start)).getPath());
                if (bitmap != null) {
                    cache.put(key, bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
