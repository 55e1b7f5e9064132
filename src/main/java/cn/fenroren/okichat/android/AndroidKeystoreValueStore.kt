/*
 * Keeps per-account strings in private SharedPreferences, encrypted with an AES-GCM key held in
 * the Android Keystore. Each value is stored as Base64 of a 12-byte IV followed by ciphertext and
 * tag. The account name is bound as additional authenticated data, so ciphertext copied under
 * another account fails to decrypt. Decrypted values are cached per instance, while keys are
 * cached per alias in a companion map shared by all instances. The probe exercises these
 * properties end to end on a throwaway store.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidKeystoreValueStore(
    context: Context,
    private val keyAlias: String = "cn.fenroren.okichat.android.device-auth.aes-v1",
    preferencesName: String = "okichat.secure.device-auth.v1"
) : SecureValueStore {
    private val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    // Decrypted values, keyed by account and paired with the stored ciphertext they came from.
    private val memoryCache = ConcurrentHashMap<String, Pair<String, String>>()

    /**
     * Returns null when nothing is stored, when the payload is too short, or when decoding,
     * decryption or the tag check throws, since runCatching turns every failure into null.
     */
    @Synchronized
    override fun read(account: String): String? = runCatching {
        val encoded = preferences.getString(account, null)
        if (encoded != null) {
            val cached = memoryCache[account]
            // The cache is used only while the stored ciphertext matches, so a value rewritten by
            // another instance is decrypted again.
            if (cached != null && cached.first == encoded) {
                return@runCatching cached.second
            }

            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            // A payload of 12 bytes or fewer holds only an IV and no ciphertext or 16-byte tag.
            if (bytes.size <= IV_BYTES) return@runCatching null
            val iv = bytes.copyOfRange(0, IV_BYTES)
            val encrypted = bytes.copyOfRange(IV_BYTES, bytes.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TAG_BITS, iv))
            // The AAD must equal the account used at write time, or doFinal throws on tag
            // mismatch.
            cipher.updateAAD(account.toByteArray(Charsets.UTF_8))
            val decrypted = cipher.doFinal(encrypted).toString(Charsets.UTF_8)

            memoryCache[account] = encoded to decrypted
            decrypted
        } else {
            // Drops any stale cache entry once the preference is gone.
            memoryCache.remove(account)
            null
        }
    }.getOrNull()

    /**
     * Returns false instead of throwing on a blank account, an empty value, or any encryption or
     * storage failure. A write counts only if commit succeeds and a re-read returns the same
     * Base64 string.
     */
    @Synchronized
    override fun writeVerified(account: String, value: String): Boolean = runCatching {
        require(account.isNotBlank())
        require(value.isNotEmpty())
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            // No IV is passed because the key requires randomized encryption, so the cipher picks
            // a fresh IV that is read back through cipher.iv.
            init(Cipher.ENCRYPT_MODE, secretKey())
            updateAAD(account.toByteArray(Charsets.UTF_8))
        }
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The layout is IV, then ciphertext with tag: 12 + n + 16 bytes for an n-byte UTF-8 value.
        // This matches the split in read.
        val encoded = Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
        check(preferences.edit().putString(account, encoded).commit())
        check(preferences.getString(account, null) == encoded)

        // Update cache
        memoryCache[account] = encoded to value
        true
    }.getOrDefault(false)

    /**
     * Succeeds only if commit reports success and the key is no longer readable; unlike read and
     * writeVerified, exceptions are not caught here.
     */
    @Synchronized
    override fun remove(account: String): Boolean {
        memoryCache.remove(account)
        return preferences.edit().remove(account).commit() && preferences.getString(account, null) == null
    }

    private fun secretKey(): SecretKey {
        // Cache the key alias-to-key mapping to avoid repeated keystore lookups.
        val cachedKey = cachedKeys[keyAlias]
        if (cachedKey != null) {
            return cachedKey
        }

        // Second check under keyLock, so concurrent callers in this process do not both generate a
        // key for one alias.
        return synchronized(keyLock) {
            cachedKeys[keyAlias] ?: run {
                val keystore = sharedKeyStore
                val existing = keystore.getKey(keyAlias, null) as? SecretKey
                if (existing != null) {
                    cachedKeys[keyAlias] = existing
                    existing
                } else {
                    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                    // The key allows GCM with no padding and randomized IVs, and needs no user
                    // authentication to be used.
                    generator.init(
                        KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .setUserAuthenticationRequired(false)
                            .build()
                    )

                    val newKey = generator.generateKey()
                    cachedKeys[keyAlias] = newKey
                    newKey
                }
            }
        }
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128

        // Shared across all instances
        private val cachedKeys = ConcurrentHashMap<String, SecretKey>()
        /**
         * Loaded once on first use; load(null) opens the keystore provider without a stream or
         * password.
         */
        private val sharedKeyStore: KeyStore by lazy {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply {
                load(null)
            }
        }
        private val keyLock = Any()

        /**
         * Returns true only if a fresh instance reads back the written secret, the secret appears
         * nowhere in plain form, ciphertext copied to another account fails, and both entries are
         * removed.
         */
        fun probe(context: Context): Boolean {
            val account = "capability-probe-${UUID.randomUUID()}"
            val wrongAccount = "capability-probe-swapped-${UUID.randomUUID()}"
            val secret = "probe-${UUID.randomUUID()}"
            val ready = AndroidKeystoreValueStore(
                context = context,
                keyAlias = "cn.fenroren.okichat.android.device-auth.acceptance-probe",
                preferencesName = "okichat.secure.device-auth.acceptance-probe"
            ).writeVerified(account, secret)
            val reopened = AndroidKeystoreValueStore(
                context = context,
                keyAlias = "cn.fenroren.okichat.android.device-auth.acceptance-probe",
                preferencesName = "okichat.secure.device-auth.acceptance-probe"
            )
            val decrypted = reopened.read(account) == secret
            val storage = context.getSharedPreferences("okichat.secure.device-auth.acceptance-probe", Context.MODE_PRIVATE)
            val storageIsOpaque = storage.all.values.none { it.toString().contains(secret) }
            val encryptedBytes = storage.getString(account, null)
            // The same ciphertext is stored under a second account name; because the account is
            // bound as AAD, reading it there must return null.
            val untrustedAccountIsRejected = encryptedBytes != null &&
                storage.edit().putString(wrongAccount, encryptedBytes).commit() &&
                reopened.read(wrongAccount) == null
            // The removals come first so cleanup is attempted even when a check failed, though a
            // failed first remove short-circuits the second.
            return reopened.remove(account) &&
                reopened.remove(wrongAccount) &&
                ready &&
                decrypted &&
                storageIsOpaque &&
                untrustedAccountIsRejected
        }
    }
}
