/*
 * Read-only wrapper over an LruCache of bitmaps keyed by string; get returns null on a miss or
 * when no cache is assigned.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache {

    LruCache<String, Bitmap> cache;

    public final Bitmap get(String key) {

        if (cache != null) {
            Bitmap bitmap = cache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
        }

        return null;
    }
}
