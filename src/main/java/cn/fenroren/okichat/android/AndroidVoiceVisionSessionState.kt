/*
 * Tracks whether the camera feeds the call's vision session and builds uplink messages that
 * describe that state. `updateCamera` bumps `generation` only on a real change. `replay` resends
 * the current state unchanged.
 */
package cn.fenroren.okichat.android

internal class AndroidVoiceVisionSessionState(private val callSessionId: String) {
    var active = false
        private set
    var generation = 0L
        private set
    private var cameraGeneration = -1L

    fun updateCamera(active: Boolean, cameraGeneration: Long, source: String): String? {
        // For example, going from inactive to inactive with any camera generation returns null.
        // While active, a new camera generation counts as a change.
        if (this.active == active && (!active || this.cameraGeneration == cameraGeneration)) return null
        this.active = active
        this.cameraGeneration = cameraGeneration
        generation += 1L
        return VoiceUplink.visionSessionState(
            active = active,
            generation = generation,
            callSessionId = callSessionId,
            source = source,
        )
    }

    fun replay(source: String): String =
        VoiceUplink.visionSessionState(
            active = active,
            generation = generation,
            callSessionId = callSessionId,
            source = source,
        )

    /**
     * A request is accepted only while active, and only when tagged 0 or the current generation.
     */
    fun accepts(requestGeneration: Long): Boolean = active && (
        requestGeneration == 0L || requestGeneration == generation
    )
}
