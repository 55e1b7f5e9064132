/*
 * Connects a lifecycle owner's events to handleLifecycleEvent. Each event goes out together with
 * the call controller, the camera controller, the context and the shared Compose state holders for
 * the meter, the resume counters, the call phase, the last error and the pending work. This means
 * every event is handled against the same state that the constructor captured.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The constructor parameter flag is passed on as the preview argument. The two meter states are
 * separate holders: one is untyped and one holds an Int.
 */
internal class AndroidVoiceCallLifecycleObserver(
    private val controlling: AndroidVoiceCallControlling,
    private val flag: Boolean,
    private val context: Context,
    private val cameraController: AndroidWorldCameraController,
    private val meterState: MutableState<*>,
    private val resumeMeterState: MutableState<Int>,
    private val resumeQuotaState: MutableState<Int>,
    private val currentCallPhaseState: MutableState<AndroidVoiceCallPhase>,
    private val lastCallErrorState: MutableState<String?>,
    private val pendingState: MutableState<*>,
) : LifecycleEventObserver {
    /**
     * The function has an expression body, so it returns whatever handleLifecycleEvent returns,
     * and it does so for every event type without filtering.
     */
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) = handleLifecycleEvent(
        controlling = controlling,
        preview = flag,
        context = context,
        cameraController = cameraController,
        meterState = meterState,
        resumeMeterState = resumeMeterState,
        resumeQuotaState = resumeQuotaState,
        currentCallPhaseState = currentCallPhaseState,
        lastCallErrorState = lastCallErrorState,
        pendingState = pendingState,
        source = source,
        event = event,
    )
}
