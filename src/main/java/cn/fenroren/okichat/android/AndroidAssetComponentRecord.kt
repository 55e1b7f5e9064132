/*
 * Describes one downloadable asset bundle: its version, location, size, hashes, and whether it is
 * encrypted.
 */
package cn.fenroren.okichat.android

import okhttp3.HttpUrl

data class AndroidAssetComponentRecord(
    val version: String,
    val bundleUrl: HttpUrl,
    val sizeBytes: Long,
    val encryptedSha256: String,
    val zipSha256: String,
    val encrypted: Boolean,
)
