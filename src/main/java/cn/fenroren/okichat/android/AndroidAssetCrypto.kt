package cn.fenroren.okichat.android

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts AES-256-GCM asset files. The key is stored as two XOR halves and wiped after use.
 * Format per file: 12-byte nonce || ciphertext || 16-byte tag.
 */
internal object AndroidAssetCrypto {
    private const val NONCE_BYTES = 12
    private const val TAG_BYTES = 16
    private val obfuscated = ByteArray(32)
    private val mask = ByteArray(32)

    fun decrypt(combined: ByteArray): ByteArray {
        // At least one byte must remain between the nonce and the tag.
        require(combined.size > NONCE_BYTES + TAG_BYTES) { "ASSET_CIPHERTEXT_INVALID" }
        val key = ByteArray(obfuscated.size) { index -> (obfuscated[index].toInt() xor mask[index].toInt()).toByte() }
        val nonce = combined.copyOfRange(0, NONCE_BYTES)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            }
            // The trailing 16-byte tag is checked here; a mismatch throws instead of returning
            // data.
            cipher.doFinal(combined.copyOfRange(NONCE_BYTES, combined.size))
        } finally {
            // Runs even when decryption throws.
            key.fill(0)
        }
    }
}
