/*
 * Shake details handed to onShake; both values are in seconds.
 */
package cn.fenroren.okichat.android

data class AndroidDeviceShakeEvent(
    val shakeDurationSeconds: Double,
    val vertigoSeconds: Double,
)
