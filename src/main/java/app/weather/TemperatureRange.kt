package app.weather

import app.time.TemperatureSample
import time.TimeUtils

/** The lowest and the highest temperature of a span, each with its time. */
class TemperatureRange(var min: TemperatureSample?, var max: TemperatureSample?) {

    fun addSample(time: Long, temperature: Float) {
        val min = min
        if (min == null || temperature < min.value) this.min = TemperatureSample(time, temperature)
        val max = max
        if (max == null || temperature > max.value) this.max = TemperatureSample(time, temperature)
    }

    /** Moves the samples' times from GMT to the local time of a zone given in hours. */
    fun toLocalTime(timeZone: Float) {
        min = min?.let { it.copy(time = TimeUtils.toLocalTime(it.time, timeZone)) }
        max = max?.let { it.copy(time = TimeUtils.toLocalTime(it.time, timeZone)) }
    }

    override fun toString() = "min=$min, max=$max"
}
