/*
 * Manifest entry linking a profile to its role, revision and digest.
 */
package cn.fenroren.okichat.android

data class AndroidRestoreManifestProfile(
    val profileId: String,
    val roleId: String,
    val revision: Int,
    val digest: String
)
