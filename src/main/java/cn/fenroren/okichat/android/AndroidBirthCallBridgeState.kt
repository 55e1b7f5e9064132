package cn.fenroren.okichat.android

/**
 * Both renderer flags can be true at once, because an error never clears rendererReady.
 */
internal data class AndroidBirthCallBridgeState(
    val rendererReady: Boolean = false,
    val runtimeReady: Boolean = false,
    val rendererFailed: Boolean = false,
    val quotaPaused: Boolean = false,
) {
    // Ready once the runtime has settled (or is quota-paused) and the renderer has either started or failed.
    val ready: Boolean
        get() = (runtimeReady || quotaPaused) && (rendererReady || rendererFailed)
}
