/*
 * Immutable value describing one manifest file by its path, size in bytes, sha256 text and an
 * optional url that defaults to null.
 */
package cn.fenroren.okichat.android

data class AndroidWebManifestFileEntry(
    val path: String,
    val sizeBytes: Int,
    val sha256: String,
    val url: String? = null,
)
