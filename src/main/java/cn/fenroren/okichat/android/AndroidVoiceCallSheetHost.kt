package cn.fenroren.okichat.android

/**
 * Lets code outside the call sheet reach the open sheet. A web page running inside the call that
 * asks for a new call gets the sheet closed gently (the call hangs up first) instead of a second
 * call on top of it.
 */
internal object AndroidVoiceCallSheetHost {
    @Volatile
    private var gentleDismiss: (() -> Unit)? = null

    /** Installed by the sheet while it is shown; the returned action removes it again. */
    fun attach(onGentleDismiss: () -> Unit): () -> Unit {
        gentleDismiss = onGentleDismiss
        return { if (gentleDismiss === onGentleDismiss) gentleDismiss = null }
    }

    fun requestGentleDismissFromBridge() {
        gentleDismiss?.invoke()
    }
}
