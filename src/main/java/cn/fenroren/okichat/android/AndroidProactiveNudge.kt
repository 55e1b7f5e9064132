package cn.fenroren.okichat.android

import android.os.Build
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Composable, so only callable from composable code; schedule may be null.
 */
@androidx.compose.runtime.Composable
internal fun AndroidProactiveNudgeHost(
    profile: AndroidChatProfile,
    store: ChatMessageStore,
    generator: AndroidInternalChatGenerating,
    activity: AndroidProactiveChatActivity,
    schedule: AndroidProactiveNudgeSchedule?,
    onReschedule: (Long) -> Unit,
    onStop: () -> Unit,
    onCommitted: (AndroidChatMessage) -> Unit,
) {
    // The in-app nudge of an open chat: when the schedule falls due while the person is idle in
    // the chat, Oki says one short line of its own. Nothing is drawn. A busy chat (a reply
    // pending, a draft, attachments or a focused composer) moves the nudge on by the same delay,
    // and so does a generation that can be retried. Oki never nudges twice without the person
    // speaking in between.
    val currentActivity by rememberUpdatedState(activity)
    LaunchedEffect(schedule?.nonce, profile.profileId) {
        val pending = schedule ?: return@LaunchedEffect
        delay((pending.dueAtEpochMillis - System.currentTimeMillis()).coerceAtLeast(0L))
        if (currentActivity.isBusy()) {
            onReschedule(pending.delayMillis)
            return@LaunchedEffect
        }
        val history = store.load()
        if (history.isEmpty() || history.last().source?.startsWith(NUDGE_SOURCE_PREFIX) == true) {
            onStop()
            return@LaunchedEffect
        }
        val outcome = suspendCancellableCoroutine { continuation ->
            generator.generateInternal(
                prompt = NUDGE_PROMPT,
                history = history.takeLast(NUDGE_HISTORY_LIMIT),
                profile = profile,
                deviceName = Build.MODEL,
            ) { result -> if (continuation.isActive) continuation.resume(result) }
        }
        when (outcome) {
            is AndroidChatOutcome.Success -> {
                val text = outcome.message.text.trim()
                // The person started something while Oki was thinking: the line is dropped.
                if (text.isEmpty() || currentActivity.isBusy()) {
                    onReschedule(pending.delayMillis)
                    return@LaunchedEffect
                }
                val message = outcome.message.copy(
                    text = text,
                    sender = AndroidChatSender.OKI,
                    timestampEpochMillis = System.currentTimeMillis(),
                    source = NUDGE_SOURCE_PREFIX + pending.nonce,
                )
                if (store.save(store.load() + message)) onCommitted(message)
                onStop()
            }
            is AndroidChatOutcome.Failure ->
                if (outcome.retryable) onReschedule(pending.delayMillis) else onStop()
        }
    }
}

private fun AndroidProactiveChatActivity.isBusy(): Boolean =
    replyPending || draft.isNotBlank() || attachmentCount > 0 || composerFocused

private const val NUDGE_SOURCE_PREFIX = "proactive_nudge:"
private const val NUDGE_HISTORY_LIMIT = 24
private const val NUDGE_PROMPT =
    "对方已经有一会儿没说话了。请你以自己的身份，顺着刚才的聊天主动说一句简短自然的话，" +
        "可以关心一下对方或接着刚才的话题；最多一个小问题，不要重复自己说过的话。"
