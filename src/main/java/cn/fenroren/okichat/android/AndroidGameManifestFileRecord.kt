/*
 * Describes one manifest file entry by path, SHA-256 digest string and size in bytes.
 */
package cn.fenroren.okichat.android

data class AndroidGameManifestFileRecord(
    val path: String,
    val sha256: String,
    val bytes: Long,
)
