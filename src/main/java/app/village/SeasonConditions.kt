/*
 * Boolean weather and season checks read from a LandscapeContext.
 */
package app.village

import time.TimeUtils
import app.thunder.LandscapeContext

object SeasonConditions {
    fun isGoodWeather(context: LandscapeContext): Boolean {
        val time = context.moment.localTime
        // Daytime is hours 7 through 22 while the light is not dark, so hour 23 or hour 6 counts
        // as night.
        val isNight = !(TimeUtils.getHour(time) < 23 && TimeUtils.getHour(time) > 6 && !context.light.isDark())
        val weather = context.weather
        return !isNight && weather.isWindy && weather.temperature.value > 15
    }

    fun isWarmSeason(context: LandscapeContext): Boolean {
        val locationInfo = context.locationInfo ?: return false
        val seasonDataProvider = locationInfo.dataProvider ?: return false
        val time = context.moment.localTime
        val endAutumn = seasonDataProvider.getTimeAt("autumn", 1 / 3f);
        val season = context.season.id
        // && binds tighter than ||, so the cutoff applies only to autumn, which counts as warm
        // only before the time the provider returns for autumn at 1/3.
        return season == "spring" || season == "summer" || season == "autumn" && endAutumn != null && TimeUtils.compareDates(time, endAutumn, false) < 0
    }
}
