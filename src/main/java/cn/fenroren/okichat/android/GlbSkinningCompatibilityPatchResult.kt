/*
 * Counts the skin attributes a patch removed and the size of the written file.
 */
package cn.fenroren.okichat.android

internal data class GlbSkinningCompatibilityPatchResult(
    val removedAttributeCount: Int,
    val outputByteCount: Long,
)
