package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.atomic.AtomicBoolean

private fun readSelectedName(state: MutableState<String>): String = state.value

private fun readPreparedComponents(
    state: MutableState<AndroidPreparedRoleComponents?>,
): AndroidPreparedRoleComponents? = state.value

private fun readTitle(state: MutableState<String>): String = state.value

private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readLongValue(state: MutableLongState): Long = state.longValue

private fun readCommand(state: MutableState<RendererCommand?>): RendererCommand? = state.value

private fun readFloatFirst(state: MutableFloatState): Float = state.floatValue

private fun readFloatSecond(state: MutableFloatState): Float = state.floatValue

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Marks the profile picker as foreground activity on the prefetch scheduler while this effect is
 * active, and pairs every begin with exactly one end on dispose.
 */
private fun DisposableEffectScope.prefetchDisposeEffect(
    context: Context,
    published: AtomicBoolean,
): DisposableEffectResult {
    val prefetchScheduler = Android3DBackgroundPrefetchScheduler.shared(context)
    val activityToken = prefetchScheduler.beginForegroundActivity("profile-picker")
    return onDispose {
        // The flag is read at dispose time, so a publish anywhere during the screen's lifetime
        // keeps the prospective avatar identities; otherwise they are released.
        if (!published.get()) {
            prefetchScheduler.releaseProspectiveAndroidAvatarIdentities()
        }
        // Runs whether or not anything was published, after any release, so the token is never
        // left open.
        prefetchScheduler.endForegroundActivity(activityToken)
    }
}

private fun Modifier.roleSwitchSemantics(): Modifier =
    semantics { contentDescription = "切换角色" }

private inline fun Modifier.swipeSemantics(
    option: AndroidPublishedProfileOption,
): Modifier = semantics {
    // Embeds the display name so each option is announced distinctly.
    contentDescription = "左右拖动，360 度查看 ${option.profile.displayName}"
}

private fun updateWidth(state: MutableFloatState, size: IntSize) {
    // Stores the measured width, never less than 1 px.
    writeFloatState(state, size.width.coerceAtLeast(1).toFloat())
}
