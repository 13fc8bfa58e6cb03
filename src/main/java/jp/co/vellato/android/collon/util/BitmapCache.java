/*
 * Process-wide Volley image cache: one lazily created LruCache keyed by URL, sized in bytes so
 * eviction follows memory use rather than bitmap count.
 */
package jp.co.vellato.android.collon.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley の ImageLoader が使うメモリ上の画像キャッシュ。アプリ全体で一つを共有する。
 */
public class BitmapCache implements ImageLoader.ImageCache {

    private static BitmapCache sInstance;

    private final LruCache<String, Bitmap> mCache;

    public static synchronized BitmapCache getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
        return sInstance;
    }

    private BitmapCache() {
        // 使えるメモリの 1/8 までをバイト数で数える
        int maxSize = (int)(Runtime.getRuntime().maxMemory() / 8);
        // With a 64 MiB heap the limit is 8 MiB, about eight 512x512 ARGB_8888 bitmaps of 2048 x
        // 512 bytes each; the least recently used ones are dropped first.
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
