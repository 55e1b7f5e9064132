/*
 * Immutable value pairing a signature algorithm name and keyId with the signature's valueBase64
 * text.
 */
package cn.fenroren.okichat.android

data class AndroidWebManifestSignature(
    val algorithm: String,
    val keyId: String,
    val valueBase64: String,
)
