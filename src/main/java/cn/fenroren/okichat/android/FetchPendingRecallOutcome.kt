/*
 * Wraps the callback-based pending-recall fetch as a suspend call that resumes with its outcome.
 */
package cn.fenroren.okichat.android

import android.os.Build

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The profile is read once, at call time, and sent along with the device model and the request's
 * anchor user message id.
 */
internal suspend fun fetchPendingRecallOutcome(
    recallService: AndroidPendingRecallServing,
    request: AndroidPendingRecallRequest,
    runtimeProfileState: MutableState<AndroidChatProfile>
): AndroidPendingRecallOutcome = suspendCancellableCoroutine { continuation ->
    recallService.fetchPendingRecall(
        afterServerMessageId = request.anchorUserMessageId,
        profile = runtimeProfileState.value,
        deviceName = Build.MODEL,
        onComplete = PendingRecallOutcomeCallback(continuation),
    )
}
