/*
 * Caches chat images at two levels: raw bytes on disk under the app cache directory, and decoded,
 * downsampled bitmaps in an in-memory LRU. loadDownsampled checks memory first. On a miss it reads
 * the disk file on the IO dispatcher, or calls the loader and writes the bytes out, pruning the
 * directory afterwards. It then decodes with a sample size from computeInSampleSize and stores the
 * bitmap in memory. memLock guards every memory-cache access, and diskLock guards file reads,
 * writes, pruning and clearing.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 聊天正文图片统一走**降采样 + LRU 内存缓存 + 磁盘字节缓存**。
 *
 * - 解码尺寸上限压到调用方给定的气泡尺寸。
 * - 图片 **bytes** 写入独立磁盘目录；decode 后的 bitmap 只放内存（LruCache）。
 */
object AndroidChatImageCache {
    private const val DISK_CACHE_DIR = "chat_img_disk_lru"
    /**
     * Once the directory grows past this cap (80 MiB), pruning deletes files down to 75% of it (60
     * MiB).
     */
    private const val MAX_DISK_BYTES = 80L * 1024L * 1024L

    private val memLock = Any()
    private val diskLock = Any()

    /** LruCache 按字节估算容量；容量取 min(32 MB, maxMemory/8)，至少 4 MB。 */
    private val memoryCache: LruCache<String, Bitmap> by lazy {
        // The cap is a byte budget. A 256 MB heap gives 256/8 = 32 MB. A 64 MB heap gives 8 MB. A
        // 16 MB heap gives 2 MB, which is raised to the 4 MB floor.
        val cap = minOf(32 * 1024 * 1024, (Runtime.getRuntime().maxMemory() / 8).toInt())
            .coerceAtLeast(4 * 1024 * 1024)
        object : LruCache<String, Bitmap>(cap) {
            // Entries are weighed by bitmap allocation bytes, so eviction follows memory size
            // rather than entry count; each entry weighs at least 1.
            override fun sizeOf(key: String, value: Bitmap): Int =
                value.allocationByteCount.coerceAtLeast(1)
        }
    }

    /** 纯同步查内存缓存，不触发加载。 */
    fun peekMemory(cacheKey: String, maxWidthPx: Int, maxHeightPx: Int): Bitmap? {
        // The key includes the target size, so one image requested at two bubble sizes occupies
        // two separate entries.
        val k = memoryKey(cacheKey, maxWidthPx, maxHeightPx)
        return synchronized(memLock) { memoryCache.get(k)?.takeIf { !it.isRecycled } }
    }

