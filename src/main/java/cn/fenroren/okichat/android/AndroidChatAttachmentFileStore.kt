package cn.fenroren.okichat.android

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale

/**
 * Persists only bounded, hash-verified Android attachment assets.  Canonical path checks keep
 * reads and deletions from touching files outside the owned asset directory.
 */
class AndroidChatAttachmentFileStore private constructor(
    private val root: File,
    ownerScope: String,
) {
    /**
     * Puts attachments under the app's private files directory, and construction throws
     * IllegalStateException when the account ID fails normalization in ownerScope.
     */
    constructor(
        context: Context,
        accountId: String,
        profileId: String,
    ) : this(
        File(context.filesDir, "okichat_chat_attachments_v1"),
        ownerScope(accountId, profileId),
    )

    /**
     * Lets a caller choose the root directory while keeping the same per-owner subdirectory rule.
     */
    constructor(root: File, accountId: String, profileId: String) : this(root, ownerScope(accountId, profileId))

    /**
     * Each account and profile pair gets its own subdirectory, named by the first 32 hex
     * characters of the SHA-256 of the owner scope string, so the raw IDs never appear in paths.
     */
    private val ownerDirectory = File(root, sha256(ownerScope.toByteArray(Charsets.UTF_8)).take(32))

    /**
     * Returns the stored file's canonical path, or null if any check, write or move throws,
     * because runCatching turns every failure into null.
     */
    fun persist(attachment: AndroidChatAttachment, data: ByteArray): String? =
        runCatching {
            require(attachment.kind != AndroidAttachmentKind.AUDIO)
            // Asset IDs are limited to 1–160 letters, digits, '.', '_' or '-', which keeps path
            // separators out of the file name.
            require(ASSET_ID.matches(attachment.assetId))
            // 10_485_760 bytes is 10 × 1024 × 1024 (10 MiB); the data must also match the declared
            // size and lowercase hex digest.
            require(data.isNotEmpty() && data.size <= 10_485_760)
            require(data.size == attachment.byteSize)
            require(sha256(data) == attachment.sha256)
            check(ownerDirectory.exists() || ownerDirectory.mkdirs())
            val destination = File(ownerDirectory, "${attachment.assetId}.${extension(attachment.mimeType)}")
            // An existing file with the same digest is reused, so persisting the same asset twice
            // does not rewrite it.
            if (
                destination.isFile &&
                    sha256(destination.readBytes()) == attachment.sha256
            ) {
                return@runCatching destination.canonicalPath
            }
            // The leading dot and nanoTime suffix give each write its own temporary name, even for
            // repeated writes of one asset.
            val temporary = File(ownerDirectory, ".${attachment.assetId}.${System.nanoTime()}.tmp")
            try {
                temporary.outputStream().use {
                    it.write(data)
                    // Syncing before the move makes the bytes reach storage before the file
                    // appears under its final name.
                    it.fd.sync()
                }
                // An atomic rename is tried first; if it throws, a plain replacing move is used
                // instead.
                runCatching {
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }.getOrElse {
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                check(destination.isFile && destination.length() == data.size.toLong())
                destination.canonicalPath
            } finally {
                // After a successful move the temporary file is gone, so this only removes
                // leftovers from a failed write.
                if (temporary.exists()) temporary.delete()
            }
        }.getOrNull()

    fun readOwned(localPath: String?): ByteArray? =
        runCatching {
            val file = resolveOwned(localPath) ?: return@runCatching null
            // Files larger than the persist limit are rejected before their bytes are read.
            if (!file.isFile || file.length() > 10_485_760L) {
                return@runCatching null
            }
            file.readBytes()
        }.getOrNull()

    fun resolveOwned(localPath: String?): File? =
        runCatching {
            val candidate = localPath?.takeIf(String::isNotBlank) ?: return@runCatching null
            val directory = ownerDirectory.canonicalFile
            val file = File(candidate).canonicalFile
            // Canonical paths resolve ".." and symlinks, and the trailing separator rejects the
            // directory itself and any sibling whose name merely begins with the same prefix.
            if (!file.path.startsWith(directory.path + File.separator)) {
                null
            } else {
                file
            }
        }.getOrNull()

    fun deleteOwned(localPath: String?): Boolean =
        runCatching {
            // A null, blank or foreign path counts as nothing to delete and reports true; false
            // means deletion failed or threw.
            val file = resolveOwned(localPath) ?: return@runCatching true
            if (file.exists() && !file.delete()) return@runCatching false
            !file.exists()
        }.getOrDefault(false)

    fun clear(): Boolean =
        runCatching {
            // Only this owner's directory is removed, so other owners' directories under the same
            // root stay intact.
            if (ownerDirectory.exists()) ownerDirectory.deleteRecursively()
            !ownerDirectory.exists()
        }.getOrDefault(false)

    private fun extension(mimeType: String): String =
        when (mimeType.lowercase(Locale.ROOT)) {
            "image/png" -> "png"
            "image/jpeg" -> "jpg"
            "image/webp" -> "webp"
            "image/heic", "image/heif" -> "heic"
            "text/plain" -> "txt"
            "text/markdown", "text/x-markdown" -> "md"
            "application/json" -> "json"
            "application/pdf" -> "pdf"
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
            else -> "bin"
        }

    private fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    private companion object {
        val ASSET_ID = Regex("^[A-Za-z0-9._-]{1,160}$")

        fun ownerScope(accountId: String, profileId: String): String {
            val account = normalizeAccountId(accountId)
                ?: throw IllegalStateException("Invalid account ID")
            return "$account:$profileId"
        }
    }
}
