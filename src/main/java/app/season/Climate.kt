package app.season

import app.location.LocationSelector

/**
 * The climate of the shown location as the village's flyers read it: its season curve (the
 * location's season map: the season and how far into it a time is) and whether it is warm, that is
 * has no winter in its year. No location info or no server answer gives no curve and no warmth.
 */
class Climate(private val location: LocationSelector?) {
    fun getSeasonCurve(): SeasonMap? {
        val info = location?.currentInfo ?: return null
        return if (info.hasServer()) info.getServer().seasonMap else null
    }

    val isWarm: Boolean
        get() = getSeasonCurve()?.items?.let { items -> items.isNotEmpty() && items.none { it.seasonId == SeasonMap.WINTER } } ?: false
}
