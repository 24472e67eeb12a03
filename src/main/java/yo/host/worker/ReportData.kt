package yo.host.worker

import androidx.work.Data

/**
 * A user's weather report, as ReportWeatherWorker's work data: the position under "lat" and "lon",
 * the report time under "utc_observed", how long the weather holds under "holdFor"; the other keys
 * are named nowhere, so they are the properties' own names. A NaN or null value is left out.
 */
class ReportData {
    var weatherId: String? = null
    var keepWeatherMs = 0L
    var timeMs = 0L
    var latitude = Double.NaN
    var longitude = Double.NaN
    var altitude = Double.NaN
    var accuracy = Float.NaN
    var locationId: String? = null

    /** The report time, GMT. */
    fun gmtMillis(): Long = timeMs

    fun toWorkData(): Data {
        val b = Data.Builder()
            .putLong("utc_observed", timeMs)
            .putLong("holdFor", keepWeatherMs)
        if (!latitude.isNaN()) b.putDouble("lat", latitude)
        if (!longitude.isNaN()) b.putDouble("lon", longitude)
        if (!altitude.isNaN()) b.putDouble("altitude", altitude)
        if (!accuracy.isNaN()) b.putFloat("accuracy", accuracy)
        weatherId?.let { b.putString("weatherId", it) }
        locationId?.let { b.putString("locationId", it) }
        return b.build()
    }

    companion object {
        fun fromData(data: Data): ReportData {
            val r = ReportData()
            r.timeMs = data.getLong("utc_observed", 0L)
            r.keepWeatherMs = data.getLong("holdFor", 0L)
            r.latitude = data.getDouble("lat", Double.NaN)
            r.longitude = data.getDouble("lon", Double.NaN)
            r.altitude = data.getDouble("altitude", Double.NaN)
            r.accuracy = data.getFloat("accuracy", Float.NaN)
            r.weatherId = data.getString("weatherId")
            r.locationId = data.getString("locationId")
            return r
        }
    }
}
