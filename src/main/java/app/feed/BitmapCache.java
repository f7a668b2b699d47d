/*
 * LRU bitmap cache that sizes entries by pixel bytes, so maxSize is a byte budget rather than an
 * entry count.
 */
package app.feed;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
