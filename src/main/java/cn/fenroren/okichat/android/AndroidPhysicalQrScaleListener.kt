/*
 * Turns pinch gestures into camera zoom. It multiplies the current zoom ratio by the gesture's
 * scale factor, clamps the result and applies it to the camera held in the shared state.
 */
package cn.fenroren.okichat.android

import android.view.ScaleGestureDetector
import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

private class AndroidPhysicalQrScaleListener(
    private val boundCameraDelegate: MutableState<Camera?>,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Returning false when there is no camera or zoom state marks the event unhandled, so the
        // detector keeps accumulating movement.
        val activeCamera = boundCameraDelegate.value ?: return false
        val state = activeCamera.cameraInfo.zoomState.value ?: return false
        // Zoom stays between the camera's minimum and the lower of its maximum and 4x.
        val nextRatio = (state.zoomRatio * detector.scaleFactor)
            .coerceIn(state.minZoomRatio, state.maxZoomRatio.coerceAtMost(4f))
        activeCamera.cameraControl.setZoomRatio(nextRatio)
        return true
    }
}
