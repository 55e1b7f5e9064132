/*
 * Reacts to scroll snapshots by starting a round of earlier-message loading when the list is near
 * its top. Only the first element of each emitted triple is read, and it is taken as the first
 * visible index. Every field is handed unchanged to the trigger, which does the actual loading and
 * state updates.
 */
package cn.fenroren.okichat.android

internal class AndroidChatMessageListLoadEarlierCollector<T>(
    val hasMoreOlderLocalOrCloud: Boolean,
    val isLoadingOlderCloud: Boolean,
    val followLatestState: androidx.compose.runtime.MutableState<Boolean>,
    val lastAutoLoadAtMsState: androidx.compose.runtime.MutableLongState,
    val listState: androidx.compose.foundation.lazy.LazyListState,
    val windowStart: Int,
    val messages: List<AndroidChatMessage>,
    val cloudHasMoreOlder: Boolean,
    val onLoadOlderCloud: ((Int, Boolean) -> Unit) -> Unit,
    val hasHydratedListState: androidx.compose.runtime.MutableState<Boolean>,
    val hasExpandedEarlierInSessionState: androidx.compose.runtime.MutableState<Boolean>,
    val windowedMessages: List<AndroidChatMessage>,
    val hasMoreHeader: Int,
    val pendingAnchorRestoreState: androidx.compose.runtime.MutableState<Pair<String, Int>?>,
    val renderedMessageLimitState: androidx.compose.runtime.MutableIntState,
) : kotlinx.coroutines.flow.FlowCollector<Triple<Int, Boolean, Int>> {
    override suspend fun emit(
        value: Triple<Int, Boolean, Int>
    ) {
        val firstVisibleIndex = value.first
        // Skips the load unless the follow-latest check is false, older messages exist, no cloud
        // load is running and the index is at most 2.
        if (androidChatMessageListLambda708(followLatestState) ||
            !hasMoreOlderLocalOrCloud ||
            isLoadingOlderCloud ||
            firstVisibleIndex > 2
        ) {
            return
        }
        val nowMs = android.os.SystemClock.elapsedRealtime()
        // This is the time since the last recorded auto-load; for example, 200 ms elapsed gives a
        // 266 ms wait, while 450 ms or more gives no wait.
        val cooldownElapsedMs = nowMs - androidChatMessageListLambda696(lastAutoLoadAtMsState)
        // Space out automatic loads that would follow the previous one too closely.
        if (cooldownElapsedMs < 450L) kotlinx.coroutines.delay(466L - cooldownElapsedMs)
        // Runs as a load-earlier round with a zero budget.
        androidChatMessageListTriggerLoadEarlier(
            hasMoreOlderLocalOrCloud,
            listState,
            isLoadingOlderCloud,
            windowStart,
            messages,
            cloudHasMoreOlder,
            onLoadOlderCloud,
            lastAutoLoadAtMsState,
            hasHydratedListState,
            followLatestState,
            hasExpandedEarlierInSessionState,
            windowedMessages,
            hasMoreHeader,
            pendingAnchorRestoreState,
            renderedMessageLimitState,
            roundLoadEarlier = true,
            budgetMs = 0f,
        )
    }
}
