/*
 * Immutable snapshot that AndroidPortraitEditorContract copies for each transition; isDirty
 * compares the draft with the last loaded or saved text.
 */
package cn.fenroren.okichat.android

data class AndroidPortraitEditorState(
    val draft: String = "",
    val loaded: String = "",
    val updatedAt: String = "",
    val conversationTopic: AndroidConversationTopic? = null,
    val hasLoaded: Boolean = false,
    val phase: AndroidPortraitEditorPhase = AndroidPortraitEditorPhase.IDLE,
    val errorCode: String? = null,
) {
    val isDirty: Boolean get() = draft != loaded
    val isBusy: Boolean get() = phase != AndroidPortraitEditorPhase.IDLE
}
