/*
 * Zero-argument function reference that casts its bound receiver to AndroidVoiceCallSession when
 * invoked, calls handlePlaybackSettled, and returns that call's result.
 */
package cn.fenroren.okichat.android

import kotlin.jvm.internal.FunctionReferenceImpl

private class PlaybackSettledReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    cn.fenroren.okichat.android.AndroidVoiceCallSession::class.java,
    "handlePlaybackSettled",
    "handlePlaybackSettled()V",
    0
), Function0<Any?> {
    override operator fun invoke(): Any? =
                (receiver as cn.fenroren.okichat.android.AndroidVoiceCallSession).handlePlaybackSettled()
}
