/*
 * Holds a parsed game manifest; parseAndValidateManifest fills its defaults and leaves signature
 * null when blank.
 */
package cn.fenroren.okichat.android

data class AndroidGameManifestV2(
    val schemaVersion: Int,
    val manifestId: String,
    val gameId: String,
    val version: String,
    val releaseId: String,
    val entryPoint: String,
    val files: List<AndroidGameManifestFileRecord>,
    val signature: String? = null
)
