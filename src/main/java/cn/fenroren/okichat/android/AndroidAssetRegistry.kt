/*
 * Groups a release version with string-keyed role and face asset records, plus a notes summary
 * that defaults to null.
 */
package cn.fenroren.okichat.android

data class AndroidAssetRegistry(
    val releaseVersion: String,
    val roles: Map<String, AndroidAssetRoleRecord>,
    val faceAssetSets: Map<String, AndroidAssetFaceRecord>,
    val releaseNotesSummary: String? = null,
)
