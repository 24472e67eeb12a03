/*
 * Sends Robolectric accelerometer events to ActorScript and counts its shake signal. Two nearly
 * equal resting readings raise nothing, a jolt up and back raises one shake, and once listening is
 * turned off the same jolt raises none.
 */
package app.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import rs.core.event.ChangeListener

@RunWith(RobolectricTestRunner::class)
class ActorScriptTest {
    @Test
    fun twoQuickJoltsOfTheAccelerometerMakeOneShake() {
        val app = RuntimeEnvironment.getApplication()
        // The app context is set before the script is created and starts listening.
        AppContextHolder.setContext(app)
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The shadow sensor manager must hold an accelerometer, or there is no sensor to send
        // events for.
        shadowOf(sensorManager).addSensor(sensor)
        val script = ActorScript()
        var shakes = 0
        script.getShakeSignal().add(ChangeListener<Any?> { shakes++ })
        script.setListening(true)

        fun sample(y: Float, z: Float) {
            // Each sample first waits 120 ms, so consecutive events are spaced in wall-clock time
            // as real readings would be.
            Thread.sleep(120)
            val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, y, z)).build()
            shadowOf(sensorManager).sendSensorEventToListeners(event)
        }
        sample(0f, 9.8f)
        sample(0f, 9.9f)
        assertEquals(0, shakes)
        // The rise to y 10, z 19.8 and the drop back to 9.8 are the two jolts of one shake; the
        // earlier 0.1 change in z made none.
        sample(10f, 19.8f)
        sample(0f, 9.8f)
        assertEquals(1, shakes)
        // Off, the accelerometer no longer reaches the script.
        script.setListening(false)
        sample(10f, 19.8f)
        sample(0f, 9.8f)
        assertEquals(1, shakes)
    }
}
