/*
 * LRU bitmap cache whose capacity is counted in bytes: each entry costs its bitmap's allocation
 * size, and the default capacity is a quarter of the heap limit.
 */
package app.image;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * Bitmapキャッシュ
 *
 */
public class BitmapMemoryCache extends LruCache<String, Bitmap> {

    /**
     * コンストラクタ
     */
    public BitmapMemoryCache() {
        // Example: a 256 MB heap limit gives a 64 MB cache; the int cast holds while the limit
        // stays under 8 GB.
        this((int) (Runtime.getRuntime().maxMemory() / 4));
    }

    /**
     * コンストラクタ
     */
    public BitmapMemoryCache(int size) {
        super(size);
    }

    /**
     * 容量
     */
    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getAllocationByteCount();
    }

}
