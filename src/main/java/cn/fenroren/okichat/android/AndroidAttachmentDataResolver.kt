/*
 * Loads an attachment's bytes from the file store's owned copy first, then from an HTTP GET of its
 * remote URL. Either source is checked against the recorded SHA-256 only when that hash looks
 * genuine.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest

import okhttp3.OkHttpClient
import okhttp3.Request

object AndroidAttachmentDataResolver {
    private const val MAX_REMOTE_BYTES = 25L * 1024 * 1024
    private val client: OkHttpClient
        get() = AuthenticatedHttpExecutor.sharedHttpClient

    fun load(fileStore: AndroidChatAttachmentFileStore?, attachment: AndroidChatAttachment): ByteArray? {
        val local = fileStore?.readOwned(attachment.localPath)
        if (local != null) {
            // A local copy with a mismatched hash yields null without trying the remote URL. The
            // check is skipped when the stored hash is a placeholder or is not 64 lowercase hex
            // characters.
            return if (isPlaceholderSha(attachment.sha256) || !attachment.sha256.matches(Regex("[a-f0-9]{64}")) || sha256(local) == attachment.sha256.lowercase()) local else null
        }
        val url = attachment.remoteUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Network and URL errors become null.
        return runCatching {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return null
                // An unknown length of -1 passes this check, so the size of the bytes actually
                // read is checked again below.
                if (response.body.contentLength() > MAX_REMOTE_BYTES) return null
                val bytes = response.body.bytes()
                if (bytes.isEmpty() || bytes.size > MAX_REMOTE_BYTES) return null
                val digest = sha256(bytes)
                if (!isPlaceholderSha(attachment.sha256) && attachment.sha256.matches(Regex("[a-f0-9]{64}")) && digest != attachment.sha256.lowercase()) return null
                bytes
            }
        }.getOrNull()
    }

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun isPlaceholderSha(value: String): Boolean =
        value.isBlank() || value.all { it == '0' } || value.startsWith("sha256-")
}
