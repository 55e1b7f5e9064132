/*
 * Describes one web package release as an immutable value: identity, version, minimum client
 * build, entry, optional storefront, permissions and signature, plus its file list. Nullable
 * fields without defaults, such as releaseId and publishSeq, must still be passed explicitly.
 */
package cn.fenroren.okichat.android

data class AndroidWebPackageReleaseManifest(
    val releaseId: String?,
    val packageId: String,
    val packageHost: String,
    val packageType: String,
    val displayName: String,
    val version: String,
    val publishSeq: Int?,
    val minimumClientBuild: Int,
    val env: String?,
    val ownerDeveloperId: String?,
    val developerId: String? = null,
    val sourceKind: String?,
    val platform: String? = null,
    val entry: AndroidWebPackageEntrySpec,
    val storefront: AndroidWebPackageStorefront? = null,
    val permissions: AndroidWebPackagePermissions? = null,
    val manifestSHA256: String? = null,
    val signature: AndroidWebManifestSignature? = null,
    val files: List<AndroidWebManifestFileEntry> = emptyList(),
)
