/*
 * Holds one page of canonical messages, with cursors for paging older or newer messages.
 */
package cn.fenroren.okichat.android

data class AndroidCanonicalMessagePage(
    val messages: List<AndroidCanonicalMessage>,
    val hasMore: Boolean,
    val nextBeforeSequence: Int?,
    val hasMoreOlder: Boolean = hasMore,
    val nextAfterSequence: Int? = null,
    val latestSequence: Int = 0
)
