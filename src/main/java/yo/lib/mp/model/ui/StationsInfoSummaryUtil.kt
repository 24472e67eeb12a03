/*
 * Builds a station label by inserting before the name, in order, the lookup id (skipped when it is
 * null or equal to the name) and then the translated "Weather station: " prefix, giving e.g.
 * "Weather station: A1 Airport".
 */
package yo.lib.mp.model.ui

import app.location.WeatherStation

import i18n.Localizer

object StationsInfoSummaryUtil {
    fun buildStationSummary(stationInfo: WeatherStation): String {
        val sb = StringBuilder()
        sb.append(stationInfo.name)
        val id = stationInfo.lookupId
        if (id != null) {
            if (stationInfo.name != id) {
                sb.insert(0, "$id ")
            }
        }
        sb.insert(0, Localizer.translate("Weather station") + ": ")
        return sb.toString()
    }
}
