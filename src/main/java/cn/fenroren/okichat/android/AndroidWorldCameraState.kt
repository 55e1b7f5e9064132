/*
 * Snapshot of camera status; the defaults describe an inactive, unready front camera at generation
 * zero with no error.
 */
package cn.fenroren.okichat.android

data class AndroidWorldCameraState(
    val active: Boolean = false,
    val ready: Boolean = false,
    val lens: CameraLens = CameraLens.FRONT,
    val generation: Long = 0L,
    val switching: Boolean = false,
    val errorMessage: String? = null,
)
