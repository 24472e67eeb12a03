/*
 * Keeps one SensorEventListener on the accelerometer while enabled and fans each sample out to the
 * onSample callbacks. setEnabled acts only on a real change, and setDelayMode re-registers at the
 * new rate only while enabled. registeredManager remembers where the listener was added so
 * unregister removes it there.
 */
package app.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.util.AppContextHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The accelerometer's samples (x, y, z in m/s^2), handed to each onSample listener on the main
 * thread while enabled. Delay mode 1 samples at game rate (tilt follows the device), mode 2 at
 * the normal rate.
 */
class SensorSource {
    /**
     * Copy-on-write, so a callback may add or remove listeners during delivery without breaking
     * the loop.
     */
    val onSample = CopyOnWriteArrayList<(FloatArray?) -> Unit>()
    private var enabled = false
    private var delayMode = 2
    private var registeredManager: SensorManager? = null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // A fresh three-element copy per sample, so callbacks keep no reference to the event's
            // own array; fewer values pad with zeros.
            val sample = event.values.copyOf(3)
            for (l in onSample) l(sample)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) register() else unregister()
    }

    fun setDelayMode(mode: Int) {
        if (delayMode == mode) return
        delayMode = mode
        if (enabled) {
            unregister()
            register()
        }
    }

    private fun register() {
        // With no sensor service or no accelerometer this returns, leaving registeredManager null:
        // the source counts as enabled but sends nothing.
        val manager = AppContextHolder.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val rate = if (delayMode == 1) SensorManager.SENSOR_DELAY_GAME else SensorManager.SENSOR_DELAY_NORMAL
        manager.registerListener(listener, sensor, rate)
        registeredManager = manager
    }

    private fun unregister() {
        registeredManager?.unregisterListener(listener)
        registeredManager = null
    }
}
