/*
 * Flags one network path change and derives whether to reconnect.
 */
package cn.fenroren.okichat.android

data class VoicePathTransition(
    val satisfied: Boolean,
    val interfaceChanged: Boolean,
    val recoveredFromOffline: Boolean,
) {
    val shouldReconnect: Boolean
        get() = satisfied && (interfaceChanged || recoveredFromOffline)
}
