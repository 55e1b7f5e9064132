/*
 * Suspending wrapper that calls the given speech callback once, immediately.
 */
package cn.fenroren.okichat.android

private suspend fun invokeLocalQuotaSpeech(onSpeech: () -> Unit) {
    onSpeech()
}
