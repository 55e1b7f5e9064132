/*
 * Runs a shake detector only while the current lifecycle owner is started and stops it when the
 * effect leaves the composition. The detector is remembered per Context, and rememberUpdatedState
 * lets it call the latest onShake without being rebuilt when the callback changes.
 */
@file:JvmName("AndroidDeviceShakeDetectorKt")

package cn.fenroren.okichat.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun AndroidDeviceShakeEffect(onShake: (AndroidDeviceShakeEvent) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnShake by rememberUpdatedState(onShake)
    val detector = remember(context) { AndroidDeviceShakeDetector(context) { currentOnShake(it) } }
    // Keyed on detector and owner, so a change of either disposes the old observer and stops
    // sensing before observing again.
    DisposableEffect(detector, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> detector.start()
                Lifecycle.Event.ON_STOP -> detector.stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Starting here covers an owner that is already started; start returns at once when
        // running, so the listener is registered only once.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) detector.start()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            detector.stop()
        }
    }
}
