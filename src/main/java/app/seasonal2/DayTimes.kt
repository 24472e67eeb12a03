package app.seasonal2

import time.TimeUtils

/**
 * The dates of the decorations' season (garlands from its start to its end, a later end at special
 * locations, the snowman's own end). No file gives them, so each is unset ([TimeUtils.isUnset]).
 */
object DayTimes {
    fun getSeasonStart(): Long = UNSET

    fun getSeasonEnd(): Long = UNSET

    fun getSpecialSeasonEnd(): Long = UNSET

    fun getSnowmanSeasonEnd(): Long = UNSET

    private const val UNSET = 0L
}
