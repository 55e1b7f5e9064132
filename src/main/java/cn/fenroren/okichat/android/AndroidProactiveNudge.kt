package cn.fenroren.okichat.android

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
}
