// Stand-in for org.webrtc.audio.JavaAudioDeviceModule (Google's WebRTC, not served here): the
// builder and the switches NativeAndroidWebRtcMediaSession calls. No device reports built-in echo
// cancelling or noise suppression, and nothing is played.
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(use: Boolean): Builder = this

        fun setUseHardwareNoiseSuppressor(use: Boolean): Builder = this

        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    fun setSpeakerMute(mute: Boolean) = Unit

    fun release() = Unit

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder()

        @JvmStatic
        fun isBuiltInAcousticEchoCancelerSupported(): Boolean = false

        @JvmStatic
        fun isBuiltInNoiseSuppressorSupported(): Boolean = false
    }
}
