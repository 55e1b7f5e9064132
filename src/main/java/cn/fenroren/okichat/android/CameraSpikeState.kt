/*
 * Immutable snapshot of a camera test run: activity, frame count, lens, generation, switch
 * progress, pass result and any error message.
 */
package cn.fenroren.okichat.android

data class CameraSpikeState(
    val active: Boolean = false,
    val frameCount: Int = 0,
    val lens: CameraLens = CameraLens.FRONT,
    val generation: Long = 0L,
    val fresh: Boolean = false,
    val switching: Boolean = false,
    val switched: Boolean = false,
    val passed: Boolean = false,
    val error: String? = null
)
