/*
 * Saves voice message bytes under the app's private files directory, with one subfolder per
 * conversation named from a SHA-256 hex of its id. persist checks its inputs, writes to a temp
 * file, syncs it, then renames it over any existing file, returning the canonical path or null on
 * any failure. resolveOwned accepts only paths strictly inside the root, and delete goes through
 * it, so paths outside the store are never removed. Clearing works on one conversation folder or
 * on the whole root.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.io.File
import java.security.MessageDigest

class AndroidVoiceMessageFileStore(context: Context) {
    private val root = File(context.filesDir, "okichat_voice_messages_v1")

    fun persist(
        conversationId: String,
        assetId: String,
        mimeType: String,
        data: ByteArray,
    ): String? = runCatching {
        require(conversationId.isNotBlank())
        require(assetId.matches(ASSET_ID))
        require(data.isNotEmpty())
        // Keeps the first 32 of the digest's 64 hex characters, so folder names have a fixed
        // length and contain no raw id characters.
        val dir = File(root, sha256(conversationId.toByteArray(Charsets.UTF_8)).take(32))
        require(dir.exists() || dir.mkdirs())
        val extension = extension(mimeType)
        val output = File(dir, "$assetId.$extension")
        // The leading dot and .tmp suffix keep a partial write apart from finished files until the
        // rename.
        val temp = File(dir, ".$assetId.tmp")
        temp.outputStream().use { stream ->
            stream.write(data); stream.fd.sync()
        }
        if (output.exists() && !output.delete())
            throw IllegalStateException("existing voice message cannot be replaced")
        if (!temp.renameTo(output))
            throw IllegalStateException("voice message atomic replace failed")
        output.canonicalPath
    }.getOrNull()

    fun delete(localPath: String?): Boolean {
        val file = resolveOwned(localPath) ?: return false
        return !file.exists() || file.delete()
    }

    fun resolveOwned(localPath: String?): File? {
        if (localPath.isNullOrBlank()) return null
        return runCatching {
            val base = root.canonicalFile
            val candidate = File(localPath).canonicalFile
            // The appended separator rejects the root itself and sibling paths such as
            // okichat_voice_messages_v1x.
            candidate.takeIf { it.path.startsWith(base.path + File.separator) }
        }.getOrNull()
    }

    fun clearConversation(conversationId: String): Boolean = runCatching {
        // This return leaves clearConversation with true, because a blank id never has a folder.
        if (conversationId.isBlank()) return true
        val dir = File(root, sha256(conversationId.toByteArray(Charsets.UTF_8)).take(32))
        !dir.exists() || dir.deleteRecursively()
    }.getOrDefault(false)

    fun clearAll(): Boolean = runCatching { !root.exists() || root.deleteRecursively() }
        .getOrDefault(false)

    private fun extension(mimeType: String): String = when (mimeType.lowercase()) {
        "audio/mpeg", "audio/mp3" -> "mp3"
        "audio/wav", "audio/x-wav" -> "wav"
        "audio/mp4", "audio/aac", "audio/x-m4a" -> "m4a"
        else -> "audio"
    }

    private fun sha256(data: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(data)
        .joinToString("") { "%02x".format(it) }

    companion object {
        private val ASSET_ID = Regex("^[A-Za-z0-9._-]{1,160}$")
    }
}
