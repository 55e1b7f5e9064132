package cn.fenroren.okichat.android

/**
 * Shared Chat Intent dispatch policy: decides when an intent text is
 * auto-sent vs prefilled as a draft.
 */
object AndroidOpenChatIntentPolicy {
    /** Auto-send decision gated on the autoSend and prefillOnly flags (no whitespace check). */
    fun resolveAutoSend(autoSend: Boolean, prefillOnly: Boolean): Boolean {
        return autoSend && !prefillOnly
    }

    /** Full dispatch: decide autoSend vs prefill from text + autoSend + prefillOnly flags. */
    fun resolveDispatch(initialText: String?, autoSend: Boolean, prefillOnly: Boolean = false): AndroidOpenChatDispatch {
        val text = initialText.orEmpty()
        val trimmed = text.trim()
        // Blank text never auto-sends, even when requested; it falls through, so both fields end
        // up null.
        if (resolveAutoSend(autoSend, prefillOnly) && trimmed.isNotEmpty()) {
            // The auto-sent text is trimmed, while the draft below keeps the caller's original
            // whitespace.
            return AndroidOpenChatDispatch(autoSendText = trimmed, prefillDraft = null)
        }
        return AndroidOpenChatDispatch(autoSendText = null, prefillDraft = text.takeIf { !it.isBlank() })
    }
}
