/*
 * Holds one cached game release's ids, content hash and entry URL, and isBundledFallback defaults
 * to false.
 */
package cn.fenroren.okichat.android

data class AndroidCachedGameRelease(
    val gameID: String,
    val displayName: String,
    val releaseID: String,
    val contentSHA256: String,
    val entryURL: String,
    val isBundledFallback: Boolean = false,
)
