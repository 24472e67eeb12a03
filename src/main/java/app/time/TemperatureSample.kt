package app.time

/** A temperature at a time (GMT or local, as its range says). */
data class TemperatureSample(val time: Long, val value: Float)
