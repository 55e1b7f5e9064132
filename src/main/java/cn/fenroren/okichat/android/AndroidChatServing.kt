/*
 * Defines how the app sends one chat turn and gets back a single outcome callback. Each richer
 * overload forwards to a simpler one and drops its extra context on the way, so every call ends in
 * the one abstract send. sendStream builds on that chain by default and does no streaming of its
 * own. An implementation has to supply only the base send and can override the richer overloads to
 * use the extra context.
 */
package cn.fenroren.okichat.android

internal interface AndroidChatServing {
    /**
     * By default creationContext and enabledCapabilities are ignored here; an implementation that
     * needs them must override this overload.
     */
    fun send(
        text: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment>,
        deviceName: String,
        creationContext: AndroidCreationRequestContext?,
        enabledCapabilities: Set<String>?,
        onComplete: (AndroidChatOutcome) -> Unit
    ) {
        send(
            text = text,
            history = history,
            profile = profile,
            clientMessageId = clientMessageId,
            inputAttachments = inputAttachments,
            deviceName = deviceName,
            onComplete = onComplete
        )
    }

    /**
     * clientTurnContext is dropped, and the call then passes through the overload above, so by
     * default all three extra context values are ignored.
     */
    fun send(
        text: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment>,
        deviceName: String,
        creationContext: AndroidCreationRequestContext?,
        enabledCapabilities: Set<String>?,
        clientTurnContext: AndroidClientTurnContext?,
        onComplete: (AndroidChatOutcome) -> Unit
    ) {
        send(
            text = text,
            history = history,
            profile = profile,
            clientMessageId = clientMessageId,
            inputAttachments = inputAttachments,
            deviceName = deviceName,
            creationContext = creationContext,
            enabledCapabilities = enabledCapabilities,
            onComplete = onComplete
        )
    }

    // Fallback without streaming: sends the whole turn and returns a handle whose cancel does nothing.
    fun sendStream(
        text: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment>,
        deviceName: String,
        creationContext: AndroidCreationRequestContext?,
        enabledCapabilities: Set<String>?,
        clientTurnContext: AndroidClientTurnContext?,
        mergedClientMessageIds: List<String> = emptyList(),
        onSentenceDelta: (String) -> Unit,
        onComplete: (AndroidChatOutcome) -> Unit
    ): AuthenticatedHttpCancellable {
        // In this default, onSentenceDelta is never called and mergedClientMessageIds is not
        // forwarded, so the caller learns the result only through onComplete.
        send(
            text = text,
            history = history,
            profile = profile,
            clientMessageId = clientMessageId,
            inputAttachments = inputAttachments,
            deviceName = deviceName,
            creationContext = creationContext,
            enabledCapabilities = enabledCapabilities,
            clientTurnContext = clientTurnContext,
            onComplete = onComplete
        )
        // The handle is created only after send returns, so if send calls onComplete
        // synchronously, the outcome arrives before the caller holds the handle.
        return object : AuthenticatedHttpCancellable {
            override fun cancel() = Unit
        }
    }

    /**
     * This is the only abstract member, and every other overload ends here.
     */
    fun send(
        text: String,
        history: List<AndroidChatMessage>,
        profile: AndroidChatProfile,
        clientMessageId: String,
        inputAttachments: List<AndroidChatAttachment>,
        deviceName: String,
        onComplete: (AndroidChatOutcome) -> Unit
    )
}
