/*
 * Account revision and digest, the primary profile id, and the per-profile entries.
 */
package cn.fenroren.okichat.android

data class AndroidRestoreManifest(
    val accountRevision: Int,
    val accountDigest: String,
    val primaryProfileId: String,
    val profiles: List<AndroidRestoreManifestProfile>
)
