package cn.fenroren.okichat.android

import android.content.Context

/**
 * Makes the chat screen's hold-to-talk controllers: each press gets a fresh
 * AndroidVoiceMessageSession over the voice socket, with the profile's role and saved voice
 * settings read at that moment.
 */
internal class AndroidVoiceMessageSessionFactory(
    private val context: Context,
    private val profile: () -> AndroidChatProfile,
    private val accountId: String,
    private val tokenProvider: DeviceTokenProvider,
    private val deviceName: String,
    private val onSessionInvalidated: () -> Unit,
) : AndroidVoiceMessageControllerFactory {
    override fun create(observer: AndroidVoiceMessageObserver): AndroidVoiceMessageControlling {
        val current = profile()
        val role = AndroidChatUiContract.roleOption(current)
        val settings = AndroidVoiceSettingsStore(
            AndroidEncryptedFileStore(context, "cn.fenroren.okichat.android.voice-settings.aes-v1", "okichat_voice_settings_v1"),
        ).load(accountId, current.profileId, AndroidVoiceSettingsContract.defaults(role, null))
        return AndroidVoiceMessageSession(
            context = context,
            profile = current,
            role = role,
            voiceSettings = settings,
            tokenProvider = tokenProvider,
            deviceName = deviceName,
            observer = observer,
            onSessionInvalidated = onSessionInvalidated,
        )
    }
}
