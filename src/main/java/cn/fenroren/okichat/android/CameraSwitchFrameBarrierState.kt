/*
 * Gates camera frames during a lens switch. begin records the target lens, evaluate runs once per
 * frame and rejects frames until REQUIRED_CONSECUTIVE_FRAMES in a row come from that lens, then
 * clears the target and returns ACCEPT_AND_READY once. Every method synchronizes on the instance,
 * so the target and count change together, and reset drops a pending switch.
 */
package cn.fenroren.okichat.android

class CameraSwitchFrameBarrierState {
    var targetLens: CameraLens? = null
        private set
    private var matchingFrameCount = 0

    val isSwitching: Boolean
        get() = targetLens != null

    @Synchronized
    fun begin(target: CameraLens) {
        targetLens = target
        matchingFrameCount = 0
    }

    // While switching, frames are rejected until enough consecutive ones come from the target lens.
    @Synchronized
    fun evaluate(lens: CameraLens): CameraSwitchFrameDecision {
        val target = targetLens ?: return CameraSwitchFrameDecision.ACCEPT
        if (lens != target) {
            // A frame from another lens restarts the run: with 2 required, target, other, target
            // still needs one more target frame.
            matchingFrameCount = 0
            return CameraSwitchFrameDecision.REJECT
        }
        matchingFrameCount += 1
        if (matchingFrameCount < REQUIRED_CONSECUTIVE_FRAMES) {
            return CameraSwitchFrameDecision.REJECT
        }
        targetLens = null
        matchingFrameCount = 0
        return CameraSwitchFrameDecision.ACCEPT_AND_READY
    }

    @Synchronized
    fun reset() {
        targetLens = null
        matchingFrameCount = 0
    }

    companion object {
        const val REQUIRED_CONSECUTIVE_FRAMES = 2
    }
}
