/*
 * Pairs asset bytes with a MIME type; the generated equals compares the array by identity.
 */
package cn.fenroren.okichat.android

data class AndroidLocalAssetPayload(
    val bytes: ByteArray,
    val mimeType: String,
)
