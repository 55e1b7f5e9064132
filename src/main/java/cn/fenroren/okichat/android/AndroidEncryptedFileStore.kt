/*
 * Persists byte blobs as AES-GCM encrypted files in the app's no-backup directory, one file per
 * key, named from the key's SHA-256 hex. Writes encrypt with a Keystore key that is created
 * lazily, write to a temp file and then move it over the target. Reads decrypt with the key string
 * as additional authenticated data and keep a plaintext copy in memory, tied to the file's
 * timestamp and length. The Keystore key is looked up through a process-wide cache and lock, and
 * each constructed store is tracked weakly so every memory cache can be cleared at once.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores blobs in no-backup files, encrypted with an AES-GCM key held in the
 * Android Keystore. Each file holds a version byte, the IV and the ciphertext;
 * the blob key is bound in as additional authenticated data.
 */
class AndroidEncryptedFileStore(
    context: Context,
    private val keyAlias: String = DefaultKeyAlias,
    directoryName: String = "okichat_restore_stages_v1",
) : EncryptedBlobStore {
    /**
     * Holds each key's plaintext with the file's lastModified and length at the time it was
     * cached, so an entry is used only while both still match the file.
     */
    private val memoryCache = ConcurrentHashMap<String, CachedBlob>()
    private val directory = File(context.noBackupFilesDir, directoryName)

    /**
     * The weak registration lets clearAllMemoryCaches reach this instance without keeping it
     * alive.
     */
    init {
        registerLiveStore(this)
    }

    fun clearMemoryCache() {
        memoryCache.clear()
    }

    /**
     * Any exception, such as a tag mismatch, an I/O error or a Keystore failure, becomes null
     * through runCatching.
     */
    @Synchronized
    override fun read(key: String): ByteArray? = runCatching {
        val file = fileFor(key)
        if (!file.isFile) {
            // Drops stale plaintext once the file is gone.
            memoryCache.remove(key)
            return@runCatching null
        }
        val fileLastModified = file.lastModified()
        val fileLength = file.length()
        // The cached plaintext is only used while the file is unchanged.
        memoryCache[key]?.takeIf {
            it.lastModified == fileLastModified && it.length == fileLength
        }?.let { cached ->
            return@runCatching cached.plaintext.copyOf()
        }
        val stored = file.readBytes()
        // Byte 0 must be the version, followed by a 12-byte IV and at least one more byte, so a
        // 13-byte file is rejected. A rejected file returns null and leaves the cache untouched.
        if (stored.size <= 1 + IvBytes || stored[0] != FormatVersion) return@runCatching null
        val iv = stored.copyOfRange(1, 1 + IvBytes)
        val encrypted = stored.copyOfRange(1 + IvBytes, stored.size)
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TagBits, iv))
        // The AAD must equal the key used when writing, otherwise doFinal fails the tag check and
        // the read yields null.
        cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
        val plain = cipher.doFinal(encrypted)
        // The cache gets its own copy, so the caller can modify the returned array.
        memoryCache[key] = CachedBlob(fileLastModified, fileLength, plain.copyOf())
        plain
    }.getOrNull()

    @Synchronized
    override fun writeVerified(key: String, value: ByteArray): Boolean {
        var tempFile: File? = null
        return try {
            // A failed require or check is caught below, so a blank key, an empty value or a
            // directory that cannot be created returns false.
            require(key.isNotBlank() && value.isNotEmpty())
            check(directory.exists() || directory.mkdirs())
            val cipher = Cipher.getInstance(Transformation)
            // No IV is passed here; the cipher picks one, and it is read back on the next line to
            // be stored with the data.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            cipher.updateAAD(key.toByteArray(Charsets.UTF_8))
            val iv = cipher.iv
            val encrypted = cipher.doFinal(value)
            // The ciphertext includes the 16-byte tag. For example, a 5-byte value gives 1 + 12 +
            // 21 = 34 bytes.
            val output = byteArrayOf(FormatVersion) + iv + encrypted
            val target = fileFor(key)
            // The leading dot and the nanoTime suffix keep temp names apart from the ".stage"
            // targets and from each other.
            tempFile = File(directory, ".${target.name}.${System.nanoTime()}.tmp")
            FileOutputStream(tempFile).use { it.write(output) }
            // Prefer an atomic replace, falling back to a plain replace where unsupported.
            runCatching {
                Files.move(
                    tempFile.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }.getOrElse {
                Files.move(
                    tempFile.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            // A moved file whose size differs from the bytes written makes the write report false.
            check(target.isFile && target.length() == output.size.toLong())
            // Caching under the new file's metadata lets the next read skip decryption.
            memoryCache[key] = CachedBlob(target.lastModified(), target.length(), value.copyOf())
            true
        } catch (_: Throwable) {
            false
        } finally {
            // Deletes the temp file only if the move did not consume it, for example after an
            // exception.
            tempFile?.takeIf(File::exists)?.delete()
        }
    }

    @Synchronized
    override fun remove(key: String): Boolean {
        memoryCache.remove(key)
        val target = fileFor(key)
        // A missing file counts as removed. The result is true only when no file remains
        // afterwards.
        return (!target.exists() || target.delete()) && !target.exists()
    }

    private fun fileFor(key: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // Any key maps to a 64-hex-character name plus ".stage".
        return File(directory, hash.joinToString("") { "%02x".format(it) } + ".stage")
    }

    /**
     * Double-checked lookup: a lock-free cache hit, then a re-check under keyLock, then the
     * Keystore entry, then generation. Stores that share an alias share one key.
     */
    private fun secretKey(): SecretKey {
        cachedKeys[keyAlias]?.let { return it }
        synchronized(keyLock) {
            cachedKeys[keyAlias]?.let { return it }
            val keyStore = sharedKeyStore()
            (keyStore.getKey(keyAlias, null) as? SecretKey)?.let {
                cachedKeys[keyAlias] = it
                return it
            }
            // Runs only when the alias has no key. Randomized encryption is required, so the IV is
            // always chosen at encryption time.
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore)
            generator.init(
                KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
            return generator.generateKey().also { cachedKeys[keyAlias] = it }
        }
    }

    private data class CachedBlob(
        val lastModified: Long,
        val length: Long,
        val plaintext: ByteArray,
    )

    companion object {
        private const val AndroidKeyStore = "AndroidKeyStore"
        private const val Transformation = "AES/GCM/NoPadding"
        private const val IvBytes = 12
        private const val TagBits = 128
        private const val FormatVersion: Byte = 1
        private const val DefaultKeyAlias = "cn.fenroren.okichat.android.restore-stage.aes-v1"
        private val keyLock = Any()
        private val liveStoresLock = Any()
        private val liveStores = mutableListOf<WeakReference<AndroidEncryptedFileStore>>()
        private val cachedKeys = ConcurrentHashMap<String, SecretKey>()
        /**
         * The Keystore is loaded once, on first use, for all instances.
         */
        private val sharedKeyStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            KeyStore.getInstance(AndroidKeyStore).apply { load(null) }
        }

        private fun registerLiveStore(store: AndroidEncryptedFileStore) {
            synchronized(liveStoresLock) {
                // Pruning collected references on every registration keeps the list limited to
                // live stores.
                liveStores.removeAll { it.get() == null }
                liveStores.add(WeakReference(store))
            }
        }

        fun clearAllMemoryCaches() {
            synchronized(liveStoresLock) {
                liveStores.removeAll { it.get() == null }
                // The live stores are collected under the lock, and their caches are cleared after
                // the lock is released.
                liveStores.mapNotNull { it.get() }
            }.forEach { it.clearMemoryCache() }
        }

        private fun sharedKeyStore(): KeyStore = sharedKeyStore

        /**
         * Uses its own alias and directory and returns true only when all five checks pass.
         */
        fun probe(context: Context): Boolean {
            val key = "restore-stage:${UUID.randomUUID()}"
            val movedKey = "restore-stage:${UUID.randomUUID()}"
            val payload = "restore-ticket-${UUID.randomUUID()}".toByteArray(Charsets.UTF_8)
            val writeVerified = AndroidEncryptedFileStore(
                context,
                AcceptanceKeyAlias,
                AcceptanceDirectoryName,
            ).writeVerified(key, payload)
            // A fresh instance starts with an empty cache, so this read must decrypt from disk.
            val store = AndroidEncryptedFileStore(
                context,
                AcceptanceKeyAlias,
                AcceptanceDirectoryName,
            )
            val readBack = store.read(key)?.contentEquals(payload) == true
            // Every file in the probe directory is scanned for the raw payload bytes.
            val notPlaintext = store.directory.listFiles().orEmpty().all { file ->
                !file.readBytes().containsSubsequence(payload)
            }
            // A stage copied under another key must not decrypt, since the key is authenticated.
            val sourceFile = store.fileFor(key)
            val targetFile = store.fileFor(movedKey)
            // The copy passes only when reading it under movedKey returns null.
            val copied = runCatching {
                check(sourceFile.isFile)
                sourceFile.copyTo(targetFile, overwrite = true)
                store.read(movedKey) == null
            }.getOrDefault(false)
            // With short-circuit evaluation, movedKey is not removed if removing key fails.
            val removed = store.remove(key) && store.remove(movedKey)
            if (!writeVerified || !readBack || !notPlaintext || !copied || !removed) return false
            return true
        }

        private const val AcceptanceKeyAlias = "cn.fenroren.okichat.android.restore-stage.acceptance-probe"
        private const val AcceptanceDirectoryName = "okichat_restore_stage_acceptance_probe"
    }
}

/**
 * Brute-force search. An empty needle, or one longer than the array, returns false.
 */
private fun ByteArray.containsSubsequence(needle: ByteArray): Boolean {
    if (needle.isEmpty() || needle.size > size) return false
    // For example, with 10 bytes and a 3-byte needle, the start positions tried are 0 through 7.
    for (start in 0..(size - needle.size)) {
        if (needle.indices.all { this[start + it] == needle[it] }) return true
    }
    return false
}
