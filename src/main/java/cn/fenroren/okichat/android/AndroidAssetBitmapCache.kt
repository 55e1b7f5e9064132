/*
 * Loads images from the app's assets, scaled down by a power-of-two sample so the longer side
 * nears a pixel limit, and keeps the results in one shared LRU cache. load checks the cache first.
 * On a miss, it opens the asset twice: once to read bounds only, then to decode the pixels.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Bounded cache of decoded asset images, sized in KiB and keyed by asset name and maximum dimension.
 */
internal object AndroidAssetBitmapCache {
    private val cache = object : LruCache<String, ImageBitmap>(24 * 1024) {
        // Weight is the ARGB_8888 size in KiB, at least 1, so the 24 * 1024 capacity is about 24
        // MiB; a 1024x768 image weighs 3072.
        override fun sizeOf(key: String, value: ImageBitmap): Int =
            ((value.width * value.height * 4) / 1024).coerceAtLeast(1)
    }

    fun load(context: Context, assetName: String, maxDimensionPx: Int = 1024): ImageBitmap? {
        val key = "$assetName@$maxDimensionPx"
        cache.get(key)?.let { return it }
        val image = runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.assets.open(assetName).use { BitmapFactory.decodeStream(it, null, bounds) }
            val largest = maxOf(bounds.outWidth, bounds.outHeight)
            var sample = 1
            if (maxDimensionPx > 0) {
                // Doubles while another halving would still reach the limit: a 4000px side with
                // limit 1024 gives sample 2, since 4000/4 = 1000 < 1024.
                while (largest / (sample * 2) >= maxDimensionPx) sample *= 2
            }
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            context.assets.open(assetName).use { BitmapFactory.decodeStream(it, null, options) }?.asImageBitmap()
        }.getOrNull() ?: return null
        cache.put(key, image)
        return image
    }
}
