/*
 * Parses a "/"-separated season string into an ordered list of SeasonItem, ending each dated
 * season the day before the next one starts and wrapping the last back to the first. Queries then
 * give the season covering a moment with its phase, the nearer neighbour of a season, or the
 * moment at a season's phase. A two-entry LRU cache of season indexes, keyed by formatted date,
 * sits in front of the linear search, and parse empties it.
 */
package app.season

import report.ErrorReporter
import app.time.Calendar
import app.time.MathUtils
import time.TimeUtils
import android.util.LruCache
import java.util.Calendar.DATE
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import rs.core.severe

class SeasonMap(private val climate: String?) {
    private var name: String? = null
    /**
     * Created on the first getSeasonIndex call; while it is null, parse has nothing to evict.
     */
    private var cache: LruCache<String, Any>? = null

    private val mutableItems = ArrayList<SeasonItem>()

    val items: List<SeasonItem>
        get() = mutableItems

    init {
        if (climate != null) {
            parse(climate)
        }
    }

    /**
     * Scans in list order for the first item whose compareDates result against moment is negative
     * and returns the index before it; a hit at index 0, or no hit at all, gives the last index.
     * The Float return lets NaN mark an empty list.
     */
    private fun findSeasonIndex(moment: Long): Float {
        val items = mutableItems
        if (items.isEmpty()) {
            severe("SeasonMap.findSeasonIndex(), " + "season sequence is empty")
            return Float.NaN
        }
        for (i in items.indices) {
            val startDate = items[i].startDate
            val compareResult: Int = TimeUtils.compareDates(moment, startDate, false)
            if (compareResult < 0) {
                var result: Int = i - 1
                result = (result + items.size) % items.size
                return result.toFloat()
            }
        }
        return (items.size - 1).toFloat()
    }

    /**
     * Re-parses the constructor string, so a later parse of other text is not carried over; the
     * copy's cache starts empty.
     */
    fun copy(): SeasonMap {
        return SeasonMap(climate)
    }

    /**
     * Returns season item with given index or possible next or prev item using given moment.
     *
     * @param index given season index
     * @param moment given moment
     * @return season item
     */
    fun getItemAt(index: Int, moment: Long): SeasonItem? {
        // With two or more items, items[index] itself is never returned: two items give the
        // previous one, and more give whichever of previous and next is fewer days from moment,
        // with next winning a tie. Results are copies.
        val items = mutableItems
        if (items.isEmpty()) {
            severe("season sequence is empty")
            return null
        }
        if (items.size == 1) {
            // Only index 0 is valid here.
            return SeasonItem(items[index])
        }
        val prevIndex: Int = (index - 1 + items.size) % items.size
        val prev: SeasonItem = SeasonItem(items[prevIndex])
        if (items.size == 2) {
            return prev
        }
        val nextIndex: Int = (index + 1) % items.size
        val next: SeasonItem = SeasonItem(items[nextIndex])
        val c: Calendar = Calendar()
        c.setTime(prev.startDate)
        val prevMonth: Int = c.get(MONTH)
        val prevDate: Int = c.get(DATE)
        c.setTime(next.startDate)
        val nextDate: Int = c.get(DATE)
        val nextMonth: Int = c.get(MONTH)
        // The previous start's month and day are put into moment's year; a negative deltaDays
        // moves them back a year and measures again.
        c.setTime(moment)
        c.set(MONTH, prevMonth)
        c.set(DATE, prevDate)
        var prevDelta: Long = TimeUtils.deltaDays(moment, c.getTime())
        if (prevDelta < 0) {
            c.set(YEAR, c.get(YEAR) - 1)
            prevDelta = TimeUtils.deltaDays(moment, c.getTime())
        }
        if (prevDelta < 0 || prevDelta > 366) {
            val e = IllegalStateException(
                "unexpected prevDelta value, prevDelta=" + prevDelta
            )
            ErrorReporter.reportException(e)
        }
        // c keeps any year step made above, so the next start is first tried in that year and
        // moved forward at most once.
        c.set(MONTH, nextMonth)
        c.set(DATE, nextDate)
        var nextDelta: Long = TimeUtils.deltaDays(c.getTime(), moment)
        if (nextDelta < 0) {
            c.set(YEAR, c.get(YEAR) + 1)
            nextDelta = TimeUtils.deltaDays(c.getTime(), moment)
        }
        if (nextDelta < 0 || nextDelta > 366) {
            severe("unexpected nextDelta value, nextDelta=$nextDelta")
        }
        return if (prevDelta < nextDelta) prev else next
    }

