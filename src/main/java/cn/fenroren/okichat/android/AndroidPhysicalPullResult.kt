/*
 * Reports a pull's imported and total message counts and whether the cursor advanced.
 */
package cn.fenroren.okichat.android

internal data class AndroidPhysicalPullResult(
    val importedCount: Int,
    val totalMessagesCount: Int,
    val cursorAdvanced: Boolean,
)
