/*
 * Immutable value grouping a package's id, host, display name, entry path, route and a required
 * companionOverlay flag; releaseId and version may be omitted and then default to null.
 */
package cn.fenroren.okichat.android

data class AndroidWebPackageLaunchSpec(
    val packageId: String,
    val packageHost: String,
    val displayName: String,
    val entryPath: String,
    val route: String,
    val companionOverlay: Boolean,
    val releaseId: String? = null,
    val version: String? = null,
)