    /**
     * Returns time at which the season with given seasonId begins plus number of days after multiplying
     * phase (from 0 to 1) by season length in days and converting it to int.
     *
     * @param seasonId season id
     * @param phase    season phase
     * @return moment for the day estimated using given seasonId phase
     */
    fun getTimeAt(seasonId: String, phase: Float): Long? {
        // A phase outside 0..1 throws IllegalArgumentException; only the first item with a
        // matching seasonId is used.
        require(phase >= 0 && phase <= 1)
        var item: SeasonItem? = null
        for (tryItem in mutableItems) {
            if (tryItem.seasonId == seasonId) {
                item = tryItem
                break
            }
        }
        if (item == null) return null
        if (TimeUtils.isUnset(item.startDate) || TimeUtils.isUnset(item.endDate)) return null

        val startDate: Int = TimeUtils.getDayOfYear(item.startDate) // ex. 100
        val endDate: Int = TimeUtils.getDayOfYear(item.endDate) // ex. 200

        val period: Int = (endDate + TimeUtils.getDaysInYear() - startDate) % TimeUtils.getDaysInYear() // 100 days
        // Across year end with 365 days, start 300 and end 50 give period 115, so phase 0.5 gives
        // day 357 and phase 1 gives 415, which runs past the start's year once added to its 1
        // January.
        val seasonDay: Int = startDate + (period * phase).toInt()
        return TimeUtils.makeTime(TimeUtils.getYear(item.startDate), 1, 1) + seasonDay * 86400000L
    }


    /**
     * Returns index of the season at given moment.
     *
     * @param moment given moment
     * @return index of the season
     */
    fun getSeasonIndex(moment: Long): Int {
        // LruCache(2) keeps the two most recently used keys, so moments alternating between two
        // keys stay cached.
        val cache = this.cache ?: LruCache<String, Any>(2).also { this.cache = it }
        val key: String = checkNotNull(TimeUtils.formatDate(moment))
        var index: Float = (cache.get(key) as? Float) ?: Float.NaN
        if (index.isNaN()) {
            index = findSeasonIndex(moment)
            if (cache.size() > 2) cache.evictAll()
            cache.put(key, index)
        }
        // An empty map yields NaN, which toInt turns into 0.
        return index.toInt()
    }

    /**
     * Returns Pair<SeasonItem, Float> where first is SeasonItem at given moment and second is season phase at given
     * moment.
     *
     * @param moment given moment
     * @return Pair
     */
    fun getSeasonAt(moment: Long): Pair<SeasonItem, Float> {
        require(!TimeUtils.isUnset(moment))
        val index: Int = getSeasonIndex(moment)
        // On an empty list this index 0 throws; phase is NaN when the season's start or end is
        // unset.
        val season: SeasonItem = mutableItems[index]
        val phase: Float = season.getFraction(moment)
        return Pair(season, phase)
    }

