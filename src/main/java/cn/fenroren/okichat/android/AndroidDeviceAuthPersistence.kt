/*
 * Stores device login state on Android, with secrets (device id, access token, installation
 * credential, passcode, biometric tokens) kept in a SecureValueStore and plain metadata (expiry,
 * account id, flags, biometric bindings, contact-to-account map) kept in a private
 * SharedPreferences file. Every preference write uses commit(), so callers learn at once whether
 * it persisted, and persistIssuedIdentity rolls secure values back when a later step fails. Four
 * clearing paths widen in scope: session end, account switch, account purge and revocation purge.
 * Revocation purge commits a pending flag before clearing, so an interrupted purge resumes the
 * next time the class is built.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import java.util.UUID

/**
 * The secure store can be injected; by default it is the Keystore-backed store, built from the
 * context passed in.
 */
class AndroidDeviceAuthPersistence(
    context: Context,
    private val secureStore: SecureValueStore = AndroidKeystoreValueStore(context),
) : DeviceAuthPersistence {
    /**
     * Uses the application context for the shared singletons called below so they do not hold an
     * Activity, and falls back to the given context when none is returned.
     */
    private val appContext = context.applicationContext ?: context
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Runs without the instance lock and ignores the result; on failure the pending flag stays
     * set, because resumeRevocationPurge removes it only in its final metadata commit, so the
     * purge is tried again on the next construction.
     */
    init {
        // 上次吊销清理未完成时继续执行。
        if (preferences.getBoolean(REVOCATION_PURGE_PENDING, false)) {
            resumeRevocationPurge()
        }
    }

    /**
     * Locked so two callers that both find no id cannot each create and store a different one.
     */
    @Synchronized
    override fun ensureDeviceId(): String? {
        // A stored blank id counts as absent and is replaced by a fresh UUID.
        secureStore.read(SECURE_DEVICE_ID)?.takeIf(String::isNotBlank)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        // Returns null when the verified write fails, so a caller never gets an id that was not
        // persisted.
        return deviceId.takeIf { secureStore.writeVerified(SECURE_DEVICE_ID, it) }
    }

    /**
     * Unlike renewalToken, this applies the stored expiry, treating a token as expired 60 seconds
     * early; for example, with expiresAt 1000, a now of 939 returns the token (940 > 939) and a
     * now of 940 returns null.
     */
    override fun cachedToken(nowEpochSeconds: Double): String? {
        val token = renewalToken() ?: return null
        // SharedPreferences has no double type, so the expiry is stored as the raw bits of a
        // Double in a Long. The default is the bits of 0.0, so a missing expiry always counts as
        // expired.
        val expiresAt = java.lang.Double.longBitsToDouble(preferences.getLong(EXPIRES_AT, 0.0.toRawBits()))
        return token.takeIf { expiresAt - TOKEN_EXPIRY_SKEW_SECONDS > nowEpochSeconds }
    }

    override fun renewalToken(): String? =
        secureStore.read(SECURE_TOKEN)?.takeIf(String::isNotBlank)

    override fun installationCredential(): String? =
        secureStore.read(SECURE_INSTALLATION_CREDENTIAL)?.takeIf(String::isNotBlank)

    /**
     * The passcode is normalized again when read, so a stored value that fails normalizeInviteCode
     * reads as null.
     */
    override fun passcode(): String? =
        normalizeInviteCode(secureStore.read(SECURE_PASSCODE))

    override fun accountId(): String? =
        normalizeAccountId(preferences.getString(ACCOUNT_ID, null))

    @Synchronized
    override fun persistIssuedIdentity(identity: IssuedDeviceIdentity): Boolean {
        val normalizedExpiresAt = identity.expiresAt
        // Rejects a blank token or credential and a NaN or infinite expiry before anything is
        // written.
        if (identity.token.isBlank() || identity.installationCredential.isBlank() || !normalizedExpiresAt.isFinite()) return false
        val normalizedAccountId = identity.accountId?.let(::normalizeAccountId)
        // A supplied account id that fails normalization rejects the whole identity; a null
        // account id is allowed and leaves the stored account id unchanged.
        if (identity.accountId != null && normalizedAccountId == null) return false

        // 任一步写入失败时回滚到旧凭证。
        val previousToken = secureStore.read(SECURE_TOKEN)
        val previousCredential = secureStore.read(SECURE_INSTALLATION_CREDENTIAL)
        // If the first write fails, the method returns at once without restoring anything.
        if (!secureStore.writeVerified(SECURE_TOKEN, identity.token)) return false
        if (!secureStore.writeVerified(SECURE_INSTALLATION_CREDENTIAL, identity.installationCredential)) {
            // Both keys are restored, because the failed credential write came after the token had
            // already been replaced.
            restore(SECURE_TOKEN, previousToken)
            restore(SECURE_INSTALLATION_CREDENTIAL, previousCredential)
            return false
        }
        val metadata = preferences.edit()
            .putLong(EXPIRES_AT, normalizedExpiresAt.toRawBits())
        if (normalizedAccountId != null) {
            metadata.putString(ACCOUNT_ID, normalizedAccountId)
        }
        // A failed commit leaves the preferences unchanged, so only the two secure values need
        // restoring.
        if (!metadata.commit()) {
            restore(SECURE_TOKEN, previousToken)
            restore(SECURE_INSTALLATION_CREDENTIAL, previousCredential)
            return false
        }
        return true
    }

    override fun storePasscode(passcode: String): Boolean {
        val normalized = normalizeInviteCode(passcode) ?: return false
        return secureStore.writeVerified(SECURE_PASSCODE, normalized)
    }

    override fun requiresExplicitLogin(): Boolean =
        preferences.getBoolean(REQUIRES_EXPLICIT_LOGIN, false)

    override fun setRequiresExplicitLogin(required: Boolean) {
        // The commit result is discarded; the caller cannot tell whether the flag was saved.
        preferences.edit().putBoolean(REQUIRES_EXPLICIT_LOGIN, required).commit()
    }

    override fun accountEntryVerified(): Boolean =
        // 无该字段时默认 true。
        preferences.getBoolean(ACCOUNT_ENTRY_VERIFIED, true)

    override fun setAccountEntryVerified(verified: Boolean): Boolean =
        preferences.edit().putBoolean(ACCOUNT_ENTRY_VERIFIED, verified).commit()

    @Synchronized
    override fun clearSessionCredentials(): Boolean {
        // WebView eviction runs inside runCatching so a failure there cannot stop the credentials
        // from being removed.
        runCatching {
            AndroidWebViewInstanceGovernor.shared.evictAllKeepAliveAndResetEnvironment(appContext)
        }
        // Clears only the token and installation credential. Device id, passcode, account id and
        // biometric data are kept, so the next login can run without re-entering the passcode.
        val tokenRemoved = secureStore.remove(SECURE_TOKEN)
        val credentialRemoved = secureStore.remove(SECURE_INSTALLATION_CREDENTIAL)
        // The four metadata keys removed here belong to the cleared session; the entry-verified
        // flag is written as false rather than removed, because removing it would read back as
        // true.
        val metadataCleared = preferences.edit()
            .remove(EXPIRES_AT)
            .remove(DEVICE_BINDING_ID)
            .remove(INSTALLATION_CREDENTIAL_EXPIRES_AT)
            .remove(SESSION_EPOCH)
            .putBoolean(ACCOUNT_ENTRY_VERIFIED, false)
            .commit()
        return tokenRemoved && credentialRemoved && metadataCleared
    }

    /**
     * 切换账号：清 account 级运行态 + 令牌 + 通行码 + 候选生物识别令牌，保留 device-id，置 requiresExplicitLogin。
     */
    @Synchronized
    override fun clearCredentialsForAccountSwitch(): Boolean {
        // The account id is read before anything is cleared so the smart-home store can drop state
        // tied to the account being left.
        val previousAccountId = accountId()
        runCatching {
            AndroidMijiaSmartHomeStore.shared.clearLocalStateForLogoutOrSwitch(appContext, previousAccountId)
        }
        clearWebAndBackgroundStateOnSessionEnd("account_switch")
        // Read before clearing. The biometric login token is not in the removed keys, so biometric
        // login survives the switch and the auto-prompt flag is set below.
        val biometricEnabled = isBiometricLoginEnabled()
        val credentialKeys = listOf(
            SECURE_TOKEN,
            SECURE_INSTALLATION_CREDENTIAL,
            SECURE_PASSCODE,
            SECURE_BIOMETRIC_CANDIDATE_TOKEN,
        )
        // map runs every removal before all checks the results, so one failed key does not stop
        // the others from being tried.
        val secureKeysCleared = credentialKeys.map { secureStore.remove(it) }.all { it }
        val metadataEditor = preferences.edit()
            .remove(EXPIRES_AT)
            .remove(DEVICE_BINDING_ID)
            .remove(INSTALLATION_CREDENTIAL_EXPIRES_AT)
            .remove(SESSION_EPOCH)
            .remove(ACCOUNT_ID)
            .remove(UNIFIED_ACCOUNT_CONTACT)
            .remove(CREATOR_DISPLAY_NAME)
            .putBoolean(REQUIRES_EXPLICIT_LOGIN, true)
            .putBoolean(ACCOUNT_ENTRY_VERIFIED, false)
        if (biometricEnabled) {
            metadataEditor.putBoolean(BIOMETRIC_AUTO_PROMPT_PENDING, true)
        }
        val metadataCleared = metadataEditor.commit()
        // Success also requires reading each key back as null, which catches a remove that
        // reported success but left a value.
        return secureKeysCleared && metadataCleared &&
            credentialKeys.all { secureStore.read(it) == null }
    }

    /**
     * The pending flag is committed before anything is cleared; if that commit fails, nothing is
     * cleared and false is returned.
     */
    override fun purgeAllCredentialsForRevocation(): Boolean {
        synchronized(this) {
            if (!preferences.edit().putBoolean(REVOCATION_PURGE_PENDING, true).commit()) {
                return false
            }
            return resumeRevocationPurge()
        }
    }

    /**
     * Also called from init without the lock. This is the only path that also removes the device
     * id, so ensureDeviceId will create a new one afterwards.
     */
    private fun resumeRevocationPurge(): Boolean {
        runCatching {
            AndroidMijiaSmartHomeStore.shared.clearAllLocalStateOnPurge(appContext)
            AndroidWebViewInstanceGovernor.shared.evictAllKeepAliveAndResetEnvironment(appContext)
        }
        val credentialKeys = listOf(
            SECURE_TOKEN,
            SECURE_INSTALLATION_CREDENTIAL,
            SECURE_PASSCODE,
            SECURE_DEVICE_ID,
            SECURE_BIOMETRIC_TOKEN,
            SECURE_BIOMETRIC_CANDIDATE_TOKEN,
        )
        // On any failed removal it returns before touching metadata, so the pending flag stays set
        // and the purge repeats on the next construction.
        if (!credentialKeys.map { secureStore.remove(it) }.all { it }) {
            return false
        }
        // The pending flag is removed in the same commit as the rest, so it clears only if the
        // whole metadata reset is saved.
        return preferences.edit()
            .remove(EXPIRES_AT)
            .remove(DEVICE_BINDING_ID)
            .remove(INSTALLATION_CREDENTIAL_EXPIRES_AT)
            .remove(SESSION_EPOCH)
            .remove(ACCOUNT_ID)
            .remove(UNIFIED_ACCOUNT_CONTACT)
            .remove(CREATOR_DISPLAY_NAME)
            .remove(BIOMETRIC_LOGIN_ENABLED)
            .remove(BIOMETRIC_BOUND_CONTACT)
            .remove(BIOMETRIC_BOUND_ACCOUNT_ID)
            .remove(BIOMETRIC_CANDIDATE_ACCOUNT_ID)
            .remove(BIOMETRIC_AUTO_PROMPT_PENDING)
            .putBoolean(REQUIRES_EXPLICIT_LOGIN, true)
            .putBoolean(ACCOUNT_ENTRY_VERIFIED, false)
            .remove(REVOCATION_PURGE_PENDING)
            .commit() && credentialKeys.all { secureStore.read(it) == null }
    }

    /**
     * Expiry is not checked: an expired token still counts as long as explicit login is not
     * required.
     */
    override fun hasPersistedSessionCredential(): Boolean =
        !requiresExplicitLogin() && renewalToken() != null

    @Synchronized
    override fun wipeAllCredentialsForAccountPurge(): Boolean {
        runCatching {
            AndroidWebViewInstanceGovernor.shared.evictAllKeepAliveAndResetEnvironment(appContext)
        }
        val credentialKeys = listOf(
            SECURE_TOKEN,
            SECURE_INSTALLATION_CREDENTIAL,
            SECURE_PASSCODE,
            SECURE_BIOMETRIC_TOKEN,
            SECURE_BIOMETRIC_CANDIDATE_TOKEN,
        )
        val secureKeysCleared = credentialKeys.map { secureStore.remove(it) }.all { it }
        val metadataEditor = preferences.edit()
            .remove(EXPIRES_AT)
            .remove(DEVICE_BINDING_ID)
            .remove(INSTALLATION_CREDENTIAL_EXPIRES_AT)
            .remove(SESSION_EPOCH)
            .remove(ACCOUNT_ID)
            .remove(UNIFIED_ACCOUNT_CONTACT)
            .remove(CREATOR_DISPLAY_NAME)
            .remove(BIOMETRIC_LOGIN_ENABLED)
            .remove(BIOMETRIC_BOUND_CONTACT)
            .remove(BIOMETRIC_BOUND_ACCOUNT_ID)
            .remove(BIOMETRIC_CANDIDATE_ACCOUNT_ID)
            .remove(BIOMETRIC_AUTO_PROMPT_PENDING)
            .remove(REVOCATION_PURGE_PENDING)
            .putBoolean(REQUIRES_EXPLICIT_LOGIN, true)
            .putBoolean(ACCOUNT_ENTRY_VERIFIED, false)
        // The prefixed mapping keys are found by scanning the current preference keys and are
        // added to the same editor, so they are removed in the one commit.
        preferences.all.keys
            .filter { it.startsWith(CONTACT_ACCOUNT_MAP_PREFIX) }
            .forEach(metadataEditor::remove)
        val metadataCleared = metadataEditor.commit()
        return secureKeysCleared && metadataCleared &&
            credentialKeys.all { secureStore.read(it) == null }
    }

    override fun unifiedAccountContact(): String? =
        sanitizedAuthContact(preferences.getString(UNIFIED_ACCOUNT_CONTACT, null))

    override fun setUnifiedAccountContact(contact: String?) {
        val normalized = sanitizedAuthContact(contact)
        preferences.edit().apply {
            if (normalized == null) remove(UNIFIED_ACCOUNT_CONTACT) else putString(UNIFIED_ACCOUNT_CONTACT, normalized)
        }.commit()
    }

    /**
     * The display name goes through the same sanitizedAuthContact as contacts, and null after
     * sanitizing removes the key.
     */
    override fun creatorDisplayName(): String? =
        sanitizedAuthContact(preferences.getString(CREATOR_DISPLAY_NAME, null))

    override fun setCreatorDisplayName(displayName: String?) {
        val normalized = sanitizedAuthContact(displayName)
        preferences.edit().apply {
            if (normalized == null) remove(CREATOR_DISPLAY_NAME) else putString(CREATOR_DISPLAY_NAME, normalized)
        }.commit()
    }

    override fun clearPasscode() {
        secureStore.remove(SECURE_PASSCODE)
    }

    /**
     * The contact is only trimmed. An empty contact or an account id that fails normalization is
     * silently ignored, and the entry is stored under the prefix plus the contact.
     */
    override fun saveContactAccountMapping(normalizedContact: String, accountId: String) {
        val contact = normalizedContact.trim()
        val normalizedAccountId = normalizeAccountId(accountId) ?: return
        if (contact.isEmpty()) return
        preferences.edit().putString(CONTACT_ACCOUNT_MAP_PREFIX + contact, normalizedAccountId).commit()
    }

    override fun mappedAccountId(normalizedContact: String): String? {
        val contact = normalizedContact.trim()
        if (contact.isEmpty()) return null
        return normalizeAccountId(preferences.getString(CONTACT_ACCOUNT_MAP_PREFIX + contact, null))
    }

    /**
     * Needs both the enabled flag and a non-empty biometric token. A null requested or bound id
     * passes; otherwise both must match. For example, requested "a" with bound "b" gives false.
     */
    override fun isBiometricLoginEnabled(forAccountId: String?): Boolean {
        if (!preferences.getBoolean(BIOMETRIC_LOGIN_ENABLED, false)) return false
        if (biometricLoginToken().isNullOrEmpty()) return false
        val requested = normalizeAccountId(forAccountId) ?: return true
        val bound = normalizeAccountId(biometricBoundAccountId()) ?: return true
        return requested == bound
    }

    override fun setBiometricLoginEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(BIOMETRIC_LOGIN_ENABLED, enabled).commit()
    }

    override fun biometricBoundContact(): String? =
        sanitizedAuthContact(preferences.getString(BIOMETRIC_BOUND_CONTACT, null))

    override fun setBiometricBoundContact(contact: String?) {
        val normalized = sanitizedAuthContact(contact)
        preferences.edit().apply {
            if (normalized == null) remove(BIOMETRIC_BOUND_CONTACT) else putString(BIOMETRIC_BOUND_CONTACT, normalized)
        }.commit()
    }

    override fun biometricBoundAccountId(): String? =
        normalizeAccountId(preferences.getString(BIOMETRIC_BOUND_ACCOUNT_ID, null))

    override fun setBiometricBoundAccountId(accountId: String?) {
        val normalized = normalizeAccountId(accountId)
        preferences.edit().apply {
            if (normalized == null) remove(BIOMETRIC_BOUND_ACCOUNT_ID) else putString(BIOMETRIC_BOUND_ACCOUNT_ID, normalized)
        }.commit()
    }

    override fun biometricCandidateAccountId(): String? =
        normalizeAccountId(preferences.getString(BIOMETRIC_CANDIDATE_ACCOUNT_ID, null))

    override fun setBiometricCandidateAccountId(accountId: String?) {
        val normalized = normalizeAccountId(accountId)
        preferences.edit().apply {
            if (normalized == null) remove(BIOMETRIC_CANDIDATE_ACCOUNT_ID) else putString(BIOMETRIC_CANDIDATE_ACCOUNT_ID, normalized)
        }.commit()
    }

    override fun biometricLoginToken(): String? =
        secureStore.read(SECURE_BIOMETRIC_TOKEN)?.takeIf(String::isNotBlank)

    override fun storeBiometricLoginToken(token: String): Boolean =
        token.isNotBlank() && secureStore.writeVerified(SECURE_BIOMETRIC_TOKEN, token)

    override fun clearBiometricLoginToken(): Boolean =
        secureStore.remove(SECURE_BIOMETRIC_TOKEN)

    override fun biometricCandidateToken(): String? =
        secureStore.read(SECURE_BIOMETRIC_CANDIDATE_TOKEN)?.takeIf(String::isNotBlank)

    override fun storeBiometricCandidateToken(token: String): Boolean =
        token.isNotBlank() && secureStore.writeVerified(SECURE_BIOMETRIC_CANDIDATE_TOKEN, token)

    override fun clearBiometricCandidateToken(): Boolean =
        secureStore.remove(SECURE_BIOMETRIC_CANDIDATE_TOKEN)

    override fun biometricAutoPromptPending(): Boolean =
        preferences.getBoolean(BIOMETRIC_AUTO_PROMPT_PENDING, false)

    /**
     * False removes the key instead of storing false; reads default to false, so the result is the
     * same.
     */
    override fun setBiometricAutoPromptPending(pending: Boolean) {
        preferences.edit().apply {
            if (pending) putBoolean(BIOMETRIC_AUTO_PROMPT_PENDING, true) else remove(BIOMETRIC_AUTO_PROMPT_PENDING)
        }.commit()
    }

    override fun setSessionReplacedNotice(message: String?) {
        val normalized = message?.trim()?.takeIf { it.isNotEmpty() }
        preferences.edit().apply {
            if (normalized == null) remove(SESSION_REPLACED_NOTICE) else putString(SESSION_REPLACED_NOTICE, normalized)
        }.commit()
    }

    /**
     * Returns the notice once and then removes it. A stored blank notice reads as null and is left
     * in place.
     */
    override fun consumeSessionReplacedNotice(): String? {
        val value = preferences.getString(SESSION_REPLACED_NOTICE, null)?.trim()?.takeIf { it.isNotEmpty() }
        if (value != null) {
            preferences.edit().remove(SESSION_REPLACED_NOTICE).commit()
        }
        return value
    }

    /**
     * Each step has its own runCatching so one failing subsystem does not skip the remaining
     * resets.
     */
    override fun clearWebAndBackgroundStateOnSessionEnd(reason: String) {
        runCatching { AndroidTeenModeStore.resetInMemoryForAccountChange() }
        runCatching { AndroidWebReminderScheduler.cancelAll(appContext) }
        runCatching { Android3DBackgroundPrefetchScheduler.shared(appContext).cancelAllAndReset() }
        runCatching { AndroidFastBootstrapBackgroundHydrator.cancelAll() }
        runCatching { AndroidLifeBootstrapPrefsStore(appContext).clearAll() }
        runCatching { AndroidPhysicalRealtimeSyncCoordinator.stopAll(reason) }
        runCatching {
            AndroidWebViewInstanceGovernor.shared.evictAllKeepAliveAndResetEnvironment(appContext)
        }

        // Cookie / WebStorage 须在主线程清理。
        val clearWebData = Runnable {
            // The null callback means cookie removal is not awaited before flush runs.
            runCatching { CookieManager.getInstance().removeAllCookies(null) }
            runCatching { CookieManager.getInstance().flush() }
            runCatching { WebStorage.getInstance().deleteAllData() }
        }
        // Off the main thread the web-data clearing is posted, so this method returns before
        // cookies and storage are actually cleared.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearWebData.run()
        } else {
            runCatching { Handler(Looper.getMainLooper()).post(clearWebData) }
        }
    }

    /**
     * Null, blank or non-finite arguments leave the stored value as it is; nothing is removed
     * here.
     */
    override fun persistSessionMetadata(
        deviceBindingId: String?,
        installationCredentialExpiresAt: Double?,
        sessionEpoch: Int?,
    ) {
        preferences.edit().apply {
            deviceBindingId?.takeIf(String::isNotBlank)?.let { putString(DEVICE_BINDING_ID, it) }
            installationCredentialExpiresAt
                ?.takeIf(Double::isFinite)
                ?.let { putLong(INSTALLATION_CREDENTIAL_EXPIRES_AT, it.toRawBits()) }
            sessionEpoch?.let { putInt(SESSION_EPOCH, it) }
        }.commit()
    }

    /**
     * A null previous value means the key was absent, so it is removed. The result of the rollback
     * write is ignored.
     */
    private fun restore(account: String, value: String?) {
        if (value == null) secureStore.remove(account) else secureStore.writeVerified(account, value)
    }

    companion object {
        private const val PREFERENCES_NAME = "okichat.device-auth.metadata.v1"
        private const val EXPIRES_AT = "expires-at-bits"
        private const val ACCOUNT_ID = "account-id"
        private const val ACCOUNT_ENTRY_VERIFIED = "account-entry-verified"
        private const val REQUIRES_EXPLICIT_LOGIN = "requires-explicit-login"
        private const val CONTACT_ACCOUNT_MAP_PREFIX = "okichat.account.contactAccountID."
        private const val BIOMETRIC_LOGIN_ENABLED = "okichat.biometric.loginEnabled"
        private const val BIOMETRIC_BOUND_CONTACT = "okichat.biometric.boundContact"
        private const val BIOMETRIC_BOUND_ACCOUNT_ID = "okichat.biometric.boundAccountID"
        private const val BIOMETRIC_CANDIDATE_ACCOUNT_ID = "okichat.biometric.candidateAccountID"
        private const val BIOMETRIC_AUTO_PROMPT_PENDING = "okichat.biometric.autoPromptPending"
        private const val SESSION_REPLACED_NOTICE = "okichat.deviceAuth.sessionReplacedNotice"
        private const val REVOCATION_PURGE_PENDING = "revocation-purge-pending"
        private const val DEVICE_BINDING_ID = "okichat.deviceAuth.deviceBindingId"
        private const val INSTALLATION_CREDENTIAL_EXPIRES_AT = "okichat.deviceAuth.installationCredentialExpiresAt"
        private const val SESSION_EPOCH = "okichat.deviceAuth.sessionEpoch"
        private const val UNIFIED_ACCOUNT_CONTACT = "okichat.account.unifiedContact"
        private const val CREATOR_DISPLAY_NAME = "okichat.account.creator.displayName"
        private const val SECURE_DEVICE_ID = "device-id"
        private const val SECURE_TOKEN = "access-token"
        private const val SECURE_INSTALLATION_CREDENTIAL = "installation-credential"
        private const val SECURE_PASSCODE = "account-passcode"
        private const val SECURE_BIOMETRIC_TOKEN = "biometric-login-token"
        private const val SECURE_BIOMETRIC_CANDIDATE_TOKEN = "biometric-candidate-token"
        /**
         * Seconds subtracted from the stored expiry in cachedToken, so a token is dropped shortly
         * before it actually expires.
         */
        private const val TOKEN_EXPIRY_SKEW_SECONDS = 60.0
    }
}
