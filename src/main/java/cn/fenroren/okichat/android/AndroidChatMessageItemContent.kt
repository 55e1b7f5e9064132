/*
 * Renders one row of a lazy chat list. It takes the message at the given index and checks whether
 * that message starts a new group, using the entry before it in windowedMessages. It then passes
 * the message, the header decision, the retry flags and the callbacks to AndroidChatMessageRow.
 * Callbacks that need the message are bound to it inside remember.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the shared lists, profile, playback state and callbacks once. The list is expected to call
 * invoke for each item index.
 */
class AndroidChatMessageItemContent(
    private val items: List<AndroidChatMessage>,
    private val windowedMessages: List<AndroidChatMessage>,
    private val profile: AndroidChatProfile,
    private val playbackState: AndroidVoiceMessagePlaybackState,
    private val onToggleVoicePlayback: (String) -> Unit,
    private val attachmentFileStore: AndroidChatAttachmentFileStore,
    private val onPreviewAttachment: (AndroidChatMessageAttachment) -> Unit,
    private val onDeleteMessage: (String) -> Unit,
    private val onOpenLongMessage: (String, String?) -> Unit,
    private val onOpenLifeSkillDetail: (String, String, List<String>) -> Unit,
    private val pending: Boolean,
    private val failedSendRetryMessageId: String?,
    private val failedMusicRetryMessageIds: Set<String>,
    private val onRetryFailedSend: () -> Unit,
    private val onRetryFailedMusic: (AndroidChatMessage) -> Unit,
    private val onReportMessage: (AndroidChatMessage) -> Unit,
    private val onConfirmLyrics: (AndroidChatMessage) -> Unit,
    private val onModifyLyrics: (AndroidChatMessage, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The message comes from items, but previous and the group check read windowedMessages. So
        // index must be valid in both lists.
        val message = items[index]
        // Index 0 has no predecessor, so previous is null and the first row gets no top padding
        // below.
        val previous = if (index > 0) windowedMessages[index - 1] else null
        // The group-start result is cached. It is recomputed only when the id, sender, timestamp
        // or physicalOrigin of this message or the previous one changes.
        val showHeader = remember(message.id, previous?.id, message.sender, previous?.sender, message.timestampEpochMillis, previous?.timestampEpochMillis, message.physicalOrigin, previous?.physicalOrigin) {
            AndroidChatUiContract.isGroupStart(windowedMessages, index)
        }
        // Extra top spacing only where a new message group starts.
        val modifier = Modifier.padding(top = if (index > 0 && showHeader) 8.dp else 0.dp)
        // Music retry needs both conditions. The source must equal "tool_small_music_failed"
        // exactly, and the id must be in failedMusicRetryMessageIds. A failed-music message whose
        // id is not in the set shows no retry.
        val failedMusicRetry = message.source == "tool_small_music_failed" && failedMusicRetryMessageIds.contains(message.id)
        // Every row receives the same pending flag as isGeneratingVoice. Only the row whose id
        // equals failedSendRetryMessageId shows the local retry. Each bound lambda keeps its
        // identity across recompositions until its callback or message changes.
        AndroidChatMessageRow(
            modifier = modifier,
            profile = profile,
            message = message,
            showHeader = showHeader,
            playbackState = playbackState,
            onToggleVoicePlayback = onToggleVoicePlayback,
            attachmentFileStore = attachmentFileStore,
            onPreviewAttachment = onPreviewAttachment,
            onDeleteMessage = onDeleteMessage,
            onOpenLongMessage = onOpenLongMessage,
            onOpenLifeSkillDetail = onOpenLifeSkillDetail,
            isGeneratingVoice = pending,
            showLocalRetry = message.id == failedSendRetryMessageId,
            showMusicRetry = failedMusicRetry,
            onRetryFailedSend = onRetryFailedSend,
            onRetryFailedMusic = remember(onRetryFailedMusic, message) { { onRetryFailedMusic(message) } },
            onReportMessage = remember(onReportMessage, message) { { onReportMessage(message) } },
            onConfirmLyrics = remember(onConfirmLyrics, message) { { onConfirmLyrics(message) } },
            onModifyLyrics = remember(onModifyLyrics, message) { { lyrics: String -> onModifyLyrics(message, lyrics) } }
        )
    }
}
