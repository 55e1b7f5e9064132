/*
 * Tears down avatar interaction when its effect leaves composition: it marks the shared active
 * flag false, stops foreground role loading in the shared prefetch scheduler, cancels the debounce
 * and three return jobs, and cancels the controller's pending work.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

internal class AndroidInteractionDisposable(
    private val active: AtomicBoolean,
    private val context: Context,
    private val interaction: AndroidAvatarInteractionController,
    private val debounceJob: MutableState<Job?>,
    private val actionReturnJob: MutableState<Job?>,
    private val faceReturnJob: MutableState<Job?>,
    private val shakeReturnJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared before any job is cancelled, so code reading this shared flag already sees the
        // interaction as inactive.
        active.set(false)
        Android3DBackgroundPrefetchScheduler.shared(context).setForegroundRoleLoading(false)
        // A null job is skipped; cancelling a job that has already finished has no effect.
        debounceJob.value?.cancel()
        actionReturnJob.value?.cancel()
        faceReturnJob.value?.cancel()
        shakeReturnJob.value?.cancel()
        interaction.cancelPending()
    }
}
