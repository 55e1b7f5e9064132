/*
 * Holds a pairing failure's HTTP status, error code and message; reason may be null.
 */
package cn.fenroren.okichat.android

internal data class AndroidPhysicalPairingError(
    val httpStatus: Int,
    val code: String,
    val reason: String? = null,
    val message: String,
)
