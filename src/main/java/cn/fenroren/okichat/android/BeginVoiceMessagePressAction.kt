/*
 * Wraps the start of a press-to-talk as a class that implements the () -> Unit function type, so a
 * caller can hand it out as a plain callback. The constructor captures the profile, controllers,
 * Compose state holders, permission launcher and follow-up lambda once. Each invoke passes all
 * fourteen values by name to beginVoiceMessagePress, so what that function writes lands in the
 * same MutableState objects the caller observes.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * 按住说话开始，转发到 beginVoiceMessagePress。
 */
internal class BeginVoiceMessagePressAction(
    private val profile: AndroidChatProfile,
    private val voiceMessageControllerFactory: AndroidVoiceMessageControllerFactory,
    private val keyboardController: SoftwareKeyboardController?,
    private val composerMode: MutableState<AndroidChatComposerMode>,
    private val voicePhase: MutableState<AndroidVoiceMessagePhase>,
    private val voicePressActive: MutableState<Boolean>,
    private val pending: MutableState<Boolean>,
    private val notice: MutableState<AndroidChatNotice?>,
    private val voiceCancelArmed: MutableState<Boolean>,
    private val composerStatus: MutableState<String?>,
    private val startVoiceMessageAfterPermission: () -> Unit,
    private val context: Context,
    private val audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val permissionAction: MutableState<AndroidChatAudioPermissionAction>,
) : () -> Unit {
    /**
     * Takes no arguments and returns nothing, because every input comes from the captured fields.
     * Repeated presses therefore reuse the same state holders and the same permission launcher.
     */
    override fun invoke() {
        // Named arguments keep the fourteen values matched to their parameters, even though
        // several of them share the MutableState type.
        beginVoiceMessagePress(
            profile = profile,
            voiceMessageControllerFactory = voiceMessageControllerFactory,
            keyboardController = keyboardController,
            composerMode = composerMode,
            voicePhase = voicePhase,
            voicePressActive = voicePressActive,
            pending = pending,
            notice = notice,
            voiceCancelArmed = voiceCancelArmed,
            composerStatus = composerStatus,
            startVoiceMessageAfterPermission = startVoiceMessageAfterPermission,
            context = context,
            audioPermissionLauncher = audioPermissionLauncher,
            permissionAction = permissionAction,
        )
    }
}
