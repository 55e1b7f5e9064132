/*
 * Read-only data class for a fast bootstrap payload: a required status string and ok flag,
 * optional token and credential fields with epoch-second expiries, session values, account and
 * profile snapshots, ranked profile refs and a manifest.
 */
package cn.fenroren.okichat.android

/**
 * Only rankedProfileRefs is a non-null collection, though it may be empty; being a data class, it
 * gets structural equals, hashCode and copy.
 */
data class AndroidFastBootstrapPayload(
    val restoreStatus: String,
    val ok: Boolean,
    val token: String?,
    val expiresAtEpochSeconds: Double?,
    val deviceBindingId: String?,
    val installationCredential: String?,
    val installationCredentialExpiresAtEpochSeconds: Double?,
    val sessionState: String?,
    val sessionEpoch: Int?,
    val accountSnapshot: AndroidRestoreAccountSnapshot?,
    val mostUsedProfileId: String?,
    val mostUsedProfileSnapshot: AndroidRestoreProfileSnapshot?,
    val rankedProfileRefs: List<AndroidFastBootstrapRankedProfileRef>,
    val manifest: AndroidRestoreManifest?,
)
