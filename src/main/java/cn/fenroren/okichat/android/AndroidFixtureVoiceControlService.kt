/*
 * In-memory voice control service that applies each command to one held AndroidVoiceServiceState
 * and reports through the observer synchronously, always in the order Status, State, Completed.
 * The state lives on across perform calls on the same instance and is shared by every profileId.
 */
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
        observer(AndroidVoiceControlEvent.Status(AndroidVoiceControlContract.initialStatus(command)))
        when (command) {
            // Sync changes nothing, so the observer simply gets the current state back.
            AndroidVoiceControlCommand.Sync -> Unit
            is AndroidVoiceControlCommand.SetSystem -> {
                state = state.copy(mode = "system", voiceId = command.voiceId, custom = false)
            }
            AndroidVoiceControlCommand.SetClone -> {
                state = state.copy(mode = "clone", hasClone = true, custom = true)
            }
            AndroidVoiceControlCommand.Reset -> {
                // Reset clears the clone flags but keeps voiceId.
                state = state.copy(mode = "system", hasClone = false, custom = false)
            }
            is AndroidVoiceControlCommand.Upload -> {
                // Upload ends in the same state as SetClone; the command's fields are not read.
                state = state.copy(mode = "clone", hasClone = true, custom = true)
            }
        }
        // Completed carries the same state object just sent in the State event.
        observer(AndroidVoiceControlEvent.State(state))
        observer(
            AndroidVoiceControlEvent.Completed(
                value = state,
                message = AndroidVoiceControlContract.completionMessage(command),
            ),
        )
    }

    /**
     * Holds no resources, so closing does nothing.
     */
    override fun close() = Unit
}
