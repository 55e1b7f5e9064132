/*
 * Describes an open-chat request for a package; optional fields default to null, autoSend to
 * false, timestampMs to creation time.
 */
package cn.fenroren.okichat.android

data class AndroidOpenChatIntentEvent(
    val packageId: String,
    val initialText: String,
    val itemId: String? = null,
    val capabilityId: String? = null,
    val attachmentUrl: String? = null,
    val autoSend: Boolean = false,
    val sourceLaunchItem: AndroidWebSubPackageLaunchItem? = null,
    val timestampMs: Long = System.currentTimeMillis(),
)
