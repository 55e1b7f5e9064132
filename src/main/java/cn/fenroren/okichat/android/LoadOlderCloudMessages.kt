/*
 * Fetches an older page of cloud messages away from the main thread, then updates the Compose list
 * and paging flag. The fetch yields a loaded count and a has-more flag, or null. On success the
 * list is reread from the store rather than taken from the result.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadOlderCloudMessages(
    store: ChatMessageStore,
    onComplete: (Int, Boolean) -> Unit,
    context: Context,
    normalizedAcc: String,
    profile: AndroidChatProfile,
    authRepository: DeviceAuthRepository,
    messages: MutableState<List<AndroidChatMessage>>,
    isLoadingOlderCloud: MutableState<Boolean>,
    cloudHasMoreOlder: MutableState<Boolean>,
) {
    // Only the fetch runs on Dispatchers.IO. The function resumes on the caller's context before
    // it touches any state.
    val result: Pair<Int, Boolean>? = withContext(Dispatchers.IO) {
        loadOlderCloudResult(
            context = context,
            normalizedAcc = normalizedAcc,
            profile = profile,
            store = store,
            authRepository = authRepository,
        )
    }
    if (result != null) {
        val (loadedCount, hasMore) = result
        messages.value = store.load()
        cloudHasMoreOlder.value = hasMore
        onComplete(loadedCount, hasMore)
    } else {
        // 加载失败时不改动列表，沿用当前的“还有更早消息”状态
        onComplete(0, cloudHasMoreOlder.value)
    }
    // Cleared on both the success path and the null path, after onComplete has run.
    isLoadingOlderCloud.value = false
}
