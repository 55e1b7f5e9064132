/*
 * Pure functions that size a history window ending at the newest message, grow it by pages, and
 * decide when to auto-load older items or show an exhausted hint.
 */
package cn.fenroren.okichat.android

internal object AndroidChatHistoryPagingPolicy {
    const val INITIAL_MESSAGE_COUNT = 120
    const val PAGE_MESSAGE_COUNT = 120
    const val AUTO_LOAD_TOP_ITEM_THRESHOLD = 2
    const val AUTO_LOAD_OVERSCROLL_THRESHOLD_DP = 18f
    const val AUTO_LOAD_COOLDOWN_MS = 450L

    fun clampedLimit(requestedLimit: Int, totalCount: Int): Int {
        if (totalCount <= 0) return 0
        // A request below 1 still yields one message; for example, a limit of 0 with 50 messages
        // gives 1.
        return requestedLimit.coerceIn(1, totalCount)
    }

    fun startIndex(totalCount: Int, requestedLimit: Int): Int {
        val clampedLimit = clampedLimit(requestedLimit, totalCount)
        return (totalCount - clampedLimit).coerceAtLeast(0)
    }

    fun nextLimit(currentLimit: Int, totalCount: Int): Int {
        // Grows by one page from at least the initial count, capped at totalCount: current 50 and
        // total 300 give 240.
        return minOf(totalCount, maxOf(INITIAL_MESSAGE_COUNT, currentLimit) + PAGE_MESSAGE_COUNT)
    }

    fun computeAnchoredScrollPosition(
        nextHasHeader: Boolean,
        anchorIndexInNextWindow: Int
    ): Int {
        // Shifts the scroll target by one when a header item precedes the messages.
        val headerOffset = if (nextHasHeader) 1 else 0
        return (headerOffset + anchorIndexInNextWindow).coerceAtLeast(0)
    }

    fun shouldAutoLoadEarlier(
        hasHydrated: Boolean,
        isFollowingLatest: Boolean,
        hasMoreOlder: Boolean,
        firstVisibleItemIndex: Int,
        topOverscrollDp: Float,
        isLoading: Boolean,
        elapsedMsSinceLastLoad: Long
    ): Boolean {
        // Loading needs hydration, no following of latest, older messages left, no load running
        // and a 450 ms cooldown passed; then being near the top or pulling 18 dp past it triggers
        // it.
        if (!hasHydrated || isFollowingLatest || !hasMoreOlder || isLoading) return false
        if (elapsedMsSinceLastLoad < AUTO_LOAD_COOLDOWN_MS) return false
        val nearTopByScroll = firstVisibleItemIndex <= AUTO_LOAD_TOP_ITEM_THRESHOLD
        val pulledPastTop = topOverscrollDp >= AUTO_LOAD_OVERSCROLL_THRESHOLD_DP
        return nearTopByScroll || pulledPastTop
    }

    fun shouldShowHistoryExhaustedHint(
        totalCount: Int,
        windowStart: Int,
        cloudHasMoreOlder: Boolean = false,
        hasExpandedEarlierInSession: Boolean
    ): Boolean {
        return windowStart == 0 &&
            !cloudHasMoreOlder &&
            (hasExpandedEarlierInSession || totalCount > INITIAL_MESSAGE_COUNT)
    }
}
