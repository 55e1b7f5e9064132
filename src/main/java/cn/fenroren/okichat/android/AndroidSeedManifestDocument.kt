/*
 * Seed manifest: a schema version, an optional generation time, and package manifests.
 */
package cn.fenroren.okichat.android

data class AndroidSeedManifestDocument(
    val schemaVersion: Int,
    val generatedAt: String?,
    val packages: List<AndroidWebPackageReleaseManifest>,
)
