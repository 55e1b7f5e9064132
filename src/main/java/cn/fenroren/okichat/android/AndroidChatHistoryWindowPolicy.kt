/*
 * Uses the same window arithmetic and 120-message constants as the paging policy, without its
 * scroll and hint checks. Limits stay within 1..totalCount, or are 0 when empty, and the start
 * index counts back from the end.
 */
package cn.fenroren.okichat.android

internal object AndroidChatHistoryWindowPolicy {
    const val INITIAL_MESSAGE_COUNT = 120
    const val PAGE_MESSAGE_COUNT = 120

    fun clampedLimit(requestedLimit: Int, totalCount: Int): Int {
        if (totalCount <= 0) return 0
        return requestedLimit.coerceAtLeast(1).coerceAtMost(totalCount)
    }

    fun startIndex(totalCount: Int, requestedLimit: Int): Int {
        val clampedLimit = clampedLimit(requestedLimit, totalCount)
        return (totalCount - clampedLimit).coerceAtLeast(0)
    }

    fun nextLimit(currentLimit: Int, totalCount: Int): Int {
        return (currentLimit.coerceAtLeast(INITIAL_MESSAGE_COUNT) + PAGE_MESSAGE_COUNT)
            .coerceAtMost(totalCount)
    }
}
