package cn.fenroren.okichat.android

internal class AndroidVoiceCapabilityActionAccumulator {
    private val actionIds = linkedSetOf<String>()
    private val accepted = mutableListOf<AndroidServerCapabilityAction>()

    fun accept(incoming: List<AndroidServerCapabilityAction>): List<AndroidServerCapabilityAction> {
        // Keeps only actions with a non-blank id that has not been seen before.
        val deltas = incoming.filter { action ->
            val actionId = action.actionId?.trim().orEmpty()
            // The emptiness check runs first, so blank ids never enter the set. Within one batch
            // only the first action with a given id passes.
            actionId.isNotEmpty() && actionIds.add(actionId)
        }
        accepted += deltas
        return deltas
    }

    /**
     * Returns a copy, so later accept calls do not change it.
     */
    fun snapshot(): List<AndroidServerCapabilityAction> = accepted.toList()
}
