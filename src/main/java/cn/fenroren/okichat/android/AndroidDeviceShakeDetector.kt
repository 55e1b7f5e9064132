/*
 * Turns accelerometer readings into shake events by feeding each one, in Earth-g units with a
 * timestamp in seconds, to an AndroidDeviceShakeStateMachine and passing any event it returns to
 * onShake. start registers at the machine's sampling period; stop unregisters and resets the
 * machine, so the next start begins fresh.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class AndroidDeviceShakeDetector(
    context: Context,
    private val onShake: (AndroidDeviceShakeEvent) -> Unit,
) : SensorEventListener {
    private val sensorManager = context.applicationContext
        .getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val machine = AndroidDeviceShakeStateMachine()
    private var started = false

    fun start(): Boolean {
        if (started) return true
        // Without an accelerometer nothing is registered and started stays false.
        val sensor = accelerometer ?: return false
        // Storing the registration result means a failed registerListener leaves the detector
        // stopped, so a later start tries again.
        started = sensorManager.registerListener(
            this,
            sensor,
            AndroidDeviceShakeStateMachine.SAMPLING_PERIOD_MICROS,
        )
        return started
    }

    fun stop() {
        if (!started) return
        sensorManager.unregisterListener(this)
        started = false
        machine.reset()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Readings after stop are dropped, as are events with fewer than three values for x, y and
        // z.
        if (!started || event.sensor.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return
        // Timestamps are nanoseconds, so 2_500_000_000 becomes 2.5 seconds.
        val shake = machine.observe(
            accelerationInEarthG(event.values[0]),
            accelerationInEarthG(event.values[1]),
            accelerationInEarthG(event.values[2]),
            event.timestamp / 1_000_000_000.0,
        ) ?: return
        onShake(shake)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        /**
         * For example, 19.6133 m/s² divided by GRAVITY_EARTH, 9.80665, gives 2.0 g.
         */
        internal fun accelerationInEarthG(valueMetersPerSecondSquared: Float): Double =
            valueMetersPerSecondSquared / SensorManager.GRAVITY_EARTH.toDouble()
    }
}
