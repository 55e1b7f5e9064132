// Stand-in for androidx.camera.core (CameraX, served only by Google's repository): the device
// camera. A camera bound by the stand-in ProcessCameraProvider zooms within a fixed range; its
// exposure and focus are fixed.
package androidx.camera.core

import android.util.Range
import android.util.Rational
import androidx.lifecycle.LiveData

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

interface ZoomState {
    val zoomRatio: Float
    val minZoomRatio: Float
    val maxZoomRatio: Float
}

interface ExposureState {
    val isExposureCompensationSupported: Boolean
    val exposureCompensationStep: Rational
    val exposureCompensationRange: Range<Int>
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
    val exposureState: ExposureState
}

interface CameraControl {
    fun setZoomRatio(ratio: Float)
    fun setExposureCompensationIndex(value: Int)
    fun startFocusAndMetering(action: FocusMeteringAction)
}

interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

/** The stand-in's camera: zoom 1x to 8x, exposure compensation reported in 1/3 EV steps from -6 to 6. */
internal class StandInCamera(val selector: CameraSelector) : Camera, CameraInfo, CameraControl {
    private val zoom = object : LiveData<ZoomState>(zoomOf(1f)) {
        fun set(state: ZoomState) = postValue(state)
    }

    override val cameraInfo: CameraInfo get() = this
    override val cameraControl: CameraControl get() = this
    override val zoomState: LiveData<ZoomState> get() = zoom
    override val exposureState: ExposureState
        get() = object : ExposureState {
            override val isExposureCompensationSupported = true
            override val exposureCompensationStep = Rational(1, 3)
            override val exposureCompensationRange = Range(-6, 6)
        }

    override fun setZoomRatio(ratio: Float) {
        zoom.set(zoomOf(ratio.coerceIn(1f, 8f)))
    }

    // The stand-in's exposure and focus are fixed; the requests are taken and change nothing.
    override fun setExposureCompensationIndex(value: Int) = Unit

    override fun startFocusAndMetering(action: FocusMeteringAction) = Unit

    private fun zoomOf(ratio: Float): ZoomState = object : ZoomState {
        override val zoomRatio = ratio
        override val minZoomRatio = 1f
        override val maxZoomRatio = 8f
    }
}
