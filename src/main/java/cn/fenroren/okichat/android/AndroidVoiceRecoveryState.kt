/*
 * Counts recovery attempts for a voice session. next() returns AUTH_REFRESH or RECONNECT until
 * maximumRecoveries attempts are used up, then FAIL. After end(), next() returns NONE until
 * reset().
 */
package cn.fenroren.okichat.android

internal class AndroidVoiceRecoveryState(private val maximumRecoveries: Int = 1) {
    var attempts = 0
        private set

    private var ended = false

    fun reset() {
        attempts = 0
        ended = false
    }

    fun next(authFailure: Boolean): AndroidVoiceRecoveryAction {
        if (ended) return AndroidVoiceRecoveryAction.NONE
        if (attempts >= maximumRecoveries) return AndroidVoiceRecoveryAction.FAIL
        attempts += 1
        return if (authFailure) AndroidVoiceRecoveryAction.AUTH_REFRESH else AndroidVoiceRecoveryAction.RECONNECT
    }

    fun end() { ended = true }
}
