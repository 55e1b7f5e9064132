/*
 * Pure transitions for the portrait editor state. Each begin step sets a busy phase and clears the
 * error, and each completion or failure returns the phase to IDLE.
 */
package cn.fenroren.okichat.android

object AndroidPortraitEditorContract {
    fun beginLoad(state: AndroidPortraitEditorState): AndroidPortraitEditorState =
        state.copy(phase = AndroidPortraitEditorPhase.LOADING, errorCode = null)

    /**
     * Builds a fresh state with the default IDLE phase and no error, so any earlier draft is
     * discarded.
     */
    fun loaded(portrait: AndroidUserPortrait): AndroidPortraitEditorState =
        AndroidPortraitEditorState(
            draft = portrait.content,
            loaded = portrait.content,
            updatedAt = portrait.updatedAt,
            conversationTopic = portrait.conversationTopic,
            hasLoaded = true,
        )

    fun beginSave(state: AndroidPortraitEditorState): AndroidPortraitEditorState =
        state.copy(phase = AndroidPortraitEditorPhase.SAVING, errorCode = null)

    /**
     * Draft and loaded both become the submitted text, so isDirty turns false; updatedAt and
     * conversationTopic are kept as they were.
     */
    fun saved(state: AndroidPortraitEditorState, submitted: String): AndroidPortraitEditorState =
        state.copy(
            draft = submitted,
            loaded = submitted,
            hasLoaded = true,
            phase = AndroidPortraitEditorPhase.IDLE,
            errorCode = null,
        )

    fun beginClear(state: AndroidPortraitEditorState): AndroidPortraitEditorState =
        state.copy(phase = AndroidPortraitEditorPhase.CLEARING, errorCode = null)

    /**
     * Resets all content, but still marks the state as loaded.
     */
    fun cleared(state: AndroidPortraitEditorState): AndroidPortraitEditorState =
        state.copy(
            draft = "",
            loaded = "",
            updatedAt = "",
            conversationTopic = null,
            hasLoaded = true,
            phase = AndroidPortraitEditorPhase.IDLE,
            errorCode = null,
        )

    /**
     * Only the phase and error change, so the user's unsaved draft survives a failure.
     */
    fun failed(state: AndroidPortraitEditorState, code: String): AndroidPortraitEditorState =
        state.copy(phase = AndroidPortraitEditorPhase.IDLE, errorCode = code)
}
