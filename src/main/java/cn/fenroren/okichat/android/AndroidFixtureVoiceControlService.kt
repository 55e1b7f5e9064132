package cn.fenroren.okichat.android

internal class AndroidFixtureVoiceControlService(
    initialState: AndroidVoiceServiceState = AndroidVoiceServiceState(),
) : AndroidVoiceControlServing {
    private var state = initialState

    override fun perform(
        command: AndroidVoiceControlCommand,
        profileId: String,
        observer: (AndroidVoiceControlEvent) -> Unit,
    ) {
        // Status comes before any state change. State and Completed both carry the state after the
        // command.
        observer(AndroidVoiceControlEvent.Status(AndroidVoiceControlContract.initialStatus(command)))
        when (command) {
            // Sync leaves the state unchanged but still emits all three events.
            AndroidVoiceControlCommand.Sync -> Unit
            is AndroidVoiceControlCommand.SetSystem -> {
                state = state.copy(selectedTimbre = "system", selectedVoiceId = command.voiceId, isUsingClonedVoice = false)
            }
            AndroidVoiceControlCommand.SetClone -> {
                state = state.copy(selectedTimbre = "clone", hasClonedVoice = true, isUsingClonedVoice = true)
            }
            AndroidVoiceControlCommand.Reset -> {
                // Reset clears the clone flags but keeps selectedVoiceId.
                state = state.copy(selectedTimbre = "system", hasClonedVoice = false, isUsingClonedVoice = false)
            }
            is AndroidVoiceControlCommand.Upload -> {
                // Upload ends in the same state as SetClone.
                state = state.copy(selectedTimbre = "clone", hasClonedVoice = true, isUsingClonedVoice = true)
            }
        }
        observer(AndroidVoiceControlEvent.State(state))
        observer(
            AndroidVoiceControlEvent.Completed(
                state = state,
                message = AndroidVoiceControlContract.completionMessage(command),
            ),
        )
    }

    override fun close() = Unit
}
