/*
 * Process-wide in-memory map from key to backdrop attachment; nothing evicts entries, and a
 * repeated put overwrites.
 */
package cn.fenroren.okichat.android

import java.util.concurrent.ConcurrentHashMap

internal object AndroidTheaterBackdropMemoryCache {
    private val cache = ConcurrentHashMap<String, AndroidChatAttachment>()

    fun get(key: String): AndroidChatAttachment? = cache[key]
    fun put(key: String, attachment: AndroidChatAttachment) {
        cache[key] = attachment
    }
}
