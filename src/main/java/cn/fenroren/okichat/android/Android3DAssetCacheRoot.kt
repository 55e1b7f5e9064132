/*
 * Resolves the 3D asset cache directory and keeps handing back the same File while it is still a
 * directory. If the directory has disappeared, the next call runs the migrate-and-create step
 * again under the lock.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.io.File

/**
 * 3D 资产缓存根目录统一解析。
 *
 * 默认根统一到 `filesDir/oki-3d-assets-v4`，并在首次启动时尽可能把旧
 * `cacheDir/oki-3d-assets-v3-android` 内容迁移过来，已存在新目录则保持不动。
 *
 * 线程安全：第一次调用同步迁移，结果通过 [cachedRoot] 缓存。
 */
internal object Android3DAssetCacheRoot {
    const val V4_DIR_NAME = "oki-3d-assets-v4"
    private const val LEGACY_V3_DIR_NAME = "oki-3d-assets-v3-android"

    @Volatile
    private var cachedRoot: File? = null

    private val migrationLock = Any()

    fun resolve(context: Context): File {
        cachedRoot?.let { root ->
            if (root.isDirectory) return root
        }
        // The second check inside the lock stops a thread that was waiting from repeating a
        // migration that another thread has just finished.
        synchronized(migrationLock) {
            cachedRoot?.let { root ->
                if (root.isDirectory) return root
            }
            val appContext = context.applicationContext
            val newRoot = File(appContext.filesDir, V4_DIR_NAME)
            val legacyRoot = File(appContext.cacheDir, LEGACY_V3_DIR_NAME)
            if (!newRoot.exists() && legacyRoot.exists()) {
                newRoot.parentFile?.mkdirs()
                // renameTo can return false instead of throwing. A false result, or an exception
                // mapped to false, falls back to copy-then-delete, and any exception there is
                // swallowed so that resolution still returns a root.
                val moved = runCatching { legacyRoot.renameTo(newRoot) }.getOrDefault(false)
                if (!moved) {
                    runCatching {
                        legacyRoot.copyRecursively(newRoot, overwrite = true)
                        legacyRoot.deleteRecursively()
                    }
                }
            }
            // This covers both a fresh install with no legacy folder and a migration that left
            // nothing behind.
            if (!newRoot.exists()) newRoot.mkdirs()
            cachedRoot = newRoot
            return newRoot
        }
    }
}