    /** 从原始字节按气泡最大尺寸降采样解码。 */
    fun decodeDownsampled(bytes: ByteArray, maxWidthPx: Int, maxHeightPx: Int): Bitmap? {
        if (bytes.isEmpty()) return null
        // Requested bounds below 64 px are raised to 64 before sampling.
        val reqW = maxWidthPx.coerceAtLeast(64)
        val reqH = maxHeightPx.coerceAtLeast(64)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only the dimensions. If they come back non-positive, computeInSampleSize
        // returns 1 and the full decode below decides the result.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val inSampleSize = computeInSampleSize(bounds.outWidth, bounds.outHeight, reqW, reqH)
        val opts = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            this.inSampleSize = inSampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Decode exceptions become null.
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }.getOrNull()
    }

    /** 经典 inSampleSize 算法：以 2 的幂扩张，确保解码后不小于目标尺寸。 */
    internal fun computeInSampleSize(srcWidth: Int, srcHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        if (srcWidth <= 0 || srcHeight <= 0 || reqWidth <= 0 || reqHeight <= 0) return 1
        var inSampleSize = 1
        // Doubling continues while both halved sides still reach the request. For 4000x3000 into
        // 800x600, the halves are 2000x1500: at 1 both fit, giving 2; at 2 (1000x750) both fit,
        // giving 4; at 4 (500<800) the loop stops, so 4 decodes to 1000x750.
        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            val halfHeight = srcHeight / 2
            val halfWidth = srcWidth / 2
            while (halfHeight / inSampleSize >= reqHeight &&
                halfWidth / inSampleSize >= reqWidth
            ) {
                inSampleSize *= 2
            }
        }
        return inSampleSize.coerceAtLeast(1)
    }

    /**
     * 按需异步加载 bitmap。内存命中立即返回；否则在 IO 线程先读磁盘 bytes，
     * 未命中再调用 [loader] 取字节并写入磁盘，随后降采样解码并写回内存 LruCache。
     */
    suspend fun loadDownsampled(
        context: Context,
        cacheKey: String,
        maxWidthPx: Int,
        maxHeightPx: Int,
        loader: () -> ByteArray?,
    ): Bitmap? {
        val memKey = memoryKey(cacheKey, maxWidthPx, maxHeightPx)
        // A memory hit returns without touching disk or switching dispatchers.
        synchronized(memLock) { memoryCache.get(memKey)?.takeIf { !it.isRecycled } }?.let { return it }

        val appContext = context.applicationContext
        val decoded = withContext(Dispatchers.IO) {
            val root = File(appContext.cacheDir, DISK_CACHE_DIR)
            // Disk files are named by the SHA-256 hex of the raw cache key, so they are shared
            // across all requested sizes.
            val file = File(root, "${sha256Hex(cacheKey)}.bin")
            val cachedBytes = synchronized(diskLock) {
                if (file.isFile) {
                    runCatching {
                        // Touching the modification time on read makes pruning treat recently used
                        // files as newest.
                        file.setLastModified(System.currentTimeMillis())
                        file.readBytes()
                    }.getOrNull()?.takeIf { it.isNotEmpty() }
                } else {
                    null
                }
            }
            // The loader runs outside diskLock. A null or empty result ends the load with null,
            // and nothing is written.
            val bytes = cachedBytes ?: loader()?.takeIf { it.isNotEmpty() }?.also { data ->
                synchronized(diskLock) {
                    // Write and prune failures are swallowed; the loaded bytes are still decoded
                    // and returned.
                    runCatching {
                        root.mkdirs()
                        file.writeBytes(data)
                        pruneDiskCacheLocked(root)
                    }
                }
            } ?: return@withContext null
            decodeDownsampled(bytes, maxWidthPx, maxHeightPx)
        } ?: return null
        synchronized(memLock) {
            // This replaces any existing bitmap under the same key.
            if (!decoded.isRecycled) memoryCache.put(memKey, decoded)
        }
        return decoded
    }

    fun clearMemory() {
        synchronized(memLock) {
            memoryCache.evictAll()
        }
    }

    fun clearAll(context: Context) {
        // Memory is cleared first, then the whole disk directory is deleted under diskLock.
        clearMemory()
        val appContext = context.applicationContext
        synchronized(diskLock) {
            runCatching { File(appContext.cacheDir, DISK_CACHE_DIR).deleteRecursively() }
        }
    }

    /** LRU：总大小超过 [MAX_DISK_BYTES] 后按修改时间删最旧，降到 75%。 */
    private fun pruneDiskCacheLocked(dir: File) {
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        var total = files.sumOf { it.length() }
        if (total <= MAX_DISK_BYTES) return
        val target = MAX_DISK_BYTES * 3L / 4L
        // Files are deleted oldest-modified first, and only successful deletions reduce the total.
        // From 90 MiB, deletion stops once the total is at or below 60 MiB.
        for (file in files.sortedBy { it.lastModified() }) {
            val len = file.length()
            if (file.delete()) {
                total -= len
                if (total <= target) break
            }
        }
    }

    private fun memoryKey(cacheKey: String, maxWidthPx: Int, maxHeightPx: Int): String =
        "$cacheKey:${maxWidthPx}x$maxHeightPx"

    private fun sha256Hex(raw: String): String {
        // Kotlin's toByteArray uses UTF-8, and the 32 digest bytes become 64 lowercase hex
        // characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
