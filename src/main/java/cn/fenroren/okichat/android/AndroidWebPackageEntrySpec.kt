/*
 * Immutable value naming a package's UI entry path and whether it has a brain; brainEntryPath,
 * companionOverlay and presentationStyle may be omitted and then default to null.
 */
package cn.fenroren.okichat.android

data class AndroidWebPackageEntrySpec(
    val uiEntryPath: String,
    val hasBrain: Boolean,
    val brainEntryPath: String? = null,
    val companionOverlay: Boolean? = null,
    val presentationStyle: String? = null,
)
