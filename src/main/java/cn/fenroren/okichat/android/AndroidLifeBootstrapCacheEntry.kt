/*
 * Cached bootstrap JSON text with its optional ETag and caching time in epoch millis.
 */
package cn.fenroren.okichat.android

data class AndroidLifeBootstrapCacheEntry(
    val etag: String?,
    val cachedAtEpochMillis: Long,
    val jsonText: String
)
