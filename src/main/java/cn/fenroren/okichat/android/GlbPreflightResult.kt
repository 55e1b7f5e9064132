/*
 * Preflight outcome: validity, file size, and either a SHA-256 hex digest or an error.
 */
package cn.fenroren.okichat.android

internal data class GlbPreflightResult(
    val isValid: Boolean,
    val byteCount: Long,
    val sha256: String?,
    val error: String?,
)
