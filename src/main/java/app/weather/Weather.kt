/*
 * Carries a formatted temperature, an icon index and whether the data is current.
 */
package app.weather

data class Weather(var temperature: String, var iconIndex: Int, val isUpdated: Boolean)
