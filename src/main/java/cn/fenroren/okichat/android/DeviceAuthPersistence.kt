/*
 * Declares the storage contract the repository relies on for device identity, session tokens, the
 * passcode, contact-to-account mapping, biometric settings and login gates. Most members must be
 * implemented. The others have defaults that store nothing and report absence, false, or success
 * for clears, so a minimal store can leave biometrics unsupported.
 */
package cn.fenroren.okichat.android

interface DeviceAuthPersistence {
    /**
     * Receives the current time in epoch seconds from the repository's clock, so expiry is judged
     * against that clock.
     */
    fun cachedToken(nowEpochSeconds: Double): String?

    fun ensureDeviceId(): String?

    fun clearSessionCredentials(): Boolean

    fun clearCredentialsForAccountSwitch(): Boolean

    /**
     * Defaults to the revocation purge, so the two behave the same unless an implementation
     * overrides this one.
     */
    fun wipeAllCredentialsForAccountPurge(): Boolean = purgeAllCredentialsForRevocation()

    fun clearWebAndBackgroundStateOnSessionEnd(reason: String = "account_switch") {}

    fun purgeAllCredentialsForRevocation(): Boolean

    fun clearPasscode() {}

    fun accountId(): String?

    fun installationCredential(): String?

    fun persistSessionMetadata(
        deviceBindingId: String?,
        installationCredentialExpiresAt: Double?,
        sessionEpoch: Int?
    ) {}

    /**
     * Returns whether the identity was written; the repository treats false as a failed login and
     * stores nothing further.
     */
    fun persistIssuedIdentity(identity: IssuedDeviceIdentity): Boolean

    fun mappedAccountId(normalizedContact: String): String? = null

    fun saveContactAccountMapping(normalizedContact: String, accountId: String) {}

    fun unifiedAccountContact(): String? = null

    fun setUnifiedAccountContact(contact: String?) {}

    fun creatorDisplayName(): String? = null

    fun setCreatorDisplayName(displayName: String?) {}

    fun consumeSessionReplacedNotice(): String? = null

    fun setSessionReplacedNotice(message: String?) {}

    fun isBiometricLoginEnabled(forAccountId: String? = null): Boolean = false

    fun setBiometricLoginEnabled(enabled: Boolean) {}

    fun biometricBoundAccountId(): String? = null

    fun setBiometricBoundAccountId(accountId: String?) {}

    fun biometricBoundContact(): String? = null

    fun setBiometricBoundContact(contact: String?) {}

    fun biometricCandidateAccountId(): String? = null

    fun setBiometricCandidateAccountId(accountId: String?) {}

    fun biometricAutoPromptPending(): Boolean = false

    fun setBiometricAutoPromptPending(pending: Boolean) {}

    fun biometricLoginToken(): String? = null

    fun storeBiometricLoginToken(token: String): Boolean = false

    fun clearBiometricLoginToken(): Boolean = true

    fun biometricCandidateToken(): String? = null

    fun storeBiometricCandidateToken(token: String): Boolean = false

    fun clearBiometricCandidateToken(): Boolean = true

    fun renewalToken(): String?

    fun hasPersistedSessionCredential(): Boolean = !requiresExplicitLogin() && renewalToken() != null

    fun requiresExplicitLogin(): Boolean

    fun setRequiresExplicitLogin(required: Boolean)

    fun storePasscode(passcode: String): Boolean

    fun passcode(): String?

    fun accountEntryVerified(): Boolean

    /**
     * Returns false when the write fails; the login flows then stop before sending any request.
     */
    fun setAccountEntryVerified(verified: Boolean): Boolean
}