    fun parse(value: String) {
        mutableItems.clear()
        // Dropping cached indexes keeps ones computed for the old list from being returned.
        cache?.evictAll()
        var prevItem: SeasonItem? = null
        var itemIndex = 0
        var prevItemDate: Long = 0
        // Format is "M.D:seasonId" (or "M.D seasonId", as Location2's default maps write it) items
        // separated by "/", or a single bare seasonId; malformed items are reported and skipped.
        val titems: Array<String> = Regex("/").split(value, 0).toTypedArray()
        var tindex = 0
        while (tindex < titems.size) {
            var titem: String = titems[tindex]
            // A token with neither separator is accepted only as a bare seasonId, and only when it
            // is the whole string; "3.1:spring" splits into "3.1" and "spring".
            var dot: Int = titem.indexOfFirst { it == ':' || it == ' ' }
            if (dot == -1) {
                if (titems.size == 1) {
                    dot = 0
                } else {
                    severe("format error, column is missing, titem  $titem")
                    tindex++
                    continue
                }
            }
            // A separator at index 0 leaves the whole token, separator included, as the id, which
            // then fails validation.
            val tdate: String? = if (dot != 0) titem.substring(0, dot) else null
            val seasonId: String
            if (dot != 0) {
                seasonId = titem.substring(dot + 1)
            } else {
                seasonId = titem
            }
            if (!isValidSeasonId(seasonId)) {
                severe("seasonId is invalid, value: $seasonId")
                tindex++
                continue
            }
            if (tdate != null) {
                var dotDate = tdate.indexOf(".")
                if (dotDate == -1) {
                    severe("format error, dot is missing, tdate  $tdate")
                    tindex++
                    continue
                }
                var month = 0
                var day = 0
                try {
                    month = tdate.substring(0, dotDate).toInt()
                    day = tdate.substring(dotDate + 1).toInt()
                } catch (e: NumberFormatException) {
                    severe("date format error, tdate  $tdate")
                    tindex++
                    continue
                }
                val fixedDate: Long = 1357005600891L // Tue, 01 Jan 2013 02:00:00.891 UTC
                // Month and day are not range-checked here; the start is fixedDate plus
                // daysBeforeMonth(month, 2013) and day - 1 whole days.
                val date: Long = fixedDate + ((MathUtils.daysBeforeMonth(month, 2013) + (day - 1)) * 86400000L)
                val item = SeasonItem(date, seasonId)
                if (prevItemDate != 0L && prevItem != null) {
                    // If deltaDays(prevItemDate, date) is zero or more, itemIndex steps back so
                    // this item is inserted in front of the previous one, whose end is left as it
                    // was; otherwise the previous item ends the day before this start.
                    val compare: Long = TimeUtils.deltaDays(prevItemDate, date)
                    if (compare >= 0) {
                        itemIndex--
                    } else {
                        prevItem.endDate = item.startDate - 86400000L
                        // The values go to ErrorReporter before the throw, which leaves the list
                        // partly filled.
                        if (prevItem.startDate > prevItem.endDate) {
                            ErrorReporter.put(
                                "prevItem.date", TimeUtils.formatDate(prevItem.startDate)
                            )
                            ErrorReporter.put(
                                "prevItem.endDate", TimeUtils.formatDate(prevItem.endDate)
                            )
                            ErrorReporter.put("seasonMap", this.toString())
                            throw IllegalStateException("prevItem.date > prevItem.endDate")
                        }
                    }
                }
                mutableItems.add(itemIndex++, item)
                if (++tindex == titems.size && !mutableItems.isEmpty()) {
                    item.endDate = mutableItems[0].startDate
                }
                prevItem = item
                prevItemDate = date
            } else {
                // Undated items are appended with start 0 and do not advance itemIndex.
                val item = SeasonItem(0, seasonId)
                mutableItems.add(item)
                tindex++
            }
        }
        // The last dated season wraps round even when trailing items were skipped.
        if (prevItem != null) {
            prevItem.endDate = mutableItems[0].startDate
        }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        if (name != null) {
            builder.append(name)
            builder.append(", ")
        }
        for (item in mutableItems) {
            if (builder.length > 0) {
                builder.append("/")
            }
            builder.append(item.toString())
        }
        return builder.toString()
    }

    companion object {
        const val WINTER = "winter"
        const val SPRING = "spring"
        const val SUMMER = "summer"
        const val AUTUMN = "autumn"
        const val NAKED = "naked"
        @JvmField
        val seasonIds = ArrayList<String>()
        @JvmField
        val seasonNames: HashMap<String, String> = HashMap()

        init {
            seasonIds.add(WINTER)
            seasonIds.add(SPRING)
            seasonIds.add(SUMMER)
            seasonIds.add(AUTUMN)
            seasonIds.add(NAKED)
            seasonNames[WINTER] = "Winter"
            seasonNames[SPRING] = "Spring"
            seasonNames[SUMMER] = "Summer"
            seasonNames[AUTUMN] = "Autumn"
            seasonNames[NAKED] = "Naked"
        }

        fun isValidSeasonId(seasonId: String): Boolean {
            // Exact, case-sensitive match, so ids must be given in lower case like the constants.
            return seasonIds.contains(seasonId)
        }
    }
}
