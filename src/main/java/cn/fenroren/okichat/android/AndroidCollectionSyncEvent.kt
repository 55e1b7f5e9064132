/*
 * Describes one collection change; the profile defaults to empty and the timestamp to creation
 * time in milliseconds.
 */
package cn.fenroren.okichat.android

data class AndroidCollectionSyncEvent(
    val collectionType: String?,
    val recordId: String?,
    val packageId: String?,
    val profileId: String = "",
    val originWebViewId: String? = null,
    val timestampMs: Long = System.currentTimeMillis(),
)
