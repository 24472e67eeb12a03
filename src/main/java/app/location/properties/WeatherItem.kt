/*
 * One row of the weather list; the station is optional and defaults to null.
 */
package app.location.properties

import app.location.WeatherStation

class WeatherItem(
    val id: String,
    val title: String,
    val summary: String,
    val station: WeatherStation? = null
)
