package com.zalvalor.eguide.utils

import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.toolbox.ImageLoader

/**
 * In-memory bitmap cache for the image loader, sized in kilobytes to an eighth of the heap.
 */
class LruImageCache : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()),
    ImageLoader.ImageCache {

    /**
     * Kilobytes, like the limit: a 256 MB heap allows 32768 KB. Bitmaps under 1 KB count as zero.
     */
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024

    override fun getBitmap(url: String): Bitmap? = get(url)

    override fun putBitmap(url: String, bitmap: Bitmap) {
        put(url, bitmap)
    }
}
