/*
 * Keeps the deletion pending state visible for at least one second, then maps the outcome onto the
 * settings deletion phase. Only an applied deletion with local cleanup finished moves on to
 * finishAppliedDeletion.
 */
package cn.fenroren.okichat.android

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// 删除确认中的状态至少保持 1 秒，再根据结果更新阶段。
internal suspend fun applyProfileDeletion(
    startedAt: Long,
    outcome: AndroidManagedProfileDeletionOutcome,
    deletionAppliedAwaitingFarewell: MutableState<Boolean>,
    onProfileDeleted: () -> Boolean,
    deletionPhase: MutableState<AndroidSettingsDeletionPhase>,
) {
    val minimumPendingMillis = 1_000L
    // startedAt must come from the same elapsedRealtime clock for this difference to mean
    // anything.
    val elapsed = SystemClock.elapsedRealtime() - startedAt
    // If the deletion started 300 ms ago, this waits 700 ms; if more than a second has passed, the
    // value is clamped to 0 and there is no wait.
    delay((minimumPendingMillis - elapsed).coerceAtLeast(0L))
    when (outcome) {
        is AndroidManagedProfileDeletionOutcome.Pending ->
            deletionPhase.value = AndroidSettingsDeletionPhase.Pending(outcome.message)

        is AndroidManagedProfileDeletionOutcome.Applied ->
            if (!outcome.localCleanupComplete) {
                // A server-side deletion without local cleanup stays pending, so the user can
                // retry it.
                deletionPhase.value =
                    AndroidSettingsDeletionPhase.Pending("服务端已确认删除，但本机私有缓存尚未清理完成，请重试。")
            } else {
                // The flag is set before finishAppliedDeletion runs.
                deletionAppliedAwaitingFarewell.value = true
                finishAppliedDeletion(onProfileDeleted, deletionPhase)
            }
    }
}
